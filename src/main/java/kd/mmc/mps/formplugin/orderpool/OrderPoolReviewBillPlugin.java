/*
 * Builds a row of order status cards for the order pool review page, and turns a click on a card
 * into a filtered jump to the order processing tab. After data binding, it reads one audited
 * status configuration for the current org and keeps each distinct entry status in first-seen
 * order. It then counts matching order pool records per status with a single query and pushes
 * label/value pairs to the custom control. The control reports clicks back through customEvent.
 * The clicked label is stored in the workbench view's page cache, the tab's cache entry is
 * dropped, and the tab is switched before the form action is sent to the client.
 */
package kd.mmc.mps.formplugin.orderpool;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 订单池审核工作台-表单控制插件
 * <p>
 * 订单状态区拉取逻辑:
 * <ol>
 *   <li>取当前组织，查找 mps_orderstatuscfg(订单状态配置) 视图状态为"已审核"的数据</li>
 *   <li>取 entryentity 分录的 orderstatus(订单状态) DISTINCT 去重，顺序展示</li>
 * </ol>
 */
public class OrderPoolReviewBillPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(OrderPoolReviewBillPlugin.class);
    /**
     * Key of the client-side custom control that receives the cards through invokeControlMethod;
     * it must match the control key on the form.
     */
    private static final String CUSTOM_CONTROL_KEY = "customcontrolap";
    /**
     * Key of the order processing tab. It is used both as the tab to select and as the page cache
     * key cleared before switching.
     */
    private static final String TAB_ORDER_PROCESS = "taborderprocess";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        logger.info("customEvent received: key={}, eventName={}", e.getKey(), e.getEventName());
        // Only itemClick events are acted on; any other event from the custom control is just
        // logged. The event args must be a JSON string carrying a label.
        if ("itemClick".equals(e.getEventName())) {
            handleStatusCardClick(e.getEventArgs());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so the cards are rebuilt with fresh counts each time; any
        // failure is swallowed inside.
        loadAndPushStatusCards();
    }

    /**
     * 加载订单状态并推送状态卡标签到自定义控件
     * <p>
     * 步骤一：查找 mps_orderstatuscfg(订单状态配置) 视图状态为"已审核"的数据
     * 步骤二：取 entryentity 分录的 orderstatus(订单状态) DISTINCT 去重
     * 步骤三：按去重后顺序展示状态卡，标签=status名称，数量=实际订单数
     */
    private void loadAndPushStatusCards() {
        try {
            // 步骤一：获取当前组织，查找已审核的订单状态配置
            long orgId = RequestContext.get().getOrgId();
            // A non-positive org id gives no org context to filter by, so no cards are pushed.
            if (orgId <= 0) {
                logger.warn("Current org id is invalid, skip loading status cards.");
                return;
            }

            DynamicObject statusCfg = loadAuditedStatusConfig(orgId);
            // With no matching config the control receives nothing at all, not an empty list, so
            // it keeps whatever it showed before.
            if (statusCfg == null) {
                logger.debug("No audited order status config found for org: " + orgId);
                return;
            }

            // 步骤二：取 entryentity 分录的 orderstatus 去重
            DynamicObjectCollection entries = statusCfg.getDynamicObjectCollection("entryentity");
            if (entries == null || entries.isEmpty()) {
                logger.debug("Order status config has no entries for org: " + orgId);
                return;
            }

            // Example: entries with status ids 10, 20, 10 and one empty status yield the ids 10
            // and 20, in that order.
            Map<Long, String> statusIdToName = extractDistinctStatuses(entries);

            // 步骤三：查询每个状态的实际订单数量
            List<Map<String, Object>> statusCards = buildStatusCards(orgId, statusIdToName);

            // 推送到自定义控件
            pushToCustomControl(statusCards);

            if (logger.isDebugEnabled()) {
                logger.debug("Pushed " + statusCards.size() + " status cards to custom control for org: " + orgId);
            }
        } catch (Exception ex) {
            // Any exception, such as a query failure or a missing control, is only logged so that
            // binding the bill is not interrupted.
            logger.error("Failed to load order status cards", ex);
            // 静默失败，不影响主业务
        }
    }

    /**
     * 从 mps_orderstatuscfg(订单状态配置) 加载已审核的状态配置记录
     */
    private DynamicObject loadAuditedStatusConfig(long orgId) {
        // Limits configs to those whose target entity is the order pool model, the same entity
        // whose records buildStatusCards counts.
        QFilter desEntityFilter = new QFilter("desentity", "=", "mps_orderpoolmodel");
        // Org scoping for the config uses the base data filter, while the orders are later matched
        // by plain org.id equality.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mps_orderstatuscfg", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C"); // "C" = 已审核

        // Only one config record is used, or null when none match. Only the entry status reference
        // is selected, which is all the later steps read.
        return BusinessDataServiceHelper.loadSingle(
                "mps_orderstatuscfg",
                "entryentity,entryentity.orderstatus",
                new QFilter[]{desEntityFilter, orgFilter, statusFilter});
    }

    /**
     * 从分录中取 orderstatus 去重，保持出现顺序
     */
    private Map<Long, String> extractDistinctStatuses(DynamicObjectCollection entries) {
        // LinkedHashMap keeps the first-seen order of the entries, which becomes the order of the
        // cards.
        Map<Long, String> statusIdToName = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject orderStatus = entry.getDynamicObject("orderstatus");
            // Entries without a status are skipped rather than producing an unnamed card.
            if (orderStatus == null) {
                continue;
            }
            long statusId = orderStatus.getLong("id");
            // A repeated status keeps the name taken from its first occurrence.
            if (!statusIdToName.containsKey(statusId)) {
                String statusName = orderStatus.getString("name");
                statusIdToName.put(statusId, statusName);
            }
        }
        return statusIdToName;
    }

    /**
     * 查询每个状态的实际订单数量，构建状态卡列表
     * mps_orderpoolmodel.orderstatus 存储 status ID
     */
    private List<Map<String, Object>> buildStatusCards(long orgId, Map<Long, String> statusIdToName) {
        List<Map<String, Object>> statusCards = new ArrayList<>(statusIdToName.size());
        // Returning early avoids building an "in" filter over an empty id set.
        if (statusIdToName.isEmpty()) {
            return statusCards;
        }

        // 一次性查询所有相关订单
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter statusFilter = new QFilter("orderstatus.id", "in", statusIdToName.keySet());

        // Loads every matching order in one query and counts them in memory instead of running one
        // query per status; only orderstatus is selected.
        DynamicObject[] orders = BusinessDataServiceHelper.load(
                "mps_orderpoolmodel",
                "orderstatus",
                new QFilter[]{orgFilter, statusFilter});

        // 内存中按 orderstatus.id 分组计数
        Map<Long, Integer> statusCounts = new HashMap<>();
        if (orders != null) {
            for (DynamicObject order : orders) {
                DynamicObject os = order.getDynamicObject("orderstatus");
                if (os != null) {
                    long sid = os.getLong("id");
                    // merge starts each status at 1 and adds 1 per further order. For example,
                    // three orders with status 10 and one with status 20 give {10=3, 20=1}.
                    statusCounts.merge(sid, 1, Integer::sum);
                }
            }
        }

        // 按去重后的顺序构建状态卡
        for (Map.Entry<Long, String> entry : statusIdToName.entrySet()) {
            // Each card is a map with label (the status name) and value (the order count), the
            // shape passed to pushStatusCards.
            Map<String, Object> card = new HashMap<>();
            card.put("label", entry.getValue());
            // A status with no orders still gets a card, with value 0.
            card.put("value", statusCounts.getOrDefault(entry.getKey(), 0));
            statusCards.add(card);
        }

        return statusCards;
    }

    /**
     * 通过 IClientViewProxy 调用自定义控件 pushStatusCards 方法
     */
    private void pushToCustomControl(List<Map<String, Object>> statusCards) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // The whole list is passed as the single argument of the control's pushStatusCards client
        // method.
        proxy.invokeControlMethod(CUSTOM_CONTROL_KEY, "pushStatusCards", new Object[]{statusCards});
    }

    /**
     * 处理状态卡标签点击事件，跳转到"订单处理"页签并设置过滤
     * <p>
     * 页签所在的工作台视图需通过多种方式查找。
     */
    private void handleStatusCardClick(String eventArgs) {
        try {
            // Malformed JSON throws and is only logged by the catch below. An absent or empty
            // label does nothing.
            JSONObject json = JSONObject.parseObject(eventArgs);
            String statusLabel = json.getString("label");
            if (statusLabel == null || statusLabel.isEmpty()) {
                return;
            }

            // 定位工作台视图
            IFormView workbenchView = findWorkbenchView();
            if (workbenchView == null) {
                logger.error("handleStatusCardClick: cannot locate workbench view");
                return;
            }

            Tab tab = workbenchView.getControl("tabap");
            if (tab == null) {
                logger.error("handleStatusCardClick: tabap not found on formId={}",
                        workbenchView.getFormShowParameter().getFormId());
                return;
            }

            // 存储过滤参数到工作台页面缓存
            workbenchView.getPageCache().put("orderpool_cardStatusFilter", statusLabel);
            // 清除订单处理页签的页面缓存
            workbenchView.getPageCache().remove(TAB_ORDER_PROCESS);
            // 切换到订单处理页签
            tab.selectTab(TAB_ORDER_PROCESS);
            // The label, which is the status name rather than its id, is written and the tab's
            // cache key removed before the tab is switched. sendFormAction then pushes the
            // workbench view's changes to the client from this view's request.
            tab.activeTab(TAB_ORDER_PROCESS);
            // 发送前端同步
            getView().sendFormAction(workbenchView);

            logger.info("handleStatusCardClick: switched to {} with filter={}",
                    TAB_ORDER_PROCESS, statusLabel);
        } catch (Exception ex) {
            logger.error("handleStatusCardClick error", ex);
        }
    }

    /**
     * 定位包含 tabap 页签控件的工作台视图
     * <p>
     * 查找策略（优先级从高到低）：
     * 1. customParam("workbenchPageId") — 传入的工作台 pageId
     * 2. getParentView() — 直接父视图
     * 3. parentPageId 最多向上追溯 5 层
     * 4. 当前视图自身
     */
    private IFormView findWorkbenchView() {
        // 策略1：通过 customParam 传递的工作台 pageId
        String workbenchPageId = (String) getView()
                .getFormShowParameter()
                .getCustomParam("workbenchPageId");
        // The first strategy depends on the opener having passed workbenchPageId. That view is
        // used only if it is still in the session and holds tabap.
        if (workbenchPageId != null && !workbenchPageId.isEmpty()) {
            IFormView view = SessionManager.getCurrent().getView(workbenchPageId);
            if (view != null && view.getControl("tabap") != null) {
                return view;
            }
        }

        // 策略2：直接父视图
        IFormView parentView = getView().getParentView();
        // The direct parent is tried next, and it too must hold tabap.
        if (parentView != null && parentView.getControl("tabap") != null) {
            return parentView;
        }

        // 策略3：最多向上追溯 5 层
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // Walks up by parentPageId at most five levels, stopping early on an empty id or a view no
        // longer in the session. Example: with parent chain P1 then P2, where only P2 holds tabap,
        // P2 is returned on the second pass.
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

        // 策略4：当前视图自身
        if (getView().getControl("tabap") != null) {
            // Last resort: this view itself counts as the workbench when it holds tabap.
            return getView();
        }

        logger.error("findWorkbenchView failed: formId={}, parentPageId={}",
                getView().getFormShowParameter().getFormId(),
                getView().getFormShowParameter().getParentPageId());
        // Null makes the click handler log an error and abandon the jump.
        return null;
    }

}
