/*
 * Hosts five child forms in tab-linked containers, plus an adjustment form that opens on first
 * use, and coordinates them through the page cache. afterCreateNewData opens the children and
 * locks every tab but the first; the showtab and showadjust operations later unlock tabs, and
 * showplan pushes search ids into the plan tab. When the user leaves a tab whose child has unsaved
 * changes, tabSelected switches back and asks, and confirmCallBack then saves, or discards and
 * moves on. Closing takes two passes: the first attempt is cancelled to ask the user, and the
 * confirmed second pass closes every child.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * <p>排产空间插件 空间页签插件</p>
 * <p>包括：运算参数调整、生产线排产规则调整、生产线日历与产能调整、待排产订单处理、排产计划处理</p>
 */
public class ScheduleSpaceFormPlugin extends AbstractFormPlugin implements TabSelectListener, ClickListener {

    //页签页名缓存key
    private static final Map<String, String> tabCacheKey = new HashMap<>(8);
    //页签编号名称
    private static final Map<String, String> tabNameKey = new HashMap<>(8);

    static {
        // Maps each tab key to the page-cache key that holds its child page id; a tab missing from
        // this map yields a null cache key, so no child is found for it.
        tabCacheKey.put("tabpageap1", "page1");
        tabCacheKey.put("tabpageap2", "page2");
        tabCacheKey.put("tabpageap3", "page3");
        tabCacheKey.put("tabpageap4", "page4");
        tabCacheKey.put("tabpageap5", "page5");
        tabCacheKey.put("adjusttab", "adjustpage");
        tabNameKey.put("tabpageap1", ResManager.loadKDString("运算参数调整", "ScheduleSpaceFormPlugin_0", "mmc-mps-formplugin", new Object[0]));
        tabNameKey.put("tabpageap2", ResManager.loadKDString("生产线排产规则调整", "ScheduleSpaceFormPlugin_1", "mmc-mps-formplugin", new Object[0]));
        tabNameKey.put("tabpageap3", ResManager.loadKDString("生产线日历与产能调整", "ScheduleSpaceFormPlugin_2", "mmc-mps-formplugin", new Object[0]));
        tabNameKey.put("tabpageap4", ResManager.loadKDString("待排产订单处理", "ScheduleSpaceFormPlugin_3", "mmc-mps-formplugin", new Object[0]));
        tabNameKey.put("tabpageap5", ResManager.loadKDString("排产计划处理", "ScheduleSpaceFormPlugin_4", "mmc-mps-formplugin", new Object[0]));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the control exists, so tabSelected never fires
        // without "tabap".
        Tab tabap = this.getControl("tabap");
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
    }

