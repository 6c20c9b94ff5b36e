/*
 * Fills the tab bar of a scene business page: it loads the tab configs for the currentNavId passed
 * by the opener and uses at most as many tabs as the page layout defines, named tabpageap0,
 * tabpageap1, and so on. It writes each tab's target form into an entry row, renames the tab
 * pages, activates the requested, default or first tab and hides unused pages. Each tab's target
 * form is opened lazily into its matching flexpanelap panel the first time the tab is shown. The
 * opened page id is stored in the tab's row, so the form is not opened again.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.helper.SceneCommonHelper;
import kd.mmc.mps.common.helper.SceneCustomCfgHelper;

/**
 * 场景页面业务表单插件，加载业务场景标签信息
 */
public class SceneTabBizFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String ENTRY = "tab";
    private static final String TAB_KEY = "tabap";
    private static final String TABPAGE_KEY = "tabpageap";
    private static final String FLEX_KEY = "flexpanelap";
    private static final String CFGTABTARGETFORM = "cfgtabtargetform";
    /**
     * Stores the page id of the form opened in each tab; a non-empty value marks that tab as
     * already loaded.
     */
    private static final String TABTARGETPAGEID = "tabtargetpageid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(TAB_KEY);
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        init();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabPageKey = tabSelectEvent.getTabKey();
        this.showTabTargetForm(tabPageKey);
    }

    // 初始化
    private void init() {
        String appNum = this.getView().getFormShowParameter().getAppId();
        // The cast to primitive long requires the currentNavId parameter to be present.
        long navId = (long)(this.getView().getFormShowParameter().getCustomParam("currentNavId"));
        DynamicObjectCollection tabConfigs = SceneCustomCfgHelper.loadTabCfgs(appNum, RequestContext.get().getCurrUserId(), navId);
        if(CollectionUtils.isEmpty(tabConfigs)){
            return;
        }
        // If the layout has no tab pages, the configs cannot be shown and nothing is initialised.
        int tabMaxCount = this.getTabMaxCount();
        if(tabMaxCount == 0){
            return;
        }
        // Configs beyond the available pages are dropped: 7 configs and 5 pages use 5, while 3
        // configs and 5 pages use 3 and hide pages 3 and 4.
        int tabUseCount = Math.min(tabConfigs.size(), tabMaxCount);
        List<DynamicObject> usedTabConfigs = tabConfigs.subList(0, tabUseCount);
        this.initTabEntry(usedTabConfigs);
        this.updateTabNames(usedTabConfigs);
        this.activeTab(usedTabConfigs);
        this.hideExtraTabs(tabMaxCount, tabUseCount);
    }

    // 获取控件元数据中最多标签数量
    private int getTabMaxCount() {
        // Counts consecutive page controls from index 0 up to the first missing one; if tabpageap0
        // to tabpageap4 exist and tabpageap5 does not, the result is 5.
        int index = 0;
        while(true){
            String tabKey = TABPAGE_KEY + index;
            if(this.getControl(tabKey) == null) {
                break;
            }
            index++;
        }
        return index;
    }

    // 初始化标签实体行
    private void initTabEntry(List<DynamicObject> tabConfigs) {
        // Rows are filled by list position, but names and activation use seq minus one, so all of
        // them assume seq runs 1, 2, ... in list order.
        SceneCommonHelper.initEntryRow(this.getModel(), ENTRY, tabConfigs.size());
        for(int i=0; i<tabConfigs.size(); i++){
            DynamicObject tabConfig = tabConfigs.get(i);
            DynamicObject targetForm = tabConfig.getDynamicObject("tabtargetform");
            if(targetForm != null) {
                this.getModel().setValue(CFGTABTARGETFORM, targetForm.getString("number"), i);
            }
        }
    }

    // 更新标签页名称
    private void updateTabNames(List<DynamicObject> tabConfigs) {
        tabConfigs.forEach(tabConfig ->{
            int index = tabConfig.getInt("seq") -1;
            String tabPageKey = TABPAGE_KEY + index;
            this.updateTabName(tabPageKey, tabConfig.getLocaleString("tabname"));
        });
    }

    // 更新名称
    private void updateTabName(String tabKey, ILocaleString tabName) {
        Map<String, Object> map = new HashMap<>();
        map.put("text", tabName);
        this.getView().updateControlMetadata(tabKey, map);
    }

    // 隐藏多余的标签页
    private void hideExtraTabs(int tabMaxCount, int useTabCount) {
        if(tabMaxCount > useTabCount) {
            for(int i=useTabCount; i<tabMaxCount; i++){
                this.getView().setVisible(false, new String[]{TABPAGE_KEY + i});
            }
        }
    }

    // 激活某一个标签页（默认，或者参数指定）
    private void activeTab(List<DynamicObject> tabConfigs) {
        Tab tab = this.getControl(TAB_KEY);
        // tabIndex is set only when the page is opened through the home page's showscenebizform
        // path.
        Integer param = (Integer)(this.getView().getFormShowParameter().getCustomParam("tabIndex"));
        int index;
        if(param != null) {
            // A negative index falls back to the first tab.
            index = param >= 0 ? param : 0;
        }else {
            DynamicObject activeTabConfig = findDefaultOrFirst(tabConfigs);
            // The list is never empty here because init returns early on empty configs.
            index = activeTabConfig.getInt("seq") -1;
        }
        tab.activeTab(TABPAGE_KEY + index);
        this.showTabTargetForm(index);
    }

    // 找到默认标签或者第一个
    private DynamicObject findDefaultOrFirst(List<DynamicObject> tabConfigs) {
        Optional<DynamicObject> config = tabConfigs.stream().filter(tabConfig -> tabConfig.getBoolean("tabisdefault")).findFirst();
        return config.orElseGet(() -> tabConfigs.get(0));
    }

    // 显示标签目标表单
    private void showTabTargetForm(String tabPageKey) {
        // The index is the key suffix after the page prefix, so tabpageap2 maps to row 2.
        int index = Integer.parseInt(tabPageKey.substring(TABPAGE_KEY.length()));
        this.showTabTargetForm(index);
    }

    // 显示标签目标表单
    private void showTabTargetForm(int index) {
        String targetPageId = (String)this.getModel().getValue(TABTARGETPAGEID, index);
        // A tab whose form is already open is skipped, so switching back to it keeps the existing
        // page instead of opening a new one.
        if(StringUtils.isNotEmpty(targetPageId)){
            return;
        }
        String formId = (String)this.getModel().getValue(CFGTABTARGETFORM, index);
        if(StringUtils.isEmpty(formId)){
            return;
        }
        String flexKey = FLEX_KEY + index;
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(flexKey);
        // The opener's scene parameters are passed through unchanged to every tab form.
        formShowParameter.setCustomParam("dataCardIndex", this.getView().getFormShowParameter().getCustomParam("dataCardIndex"));
        formShowParameter.setCustomParam("bizDate", this.getView().getFormShowParameter().getCustomParam("bizDate"));
        formShowParameter.setCustomParam("bizOrg", this.getView().getFormShowParameter().getCustomParam("bizOrg"));
        this.getView().showForm(formShowParameter);
        // The page id is recorded after showForm, which marks this tab as loaded for later
        // selections.
        this.getModel().setValue(TABTARGETPAGEID, formShowParameter.getPageId(), index);
    }

}
