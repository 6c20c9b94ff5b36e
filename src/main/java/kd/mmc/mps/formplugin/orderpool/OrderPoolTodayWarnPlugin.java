/*
 * Fills the "today's focus" custom control with early-warning cards once the form has bound its
 * data, and turns a click on a card into navigation. On binding, EarlyWarnSchemeQueryService is
 * asked for the "mps" app's focus data, and the result map is passed to the control's
 * pushTodayFocus method. On an itemClick event, the card's title, groupTitle and label pick the
 * scheme whose matched document ids are queried. Ids whose data source is the batch entity open
 * that entity's list in a new main tab. Any other source stores the ids in the workbench page
 * cache and switches the workbench to its order-processing tab. The plugin keeps no instance
 * state, and every failure ends in a log entry.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.mmc.mps.mservice.earlywarn.EarlyWarnSchemeQueryService;

/**
 * 订单池工作台 - 今日关注 预警数据加载插件
 *
 * <p>负责：</p>
 * <ol>
 *   <li>在表单绑定数据完成后（afterBindData），查询今日关注预警数据，
 *       并推送到前端 customcontrolap「今日关注」面板；</li>
 *   <li>接收用户点击预警卡片事件（customEvent / itemClick），
 *       根据方案命中的 docIds 跳转到「订单处理」页签或打开批量变更单列表。</li>
 * </ol>
 */
public class OrderPoolTodayWarnPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(OrderPoolTodayWarnPlugin.class);

    // ---------- 常量 ----------
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";
    /**
     * Passed to both service queries, so the cards that are shown and the ids looked up on a click
     * come from the same app's schemes.
     */
    private static final String MPS_BIZ_APP_NUMBER = "mps";
    /**
     * Serves both as the tab key to select and as the page-cache key removed before the switch.
     */
    private static final String TAB_ORDER_PROCESS = "taborderprocess";
    private static final String ENTITY_ORDERPOOL = "mps_orderpoolmodel";
    /**
     * Compared with the dataSourceId of a clicked card. Only an exact match opens the list page;
     * any other value, null included, goes to the order-processing tab.
     */
    private static final String ENTITY_BATCHX = "mps_batchxorderpoolmodel";

    /**
     * 表单自定义参数名：告知列表页当前待过滤的单据ID列表（JSON 数组字符串）。
     */
    public static final String PARAM_WARN_FILTER_IDS = "warnFilterIds";

    // =========================================================
    //  表单生命周期事件
    // =========================================================

    /**
     * 表单绑定数据完成后，查询今日关注预警数据并推送到「今日关注」面板。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Errors from the query, the proxy lookup or the push are caught here, so the main form
        // still displays without the panel data.
        try {
            loadAndPushWarnData();
        } catch (Exception ex) {
            // 预警数据加载失败不应阻塞主界面展示，仅记录日志
            logger.error("[OrderPoolTodayWarn] 今日关注预警数据加载失败", ex);
        }
    }

    // =========================================================
    //  customEvent 事件处理器
    // =========================================================

    /**
     * 捕获自定义控件派发的 itemClick 事件，处理预警卡片点击。
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Events are matched by name only, not by the control that raised them, so any control's
        // itemClick is treated as a card click.
        if ("itemClick".equals(e.getEventName())) {
            handleWarnCardClick(e.getEventArgs());
        }
    }

    // =========================================================
    //  内部方法
    // =========================================================

    /**
     * 查询今日关注预警数据并推送到前端「今日关注」面板。
     */
    private void loadAndPushWarnData() {
        // 使用 EarlyWarnSchemeQueryService 获取今日关注数据
        EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();
        Map<String, Object> todayFocusData = service.queryTodayFocusData(MPS_BIZ_APP_NUMBER);
        // 推送给 customcontrolap 前端控件
        pushToCustomControl(todayFocusData);
        // A missing "cards" entry logs a count of 0. A non-List value would throw and reach the
        // catch in afterBindData.
        logger.info("[OrderPoolTodayWarn] 已推送今日关注预警数据, cards={}",
                todayFocusData.get("cards") != null ? ((List<?>) todayFocusData.get("cards")).size() : 0);
    }

    /**
     * 调用 customcontrolap 控件方法 pushTodayFocus，将预警卡片数据推给前端渲染。
     */
    private void pushToCustomControl(Map<String, Object> todayFocusData) {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The whole map from the service is sent as the method argument, unchanged.
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushTodayFocus", todayFocusData);
    }

    /**
     * 处理用户点击预警卡片事件。
     *
     * <p>根据用户点击的 title/groupTitle/label，查询该方案命中的 docIds，
     * 按数据源实体分发到对应目标：
     * <ul>
     *   <li>批量变更单（mps_batchxorderpoolmodel） → 打开列表页，传递 docIds</li>
     *   <li>其他 → 切换到「订单处理」页签，页面缓存 docIds</li>
     * </ul></p>
     */
    private void handleWarnCardClick(String eventArgs) {
        try {
            // Malformed or missing event args make the code below fail, and that failure only
            // reaches the outer catch.
            JSONObject json = JSONObject.parseObject(eventArgs);
            String title = json.getString("title");
            String groupTitle = json.getString("groupTitle");
            String label = json.getString("label");

            // Only title is required; groupTitle and label may be null and are passed to the query
            // as they are.
            if (title == null || title.isEmpty()) {
                return;
            }

            // 通过 queryMatchedDocIdsByScheme 查询本方案命中的 docIds
            EarlyWarnSchemeQueryService service = new EarlyWarnSchemeQueryService();
            Map<String, Object> queryResult = service.queryMatchedDocIdsByScheme(
                    MPS_BIZ_APP_NUMBER, title, groupTitle, label);

            @SuppressWarnings("unchecked")
            List<Object> docIds = (List<Object>) queryResult.get("ids");
            // The result map is read through its "ids" and "dataSourceId" entries; a value of the
            // wrong type throws and is caught below.
            String dataSourceId = (String) queryResult.get("dataSourceId");

            // A click with no matched ids does nothing beyond this log entry.
            if (docIds == null || docIds.isEmpty()) {
                logger.info("[OrderPoolTodayWarn] 无匹配文档, title={}, label={}", title, label);
                return;
            }

            // The ids are serialised once as a JSON array string, e.g. ids 101 and 102 become
            // "[101,102]", and both targets receive that same string.
            String idsJson = JSONObject.toJSONString(docIds);

            if (ENTITY_BATCHX.equals(dataSourceId)) {
                // 批量变更单：打开列表页
                this.openBatchXOrderPoolList(idsJson);
            } else {
                // 默认：订单处理页签
                this.navigateToOrderProcessTab(idsJson);
            }

        } catch (Exception ex) {
            logger.error("[OrderPoolTodayWarn] handleWarnCardClick error", ex);
        }
    }

    /**
     * 跳转到工作台「订单处理」页签，并将 docIds 缓存到工作台页面缓存。
     *
     * <p>实现要点：
     * <ol>
     *   <li>通过 findWorkbenchView() 定位工作台表单；</li>
     *   <li>将 docIds 写入工作台 pageCache 的 orderpool_warnCardIds，
     *       并移除 taborderprocess 缓存标记；</li>
     *   <li>selectTab + activeTab 切换页签；</li>
     *   <li>sendFormAction 通知前端刷新；</li>
     * </ol></p>
     */
    private void navigateToOrderProcessTab(String idsJson) {
        // 定位工作台表单视图
        IFormView workbenchView = findWorkbenchView();
        // With no workbench found, the ids are stored nowhere and the tab is not changed.
        if (workbenchView == null) {
            logger.error("[OrderPoolTodayWarn] navigateToOrderProcessTab: 无法定位工作台视图");
            return;
        }

        // 检查 tab 控件是否存在
        Tab tab = workbenchView.getControl("tabap");
        // findWorkbenchView only returns views whose tabap is non-null, so this is a second guard;
        // when it fails, the cache is left untouched.
        if (tab == null) {
            logger.error("[OrderPoolTodayWarn] navigateToOrderProcessTab: tabap 未找到");
            return;
        }

        // 1. 缓存预警卡片 docIds
        workbenchView.getPageCache().put("orderpool_warnCardIds", idsJson);
        // 清理该页签的旧缓存标记
        workbenchView.getPageCache().remove(TAB_ORDER_PROCESS);

        // 2. 切换页签
        tab.selectTab(TAB_ORDER_PROCESS);
        // These calls act on the workbench view's tab control, not this view's, which is why
        // sendFormAction below sends the workbench view's pending actions.
        tab.activeTab(TAB_ORDER_PROCESS);

        // 3. 通知前端刷新
        this.getView().sendFormAction(workbenchView);

        logger.info("[OrderPoolTodayWarn] 已跳转到订单处理页签");
    }

    /**
     * 打开「批量变更单」列表页并传入 docId 过滤参数。
     */
    private void openBatchXOrderPoolList(String idsJson) {
        ListShowParameter param = new ListShowParameter();
        // The generic list form "bos_list" hosts the batch entity, which is set as the bill form
        // id.
        param.setFormId("bos_list");
        param.setBillFormId(ENTITY_BATCHX);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The ids travel only as this custom parameter; this plugin applies no filter to the list
        // itself.
        param.setCustomParam(PARAM_WARN_FILTER_IDS, idsJson);
        this.getView().showForm(param);
        logger.info("[OrderPoolTodayWarn] 已打开批量变更单列表");
    }

    /**
     * 定位含 tabap 控件的工作台主表单视图。
     * <p>按优先级：
     * <ol>
     *   <li>从 customParam("workbenchPageId") 按会话 ID 查找；</li>
     *   <li>从 getParentView() 获取直接父表单；</li>
     *   <li>从 getParentPageId() 沿会话链向上查找有 tabap 控件的视图（最多 5 层）；</li>
     *   <li>找不到时退回到当前视图（当前视图含 tabap 时）。</li>
     * </ol>
     */
    private IFormView findWorkbenchView() {
        // 1. 优先通过 customParam 传来的工作台 pageId 查找
        String workbenchPageId = (String) getView().getFormShowParameter().getCustomParam("workbenchPageId");
        // An empty page id counts as absent.
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            IFormView view = SessionManager.getCurrent().getView(workbenchPageId);
            // A view that is found but has no tabap falls through to the next strategy instead of
            // being returned.
            if (view != null && view.getControl("tabap") != null) {
                return view;
            }
        }

        // 2. 直接父视图
        IFormView parentView = getView().getParentView();
        if (parentView != null && parentView.getControl("tabap") != null) {
            return parentView;
        }

        // 3. 从 SessionManager 沿 parentPageId 链向上查找
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // At most five ancestors are visited, e.g. for the chain this→A→B, i=0 checks A and i=1
        // checks B. The walk stops early on a blank id or a page the session no longer holds.
        for (int i = 0; i < 5 && parentPageId != null && !parentPageId.isEmpty(); i++) {
            IFormView view = SessionManager.getCurrent().getView(parentPageId);
            if (view == null) {
                break;
            }
            if (view.getControl("tabap") != null) {
                return view;
            }
            parentPageId = view.getFormShowParameter().getParentPageId();
        }

        // 4. 退回到当前视图（若当前已是工作台）
        if (this.getView().getControl("tabap") != null) {
            // Only the current view is left as a candidate, and it is used only if it already has
            // tabap.
            return this.getView();
        }

        // Callers treat null as no workbench and abort.
        return null;
    }

}