    /**
     * 操作完成后联动页签：显示排产计划、启用页签。
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if ("showplan".equals(operateKey)) {
            //显示排产计划单
            Tab tabap = this.getControl("tabap");
            if (tabap != null) {
                // Recording currTab before activating keeps the cache in step with the visible
                // tab; if a selection event follows, its key equals currTab and the unsaved-data
                // check is skipped.
                getPageCache().put("currTab", "tabpageap5");
                tabap.activeTab("tabpageap5");
            }
            // The search id comes from the operation's option under "searchid" and is
            // forwarded unchanged as searchIDS to the plan tab's searchplan operation.
            Map<String, String> optionVariables = ((FormOperate) evt.getSource()).getOption().getVariables();
            String searchID = optionVariables.get("searchid");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("searchIDS", searchID);
            doChildOp("page5", "searchplan", operateOption);
        }else if("showtab".equals(operateKey)){
            // showtab unlocks tabs 2–5 that afterCreateNewData disabled, while showadjust unlocks
            // the adjustment tab on its own.
            this.getView().setEnable(true, "tabpageap2","tabpageap3","tabpageap4","tabpageap5");
        }else if("showadjust".equals(operateKey)){
            this.getView().setEnable(true, "adjusttab");
        }
    }

    /**
     * 初始化页签及csslayout的关系
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter form is opened as base data through BaseShowParameter, and the other four
        // as plain forms; each fills its flex panel at 100% size.
        this.showInContainerBasedataForm("mps_proplanparamset", "flexpanelap1");
        this.showInContainerForm("mps_pdctlineschedulerule", "flexpanelap2");
        this.showInContainerForm("mps_productandcal", "flexpanelap3");
        this.showInContainerForm("mps_pendingprdctnordershd", "flexpanelap4");
        this.showInContainerForm("mps_scheduleplanhandler", "flexpanelap5");
        getPageCache().put("currTab", "tabpageap1");

        // Only the first tab is usable at first, and currTab already points to it, so the first
        // switch away checks page1 for unsaved data.
        getView().setEnable(false, "tabpageap2", "tabpageap3", "tabpageap4", "tabpageap5","adjusttab");
    }

    /**
     * 切换页签
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        //判断当前是否存在数据待确认
        String currTab = getPageCache().get("currTab");
        // The check runs only when leaving a known tab for a different one; reselecting the same
        // tab, or having no currTab, goes straight to recording the new tab.
        if (currTab != null && currTab.length() > 0) {
            if (!currTab.equals(tabKey)) {
                //检查当前页数据
                if (checkHadNeedSaveData(tabCacheKey.get(currTab))) {
                    Tab tab = this.getControl("tabap");
                    if (tab != null) {
                        // toTab remembers the requested tab, so activeTab can finish the switch if
                        // the user declines to save.
                        getPageCache().put("toTab", tabKey);
                        // openPreView makes showAdjustForm skip its refresh once, in case
                        // reactivating adjusttab raises another selection of that tab.
                        if(StringUtils.equals("adjusttab",currTab)){
                            getPageCache().put("openPreView","true");
                        }
                        // Going back to the current tab keeps the unsaved child visible while the
                        // dialog is open; currTab stays unchanged.
                        tab.activeTab(currTab);
                        String msg = ResManager.loadKDString("当前页签存在未保存的修改，是否保存？", "ScheduleSpaceFormPlugin_6", "mmc-mps-formplugin", new Object[0]);
                        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("tabCheck", this));
                        // Returning here skips recording the new tab and initialising its child;
                        // confirmCallBack carries the flow on.
                        return;
                    }
                }
            }
        }
        getPageCache().put("currTab", tabKey);
        //初始化子页面
        if ("tabpageap3".equals(tabKey)) {
            // doChildFreshOp runs tofresh on pages 3 and 2 only once per form, guarded by the
            // init3 and init2 cache flags.
            doChildFreshOp("init3", "page3", "tofresh");
        } else if ("tabpageap2".equals(tabKey)) {
            doChildFreshOp("init2", "page2", "tofresh");
        }else if("adjusttab".equals(tabKey)){
            //排产调整
            showAdjustForm("mps_manual_schedule","adjustflex");
        }else if("tabpageap5".equals(tabKey)){
            // The plan tab is queried only when both computparamid and showManualSchedule are
            // cached; showManualScheule then clears showManualSchedule.
            String paramid = getPageCache().get("computparamid");
            String showManualSchedule = getPageCache().get("showManualSchedule");
            if(StringUtils.isNotBlank(paramid) && StringUtils.isNotBlank(showManualSchedule)){
                showManualScheule(paramid);
            }
        }
    }

    /**
     * Opens the adjustment form on first use and refreshes it on later visits; whether an
     * adjustpage id is cached decides which.
     */
    private void showAdjustForm(String formId,String targetId){
        String openPreView = getPageCache().get("openPreView");
        if(StringUtils.equals(openPreView,"true")){
            // The flag is single-use, so the next real selection of adjusttab refreshes as normal.
            getPageCache().remove("openPreView");
            return;
        }
        String childPageId = getPageCache().get("adjustpage");
        if(StringUtils.isBlank(childPageId)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(targetId);
            StyleCss style = new StyleCss();
            style.setWidth("100%");
            style.setHeight("100%");
            // computparamid is handed over as paramIdStr only on first open; later visits rely on
            // the torefresh operation instead.
            formShowParameter.setCustomParam("paramIdStr",getPageCache().get("computparamid"));
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(formShowParameter);
            // Caching the page id sends later visits down the refresh branch and lets beforeClosed
            // and confirmCallBack reach this child under "adjustpage".
            getPageCache().put("adjustpage",formShowParameter.getPageId());
        }else{
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromParam", "1");
            // The child view is looked up in the current session by page id, and sendFormAction
            // pushes the actions queued by torefresh to the client.
            IFormView adjustView = SessionManager.getCurrent().getView(childPageId);
            adjustView.invokeOperation("torefresh", operateOption);
            this.getView().sendFormAction(adjustView);
        }

    }

