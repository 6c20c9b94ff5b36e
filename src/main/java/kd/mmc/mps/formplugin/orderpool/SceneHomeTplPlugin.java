/*
 * Builds a scene home page whose card entry lists the current user's navigation items for the app
 * and opens the selected item's target form inside the flexbizform container. After new data is
 * created, init checks for a configuration, fills one entry row per navigation config and selects
 * the default item, if any. A row click, or the showscenebizform operation, leads to selectNav.
 * selectNav uses the curnavindex field to restyle the rows and open the target form, passing
 * currentNavId and any extra parameters. The showscenebizform path looks for the requested form
 * first among the navigation targets and then among the tab targets, and passes the tab position
 * along as tabIndex.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.helper.SceneCommonHelper;
import kd.mmc.mps.common.helper.SceneCustomCfgHelper;

/**
 * 场景页面模板插件，加载订单池导航信息
 */
public class SceneHomeTplPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String ENTRY = "nav";
    private static final String CFGNAVID = "cfgnavid";
    private static final String NAVNAME = "navname";
    private static final String CFGNAVICON = "cfgnavicon";
    private static final String CFGNAVTARGETFORM = "cfgnavtargetform";
    /**
     * Holds the entry row index of the selected navigation item; selectNav compares against it so
     * that a repeated selection is ignored.
     */
    private static final String CURNAVINDEX = "curnavindex";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered here so that clicks on card rows reach entryRowClick.
        CardEntry cardEntry = this.getControl(ENTRY);
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // No extra parameters are passed, so a form opened by a click receives only currentNavId.
        selectNav(evt.getRow(), null);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if("showscenebizform".equals(opKey)) {
            FormOperate formOperate = (FormOperate)(afterDoOperationEventArgs.getSource());
            OperateOption option = formOperate.getOption();
            // The form id and date come from variables set on the operation's option; a blank form
            // id is dropped in showSceneBizForm.
            showSceneBizForm(option.getVariableValue("bizFormId"), option.getVariableValue("bizDate"));
        }
    }

    // 初始化场景
    private void init() {
        String appNum = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        // Without a configuration the user only sees a tip, and the entry stays empty with nothing
        // selected.
        if(!SceneCustomCfgHelper.hasConfig(appNum, userId)){
            this.getView().showTipNotification(ResManager.loadKDString("当前没有适用的“场景工作台配置”，请前往开发平台>中台服务云>基础数据服务>场景工作台下配置并启用。",
                    "SceneHomeTplPlugin_0", "mmc-mps-formplugin"));
            return;
        }
        DynamicObjectCollection navConfigs = SceneCustomCfgHelper.loadNavCfgs(appNum, userId);
        if(CollectionUtils.isEmpty(navConfigs)){
            return;
        }
        this.initNav(navConfigs);
    }

    // 初始化场景导航等数据
    private void initNav(DynamicObjectCollection navConfigs) {
        // Called with the config count before any value is written, because the loop below sets
        // fields by row index i.
        SceneCommonHelper.initEntryRow(this.getModel(), ENTRY, navConfigs.size());
        for(int i=0; i<navConfigs.size(); i++){
            DynamicObject navConfig = navConfigs.get(i);
            this.getModel().setValue(CFGNAVID, navConfig.getLong("id"), i);
            this.getModel().setValue(NAVNAME, navConfig.getString("navname"), i);
            this.getModel().setValue(CFGNAVICON, navConfig.getString("navicon"), i);
            DynamicObject targetForm = navConfig.getDynamicObject("navtargetform");
            // The target form is optional; selecting a row without one restyles it but opens
            // nothing.
            if(targetForm != null) {
                this.getModel().setValue(CFGNAVTARGETFORM, targetForm.getString("number"), i);
            }
        }
        // Only the first config flagged as default is used. Its row is seq minus one, so seq 3
        // gives row 2; this assumes seq runs 1, 2, ... in the same order as the rows.
        DynamicObject defaultNav = navConfigs.stream().filter(item -> item.getBoolean("navisdefault")).findFirst().orElse(null);
        if(defaultNav != null) {
            int index = defaultNav.getInt("seq")-1;
            this.selectNav(index, null);
        } else {
            // With no default, every row gets the unselected style and no target form is shown.
            this.resetAllNavStyle();
        }
    }

    // 选中场景导航
    private void selectNav(int index, Map<String, Object> customParams) {
        Integer oldIndex = (Integer) this.getModel().getValue(CURNAVINDEX);
        // Selecting the current index again does nothing, so neither the styles nor the target
        // form are refreshed, and any customParams are not used.
        if(oldIndex != index) {
            this.getModel().setValue(CURNAVINDEX, index);
            this.resetAllNavStyle();
            // A negative index clears the highlight on all rows without opening a form.
            if(index >= 0) {
                this.setSelectedStyle(index);
                this.showNavTargetForm(index, customParams);
            }
        }
    }

    // 设置选中场景导航样式
    private void setSelectedStyle(int index) {
        // Selected rows get a blue foreground and a translucent light-blue background;
        // resetAllNavStyle uses grey with an empty background.
        this.setStyle(index, "#165DFF", "rgba(220,235,255,0.56)");
    }

    // 重置所有场景导航样式
    private void resetAllNavStyle() {
        int count = this.getModel().getEntryEntity(ENTRY).size();
        for(int i=0; i<count; i++) {
            this.setStyle(i, "#596068", "");
        }
    }

    // 设置场景导航前景、背景颜色及图标样式
    private void setStyle(int index, String foreColor, String backColor) {
        CardEntry cardEntry = this.getControl(ENTRY);
        // Two controls in the row are styled: flexnavinfo gets foreground and background colors,
        // and iconnav gets the icon font class plus the same foreground color.
        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> propertiesMap = new HashMap<>();
        propertiesMap.put("fc", foreColor);
        propertiesMap.put("bc", backColor);
        fieldMap.put("flexnavinfo", propertiesMap);
        String navIcon = (String) this.getModel().getValue(CFGNAVICON, index);
        String navIconFontClass = SceneCustomCfgHelper.getNavIconFontClass(navIcon);
        propertiesMap = new HashMap<>();
        propertiesMap.put("fontClass", navIconFontClass);
        propertiesMap.put("fc", foreColor);
        fieldMap.put("iconnav", propertiesMap);
        cardEntry.setCustomProperties(cardEntry.getKey(), index, fieldMap);
    }

    // 显示导航目标表单
    private void showNavTargetForm(int index, Map<String, Object> customParams) {
        // The cast to primitive long means the row must hold a cfgnavid value, which initNav
        // writes for every row.
        long currentNavId = (long)this.getModel().getValue(CFGNAVID, index);
        String targetFormId = (String)this.getModel().getValue(CFGNAVTARGETFORM, index);
        if(StringUtils.isNotBlank(targetFormId)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(targetFormId);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey("flexbizform");
            // currentNavId is read by the tab plugin's init to load the tabs of this navigation
            // item.
            formShowParameter.setCustomParam("currentNavId", currentNavId);
            if(customParams != null) {
                // Caller parameters are added after currentNavId, so a caller key of the same name
                // overrides it.
                formShowParameter.getCustomParams().putAll(customParams);
            }
            this.getView().showForm(formShowParameter);
        }
    }

    // 显示场景业务表单
    private void showSceneBizForm(String formId, String bizDate) {
        if(StringUtils.isBlank(formId)) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        // These three parameters are copied by the tab plugin into every tab form it opens; bizOrg
        // is sent as a serialized empty array.
        customParams.put("dataCardIndex", -1);
        customParams.put("bizDate", bizDate);
        customParams.put("bizOrg", SerializationUtils.toJsonString(new Object[]{}));

        // A navigation item whose own target is the form takes priority; only when none matches
        // are the tab configurations searched.
        int targetNavIndex = findTargetNavIndex(formId);
        if(targetNavIndex < 0) {
            Tuple<Integer, Integer> indexs = findTargetNavAndTabIndex(formId);
            targetNavIndex = indexs.item1;
            if(targetNavIndex < 0) {
                return;
            }else {
                // The tab plugin's activeTab reads tabIndex to choose which tab to activate.
                customParams.put("tabIndex", indexs.item2);
                this.selectNav(targetNavIndex, customParams);
                return;
            }
        }
        this.selectNav(targetNavIndex, customParams);
    }

    // 查找目标表单所在导航位置
    private int findTargetNavIndex(String formId) {
        int targetNavIndex = -1;
        int navSize = this.getModel().getEntryRowCount(ENTRY);
        for(int i=0; i<navSize; i++){
            String navTargetForm = (String)this.getModel().getValue(CFGNAVTARGETFORM, i);
            // formId is not null here because showSceneBizForm has already returned on a blank id.
            if(formId.equals(navTargetForm)){
                targetNavIndex = i;
                break;
            }
        }
        return targetNavIndex;
    }

    // 查找目标表单所在导航及标签位置，没有返回-1
    private Tuple<Integer, Integer> findTargetNavAndTabIndex(String formId) {
        String appNum = this.getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        // Each loaded record carries a tabentry collection, which is scanned in order; the first
        // tab whose target form number matches wins.
        DynamicObjectCollection allNavConfigs = SceneCustomCfgHelper.loadTabCfgs(appNum, userId, 0L);
        if (allNavConfigs != null) {
            for (DynamicObject navConfig : allNavConfigs) {
                DynamicObjectCollection tabConfigs = navConfig.getDynamicObjectCollection("tabentry");
                for (DynamicObject tabConfig : tabConfigs) {
                    String targetForm = tabConfig.getString("tabtargetform.number");
                    if (formId.equals(targetForm)) {
                        // Both positions are seq minus one: a nav with seq 2 and a tab with seq 3
                        // give (1, 2).
                        return Tuple.create(navConfig.getInt("seq") - 1, tabConfig.getInt("seq") - 1);
                    }
                }
            }
        }
        // (-1, -1) signals no match, and the caller then returns without selecting anything.
        return Tuple.create(-1, -1);
    }

}