    /**
     * 关闭提示
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only confirmCallBack sets sureClose, so the first close is always cancelled; the
        // confirmed close then closes each child whose page id is cached.
        if ("1".equals(getPageCache().get("sureClose"))) {
            this.closeChildView("page1");
            this.closeChildView("page2");
            this.closeChildView("page3");
            this.closeChildView("page4");
            this.closeChildView("page5");
            this.closeChildView("adjustpage");
        } else {
            e.setCancel(true);
            String msg = ResManager.loadKDString("是否确认退出？", "ScheduleSpaceFormPlugin_5", "mmc-mps-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitSure", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Answering No to the exit prompt leaves the form open, because the close was already
        // cancelled.
        if ("exitSure".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            getPageCache().put("sureClose", "1");
            this.getView().close();
        } else if ("tabCheck".equals(callBackId)) {
            String currTab = getPageCache().get("currTab");
            if (MessageBoxResult.No.equals(result)) {
                // Discarding reloads the child: the parameter tab runs refresh, the adjustment tab
                // torefresh and the others tofresh; for example, currTab tabpageap3 runs tofresh
                // on page3.
                String opkey = "tabpageap1".equals(currTab) ? "refresh" : "adjusttab".equals(currTab) ? "torefresh" : "tofresh";
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromParam", "1");
                doChildOp(tabCacheKey.get(currTab), opkey, operateOption);
                // After a discard the user moves on to the saved toTab; after a save the user
                // stays on the current tab.
                this.activeTab();
            } else {
                // Saving runs save on the parameter page and tosave elsewhere, with an option that
                // carries no fromParam.
                String opkey = "tosave";
                if ("tabpageap1".equals(currTab)) {
                    opkey = "save";
                }
                doChildOp(tabCacheKey.get(currTab), opkey, OperateOption.create());
            }
        }
    }

    /**
     * Finishes a deferred switch; nothing changes unless toTab is non-empty and the tab control
     * exists.
     */
    private void activeTab() {
        String toTab = getPageCache().get("toTab");
        Tab tab = this.getControl("tabap");
        if (toTab != null && toTab.length() > 0 && tab != null) {
            getPageCache().put("currTab", toTab);
            tab.activeTab(toTab);
        }
    }

    /**
     * 检查页面数据
     *
     * @param pageKey
     * @return
     */
    private boolean checkHadNeedSaveData(String pageKey) {
        // A key with no cached page id counts as having nothing to save.
        String pageid = getPageCache().get(pageKey);
        if (pageid != null && pageid.length() > 0) {
            IFormView childView = this.getView().getView(pageid);
            return SchedulePlanHelper.checkUnSaveData(childView, pageKey);
        }
        return false;
    }

    /**
     * Closes a child only when its page id is cached, so a child that was never opened is skipped.
     */
    private void closeChildView(String key) {
        String pageid = getPageCache().get(key);
        if (pageid != null && pageid.length() > 0) {
            IFormView childView = this.getView().getView(pageid);
            childView.close();
        }
    }

    /**
     * Opens formId inside container targetId at full width and height; the new page id is not
     * cached here.
     */
    private void showInContainerForm(String formId, String targetId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetId);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(formShowParameter);
    }

    private void showInContainerBasedataForm(String formId, String targetId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetId);
        StyleCss style = new StyleCss();
        style.setWidth("100%");
        style.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(style);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 初始化页面
     *
     * @param cachekey 缓存key
     * @param pageKey  页面id
     * @param opKey    操作
     */
    private void doChildFreshOp(String cachekey, String pageKey, String opKey) {
        // The cache key is set to "1" even when no child page id is found, so the operation is
        // attempted at most once per key.
        String inited = getPageCache().get(cachekey);
        if (inited == null || inited.length() == 0) {
            String pageId = getPageCache().get(pageKey);
            if (pageId != null && pageId.length() > 0) {
                IFormView childViw = this.getView().getView(pageId);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("fromParam", "1");
                childViw.invokeOperation(opKey, operateOption);
                this.getView().sendFormAction(childViw);
            }
            getPageCache().put(cachekey, "1");
        }
    }

    /**
     * Runs opKey on the child cached under pageKey and sends the resulting actions to the client;
     * it does nothing if no page id is cached.
     */
    private void doChildOp(String pageKey, String opKey, OperateOption option) {
        String pageId = getPageCache().get(pageKey);
        if (pageId != null && pageId.length() > 0) {
            IFormView childViw = this.getView().getView(pageId);
            childViw.invokeOperation(opKey, option);
            this.getView().sendFormAction(childViw);
        }
    }

    /**
     * Collects every mps_schedulplan_s primary key whose paramid matches and sends them,
     * comma-joined, as searchIDS to the plan tab; for example, keys 11 and 12 give "11,12".
     * Long.valueOf throws if paramid is not numeric.
     */
    private void showManualScheule(String paramid){
        QFilter filter = new QFilter("paramid","=",Long.valueOf(paramid));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("mps_schedulplan_s", new QFilter[]{filter}, null, -1);
        StringJoiner sj = new StringJoiner(",");
        primaryKeys.forEach(t -> sj.add(t.toString()));
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("searchIDS", sj.toString());
        doChildOp("page5", "searchplan", operateOption);
        // Removing the flag stops later visits to the plan tab from repeating the query.
        getPageCache().remove("showManualSchedule");
    }

}
