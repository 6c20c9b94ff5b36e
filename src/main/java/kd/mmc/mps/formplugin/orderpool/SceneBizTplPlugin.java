/*
 * Hosts a configurable scene page that embeds a bill list in a container and drives it with data
 * cards, common conditions (organization and date range) and configured custom filter controls.
 * beforeBindData copies the common configuration into hidden model fields, opens the list, then
 * builds the data cards and default conditions. Every condition change rebuilds four QFilters,
 * serializes them into the list page's cache under "scene_" keys and invokes the list's "refresh"
 * operation. Card counts are computed one card per asynchronous client callback, using a base
 * filter kept in the model. Toolbar items are mapped to one or more list operations run in
 * sequence.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.enums.QuickDateEnum;
import kd.mmc.mps.common.helper.DataCardHelper;
import kd.mmc.mps.common.helper.PropertyChangeHelper;
import kd.mmc.mps.common.helper.QuickDateHelper;
import kd.mmc.mps.common.helper.SceneCommonCfgHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;
import kd.mmc.mps.common.helper.SceneCustomCfgHelper;

/**
 * Registered as row-click listener for the card entry and as F7 listener for the organization
 * field, so entryRowClick and beforeF7Select are called on this instance.
 */
public class SceneBizTplPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {
    /**
     * Card entry control; each row is one data card, and its row index is the card index used by
     * the callbacks and by CURDATACARDINDEX.
     */
    private static final String DATACARD = "datacard";
    private static final String ICONDATACARDREFRESH = "icondatacardrefresh";

    // 数据卡数据
    private static final String DATACARDNAME = "datacardname";
    private static final String DATACARDNUM = "datacardnum";
    /**
     * Loading icon inside a card; it is toggled against the number field by the loading helpers
     * below.
     */
    private static final String ICONDATACARDLOADING = "icondatacardloading";

    // 数据卡配置
    private static final String CFGDATACARDTYPE = "cfgdatacardtype";
    private static final String CFGDATACARDSRC = "cfgdatacardsrc";
    /**
     * Holds the card's condition JSON, read from the config's "datacardfilter_tag" and passed to
     * the DataCardHelper filter and count builders.
     */
    private static final String CFGDATACARDFILTER = "cfgdatacardfilter";
    private static final String CFGDATACARDTIPS = "cfgdatacardtips";
    private static final String CFGDATACARDNUMCOLOR = "cfgdatacardnumcolor";
    private static final String CFGDATACARDBGCOLOR = "cfgdatacardbgcolor";
    private static final String CFGDATACARDICON = "cfgdatacardicon";

    // 常用条件
    private static final String BIZORG = "bizorg";
    private static final String BIZDATE = "bizdate";
    private static final String BIZSTARTDATE = "bizstartdate";
    private static final String BIZENDDATE = "bizenddate";
    /**
     * Declared but not read anywhere in this class.
     */
    private static final String SCENEMENUPOPUP = "scenemenupopup";

    // 通用配置
    private static final String CFGBILLLISTFORM = "cfgbilllistform";
    private static final String CFGBIZORGKEY = "cfgbizorgkey";
    private static final String CFGBIZDATEKEY = "cfgbizdatekey";
    /**
     * When non-blank, passed to the list as its selected entity when the list is opened.
     */
    private static final String BILLLISTSELECTEDENTITY = "billlistselectedentity";
    private static final String CFGINVOKEMENUKEY = "cfginvokemenukey";

    // 过滤条件
    private static final String FILTERENTRY = "filterentry";
    private static final String CFGFILTERCTRLKEY = "cfgfilterctrlkey";
    private static final String CFGFILTERBIZFIELDKEY = "cfgfilterbizfieldkey";

    // 工具栏
    private static final String TOOLBARENTRY = "toolbarentry";
    private static final String CFGBARITEMKEY = "cfgbaritemkey";
    private static final String CFGBARITEMCHECKISSELECT = "cfgbaritemcheckisselect";
    private static final String TOOLBAROPENTRY = "toolbaropentry";
    private static final String CFGBARITEMOPKEY = "cfgbaritemopkey";
    private static final String CFGBARITEMOPIGNORE = "cfgbaritemopignore";

    // 菜单
    private static final String MENUENTRY = "menuentry";
    private static final String CFGMENUITEMKEY = "cfgmenuitemkey";
    private static final String CFGMENUITEMNAME = "cfgmenuitemname";
    private static final String MENUOPENTRY = "menuopentry";
    private static final String CFGMENUITEMOPKEY = "cfgmenuitemopkey";
    private static final String CFGMENUITEMOPIGNORE = "cfgmenuitemopignore";

    // 运行时数据
    private static final String BILLLISTPAGEID = "billlistpageid";
    private static final String BILLLISTENTITYNUMBER = "billlistentitynumber";
    /**
     * Index of the selected card row; -1 means no card is selected and adds no card condition.
     */
    private static final String CURDATACARDINDEX = "curdatacardindex";
    /**
     * Serialized QFilter combining data permission and the list's cached card filter; every filter
     * card's count is computed within it.
     */
    private static final String DATACARDBASEFILTER = "datacardbasefilter";

    // 异步回调标识
    private static final String CAL_DATACARD = "cal_datacard_";

    /**
     * Cached list view; stays null until the list page id is known and the view is found.
     */
    private IFormView billListView;
    /**
     * Lazily filled by getEntityType from the list's entity number.
     */
    private MainEntityType entityType;
    @Override
    public void registerListener(EventObject e) {
        // The super call keeps the base plugin's listener registration before the ones added here.
        super.registerListener(e);

        CardEntry cardEntry = getControl(DATACARD);
        cardEntry.addRowClickListener(this);

        // The page's own toolbar; its item keys are matched against the configured toolbar rows in
        // cfgToolBarItemClick.
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);

        MulBasedataEdit bizOrg = this.getControl(BIZORG);
        bizOrg.addBeforeF7SelectListener(this);

        // Makes the refresh icon fire click, which recomputes all cards and re-filters the list.
        addClickListeners(ICONDATACARDREFRESH);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Order matters: the config load fills CFGBILLLISTFORM and the filter keys that
        // showBillList, initBizOrg and the filter builders read, so it must run first.
        super.beforeBindData(e);

        // 加载通用配置
        loadCommonCfg();

        // 显示业务列表
        showBillList();

        // 初始化数据卡
        initDataCard();

        // 初始化业务组织
        initBizOrg();

        // 初始化时间范围
        initBizDateRange();
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);

        // The clicked row index is the card index, because card rows are created in config order.
        this.selectDataCard(evt.getRow());
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String name = e.getName();
        // Only names built by calDataCard are handled; the suffix is the card index, so
        // "cal_datacard_0" computes card 0.
        if (name.startsWith(CAL_DATACARD)) {
            int dataCardIndex = Integer.parseInt(name.substring(CAL_DATACARD.length()));
            this.doCalDataCard(dataCardIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 停止监听属性变化，则忽略本次变化
        if (PropertyChangeHelper.isStopPropertyChange(getPageCache())) {
            return;
        }

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; it is used only by the BIZDATE case.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        switch (fieldKey) {
            case BIZORG:
            case BIZSTARTDATE:
            case BIZENDDATE:
                this.setFilterToBillList();
                break;

            case BIZDATE:
                String newDate = (String) newValue;
                bizDateChange(newDate);
                // 选择自定义日期的时候，由于日期还未选择，就不需要过滤了
                if (!QuickDateEnum.CUSTOM.getValue().equals(newDate)) {
                    this.setFilterToBillList();
                }
                break;
        }

        // Runs for every field that passes the stop check, including the cases above, and
        // refreshes the list again when the field is a configured filter control.
        customFilterChange(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (BIZORG.equals(fieldKey)) {
            this.bizOrgBeforeF7(e);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        // Every toolbar item goes through the configured mapping; keys with no configured row do
        // nothing.
        cfgToolBarItemClick(key);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (ICONDATACARDREFRESH.equals(key)) {
            this.calDataCard();
            // The base filter is not rebuilt here; counts reuse the one stored in
            // DATACARDBASEFILTER.
            this.setFilterToBillList();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Only operations of this page arrive here; the source is cast to AbstractOperate to read
        // its key.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();

        // 单据列表自带刷新时，数据卡也需要进行刷新，同时也要设置过滤条件
        if ("refresh".equals(key)) {
            this.calDataCard();
            this.setFilterToBillList();
        } else if ("cardrefresh".equals(key)) {
            // 更新数据卡的基础过滤条件，并重新计算数据卡
            this.setDataCardBaseFilter();
            this.calDataCard();
        }
    }

    /**
     * 加载公共配置
     */
    private void loadCommonCfg() {
        // The configuration is looked up by this page's form id, so each scene form carries its
        // own list, org and date keys, filters and toolbar mapping.
        String bizFormId = getView().getFormShowParameter().getFormId();
        DynamicObject commonCfg = SceneCommonCfgHelper.loadCfg(bizFormId);
        // With no configuration the hidden fields stay empty, showBillList returns early and no
        // list is embedded.
        if (commonCfg != null) {
            // 业务列单据
            DynamicObject billListForm = commonCfg.getDynamicObject("billlistform");
            if (billListForm != null) {
                getModel().setValue(CFGBILLLISTFORM, billListForm.getString("number"));
            }

            // 业务组织字段标识
            getModel().setValue(CFGBIZORGKEY, commonCfg.getString("bizorgkey"));

            // 业务日期字段标识
            getModel().setValue(CFGBIZDATEKEY, commonCfg.getString("bizdatekey"));
            getModel().setValue(CFGINVOKEMENUKEY, commonCfg.getString("invokemenukey"));

            // 过滤条件
            DynamicObjectCollection filterEntry = commonCfg.getDynamicObjectCollection("filterentry");
            // Rows are created to match the config count before values are written by index, so
            // row i mirrors config row i.
            SceneCommonHelper.initEntryRow(getModel(), FILTERENTRY, filterEntry.size());
            for (int i = 0; i < filterEntry.size(); i++) {
                DynamicObject row = filterEntry.get(i);
                getModel().setValue(CFGFILTERCTRLKEY, row.getString("filterctrlkey"), i);
                getModel().setValue(CFGFILTERBIZFIELDKEY, row.getString("filterbizfieldkey"), i);
            }

            // 工具栏
            DynamicObjectCollection toolbarEntry = commonCfg.getDynamicObjectCollection("toolbarentry");
            SceneCommonHelper.initEntryRow(getModel(), TOOLBARENTRY, toolbarEntry.size());
            for (int i = 0; i < toolbarEntry.size(); i++) {
                DynamicObject row = toolbarEntry.get(i);
                getModel().setValue(CFGBARITEMKEY, row.getString("baritemkey"), i);
                getModel().setValue(CFGBARITEMCHECKISSELECT, row.getBoolean("baritemcheckisselect"), i);

                DynamicObjectCollection opEntry = row.getDynamicObjectCollection("toolbaropentry");
                // The child entry writes below go to the current parent row, so the parent row
                // must be made current before its operation rows are created and filled.
                getModel().setEntryCurrentRowIndex(TOOLBARENTRY, i);
                SceneCommonHelper.initEntryRow(getModel(), TOOLBAROPENTRY, opEntry.size());
                for (int j = 0; j < opEntry.size(); j++) {
                    DynamicObject childRow = opEntry.get(j);
                    getModel().setValue(CFGBARITEMOPKEY, childRow.getString("baritemopkey"), j);
                    // Read as a string from the config but later read back as a boolean by
                    // invokeBillListOps through getBoolean.
                    getModel().setValue(CFGBARITEMOPIGNORE, childRow.getString("baritemopignore"), j);
                }
            }
        }
    }

    /**
     * 初始化数据卡
     */
    private void initDataCard() {
        String appNum = getView().getFormShowParameter().getAppId();
        long userId = RequestContext.get().getCurrUserId();
        String bizFormId = getView().getFormShowParameter().getFormId();
        // Cards come from per-user custom configuration keyed by app, user and form, so two users
        // can see different cards on the same page.
        List<DynamicObject> dataCardConfigs = SceneCustomCfgHelper.loadDataCardCfgs(appNum, userId, bizFormId);

        // 没有数据卡，则隐藏数据卡区域
        if (CollectionUtils.isEmpty(dataCardConfigs)) {
            // Returning here leaves the card entry without rows, so calDataCard and
            // setDataCardBaseFilter do nothing.
            getView().setVisible(false, new String[]{"flexdatacard"});
            return;
        }

        // 设置默认数据卡
        this.setDefaultDataCard(dataCardConfigs);

        // 初始化数据卡分录
        this.initDataCardEntry(dataCardConfigs);
        // 渲染数据卡
        this.renderDataCards();

        // 设置数据卡的基础过滤条件
        this.setDataCardBaseFilter();
        // 计算数据卡
        this.calDataCard();
    }

    /**
     * 设置默认数据卡
     *
     * @param dataCardConfigs 整套配置下所有的数据卡
     */
    private void setDefaultDataCard(List<DynamicObject> dataCardConfigs) {
        // 如果有传入数据卡序号，则按照传入的数据卡序号显示
        Integer param = (Integer) getView().getFormShowParameter().getCustomParam("dataCardIndex");
        if (param != null) {
            getModel().setValue(CURDATACARDINDEX, param);
            return;
        }

        // 自定义中设置了默认数据卡则默认显示该数据卡，否则不默认选中任何数据卡
        int defaultIndex = -1;
        for (int i = 0; i < dataCardConfigs.size(); i++) {
            if (dataCardConfigs.get(i).getBoolean("datacardisdefault")) {
                defaultIndex = i;
                break;
            }
        }

        getModel().setValue(CURDATACARDINDEX, defaultIndex);
    }

    /**
     * 初始化数据卡分录
     *
     * @param dataCardConfigs 整套配置下所有的数据卡
     */
    private void initDataCardEntry(List<DynamicObject> dataCardConfigs) {
        // Existing rows are removed so a rebuild never keeps stale cards; rows are then created in
        // config order.
        getModel().deleteEntryData(DATACARD);
        getModel().batchCreateNewEntryRow(DATACARD, dataCardConfigs.size());

        for (int i = 0; i < dataCardConfigs.size(); i++) {
            DynamicObject dataCardConfig = dataCardConfigs.get(i);

            // 数据卡名
            getModel().setValue(DATACARDNAME, dataCardConfig.getString("datacardname"),i);
            // 类型
            getModel().setValue(CFGDATACARDTYPE, dataCardConfig.getString("datacardtype"),i);
            // 来源
            DynamicObject dataCardSrc = dataCardConfig.getDynamicObject("datacardsrc");
            if (dataCardSrc != null) {
                // Only the entity number of the source is kept; doCalDataCard, getDataCardFilter
                // and setDataCardBaseFilter read it back.
                getModel().setValue(CFGDATACARDSRC, dataCardSrc.getString("number"),i);
            }
            // 过滤条件
            getModel().setValue(CFGDATACARDFILTER, dataCardConfig.getString("datacardfilter_tag"),i);
            // 文字提示
            getModel().setValue(CFGDATACARDTIPS, dataCardConfig.getString("datacardtips"),i);
            // 数字颜色
            getModel().setValue(CFGDATACARDNUMCOLOR, dataCardConfig.getString("datacardnumcolor"),i);
            // 背景色
            getModel().setValue(CFGDATACARDBGCOLOR, dataCardConfig.getString("datacardbgcolor"),i);
            // 数据卡图标
            getModel().setValue(CFGDATACARDICON, dataCardConfig.getString("datacardicon"),i);
        }
    }

    /**
     * 渲染数据卡
     */
    private void renderDataCards() {
        // One background color per card row; the list size also gives the card count for the loop
        // below.
        List<String> bgColors = getModel().getEntryEntity(DATACARD).stream()
                .map(item -> item.getString(CFGDATACARDBGCOLOR))
                .collect(Collectors.toList());
        if (bgColors.isEmpty()) {
            return;
        }

        // 设置数据卡分录行的样式
        Integer selectedIndex = (Integer) getModel().getValue(CURDATACARDINDEX);
        // Row style is built from all colors and the selected index together and pushed as control
        // metadata for "datacardrow".
        Map<String, Object> fieldMap = DataCardHelper.getDataCardRowCustomeStyle(bgColors, selectedIndex);
        getView().updateControlMetadata("datacardrow", fieldMap);

        // 设置数据卡分录的个性化属性
        CardEntry cardEntry = getControl(DATACARD);
        int dataCardCount = bgColors.size();
        for (int i = 0; i < dataCardCount; i++) {
            // Compared by value after unboxing, so -1 marks no card as selected.
            boolean isSelected = i == selectedIndex;
            String bgColor = bgColors.get(i);
            String numColor = (String) getModel().getValue(CFGDATACARDNUMCOLOR,i);
            String icon = (String) getModel().getValue(CFGDATACARDICON,i);
            String tips = (String) getModel().getValue(CFGDATACARDTIPS,i);
            fieldMap = DataCardHelper.getDataCardCustomProperties(isSelected, numColor, bgColor, icon, tips);
            // Per-row properties let each card show its own number color, icon, tip and selected
            // state.
            cardEntry.setCustomProperties(cardEntry.getKey(), i, fieldMap);
        }
    }

    /**
     * 计算数据卡的值
     */
    private void calDataCard() {
        int dataCardCount = getModel().getEntryRowCount(DATACARD);
        for (int i = 0; i < dataCardCount; i++) {
            // 开启异步回调
            SceneCommonHelper.addAsyncClientCallback(getView(), CAL_DATACARD + i, 0);
        }
    }

    /**
     * 执行数据卡的计算
     *
     * @param dataCardIndex 数据卡的序号
     */
    private void doCalDataCard(int dataCardIndex) {
        // 数据卡类型
        String type = (String) getModel().getValue(CFGDATACARDTYPE, dataCardIndex);
        // 属于过滤数据卡
        if (DataCardHelper.isFilterCard(type)) {
            String conditionJson = (String) getModel().getValue(CFGDATACARDFILTER, dataCardIndex);
            String entityId = (String) getModel().getValue(CFGDATACARDSRC, dataCardIndex);
            String baseFilterJson = (String) getModel().getValue(DATACARDBASEFILTER);
            // The same base filter applies to every card, so each count is the card condition
            // within the user's permitted data and the list's cached card filter.
            QFilter baseFilter = SceneCommonHelper.parseQFilter(baseFilterJson);
            int count = DataCardHelper.calFilterDataCard(conditionJson, entityId, baseFilter);
            // The count is written to the card's own row, so cards update one at a time as their
            // callbacks arrive.
            getModel().setValue(DATACARDNUM, count, dataCardIndex);
        }
    }

    /**
     * 数据卡开始加载
     *
     * @param dataCardIndex 数据卡序号
     */
    private void dataCardStartLoading(int dataCardIndex) {
        CardEntry cardEntry = getControl(DATACARD);
        // Hides the number and shows the loading icon for one card row.
        cardEntry.setChildVisible(false, dataCardIndex, DATACARDNUM);
        cardEntry.setChildVisible(true, dataCardIndex, ICONDATACARDLOADING);
    }

    /**
     * 数据卡结束加载
     *
     * @param dataCardIndex 数据卡序号
     */
    private void dataCardEndLoading(int dataCardIndex) {
        CardEntry cardEntry = getControl(DATACARD);
        // Restores the number and hides the loading icon.
        cardEntry.setChildVisible(true, dataCardIndex, DATACARDNUM);
        cardEntry.setChildVisible(false, dataCardIndex, ICONDATACARDLOADING);
    }

    /**
     * 设置数据卡的基础过滤条件
     */
    private void setDataCardBaseFilter() {
        // 配置中没有数据卡，则不进行处理
        int dataCardCount = getModel().getEntryRowCount(DATACARD);
        // No card rows means no cards were loaded, so there is nothing to compute against.
        if (dataCardCount == 0) {
            return;
        }

        // 数据卡配置中没有数据源，则不进行处理
        String entityNumber = (String) getModel().getValue(CFGDATACARDSRC, 0);
        if (StringUtils.isBlank(entityNumber)) {
            return;
        }

        // 是否基础资料
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Basedata and bill entities get different permission filters; basedata uses the permitted
        // org list, bills use the list data permission.
        boolean isBaseData = mainEntityType instanceof BasedataEntityType;

        // 构建数据权限
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> permOrgs = hasPermOrgResult.getHasPermOrgs();
        // A tautology start lets the permission filter and the cached list filters be chained with
        // and.
        QFilter baseFilter = new QFilter("1", "=", 1);
        QFilter dataPermFilter;
        if (isBaseData) {
            dataPermFilter = DataCardHelper.getListDataPermFilterForBaseData(entityNumber, permOrgs);
        } else {
            dataPermFilter = DataCardHelper.getBillListDataPermFilter(entityNumber);
        }
        baseFilter.and(dataPermFilter);

        // 加入单据列表缓存的基础过滤条件
        String listFilterJson = getView().getPageCache().getBigObject("list_datacardfilter");
        List<QFilter> listFilter = SceneCommonHelper.parseQFilters(listFilterJson);
        for (QFilter listFilterItem : listFilter) {
            baseFilter.and(listFilterItem);
        }

        // Stored as text in the model so later callbacks can rebuild the QFilter without
        // recomputing permissions.
        getModel().setValue(DATACARDBASEFILTER, SceneCommonHelper.serializeQFilter(baseFilter));
    }

    /**
     * 初始化业务组织
     */
    private void initBizOrg() {
        // 如果有传入业务组织，则过滤为传入业务组织
        String strParam = (String) getView().getFormShowParameter().getCustomParam("bizOrg");
        if (StringUtils.isNotBlank(strParam)) {
            // The parameter is a JSON array of org ids, so several organizations can be
            // preselected.
            Object[] param = SerializationUtils.fromJsonString(strParam, Object[].class);
            getModel().setValue(BIZORG, param);
            return;
        }

        // 有权限，则默认显示当前登录组织
        String entityNumber = getBillListEntityNumber();
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        Long curOrgId = RequestContext.get().getOrgId();
        // With all-org permission the current org is kept unchanged.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            if (hasPermOrgs.isEmpty()) {
                // With no permitted org, id 0 is set as the value.
                curOrgId = 0L;
            } else if (!hasPermOrgs.contains(curOrgId)) {
                // Falls back to the first permitted org; with permitted [101, 102] and current org
                // 205 the field gets 101.
                curOrgId = hasPermOrgs.get(0);
            }
        }

        getModel().setValue(BIZORG, new Object[]{curOrgId});
    }

    /**
     * 初始化业务时间范围
     */
    private void initBizDateRange() {
        // 如果传入了业务时间，则按照传入的业务时间显示
        String param = (String) getView().getFormShowParameter().getCustomParam("bizDate");
        if (StringUtils.isNotBlank(param)) {
            // Only fills BIZDATE; the range is always derived below from whatever value the field
            // holds.
            getModel().setValue(BIZDATE, param);
        }

        String bizDate = (String) getModel().getValue(BIZDATE);
        // Runs for the default value too, so the start and end dates match the quick option shown
        // when the page opens.
        bizDateChange(bizDate);
    }

    /**
     * 显示单据列表
     */
    private void showBillList() {
        String billListFormId = (String) getModel().getValue(CFGBILLLISTFORM);
        // Without a configured list form nothing is embedded, and getBillListView stays null, so
        // every later refresh or operation on the list does nothing.
        if (StringUtils.isBlank(billListFormId)) {
            return;
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(billListFormId);
        // The list opens inside the "flexbilllist" container of this page instead of as a separate
        // window.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("flexbilllist");

        // 设置插件
        listShowParameter.addCustPlugin(SceneBillListPlugin.class.getName());

        // 设置业务组织字段标识
        listShowParameter.setCustomParam("cfgbizorgkey", getModel().getValue(CFGBIZORGKEY));
        listShowParameter.setCustomParam("cfginvokemenukey", getModel().getValue(CFGINVOKEMENUKEY));

        // 设置单据默认选中行
        String selectedEntity = (String) getModel().getValue(BILLLISTSELECTEDENTITY);
        if (StringUtils.isNotBlank(selectedEntity)) {
            listShowParameter.setSelectedEntity(selectedEntity);
        }

        // 记录单据列表的页面id
        getModel().setValue(BILLLISTPAGEID, listShowParameter.getPageId());

        // 设置过滤条件
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(listShowParameter.getPageId());
        setFilterToPageCache(pageCache);

        // 打开单据列表
        this.getView().showForm(listShowParameter);
    }

    /**
     * 数据卡被选择时调用
     *
     * @param index 数据卡序号
     */
    private void selectDataCard(int index) {
        Integer oldIndex = (Integer) getModel().getValue(CURDATACARDINDEX);
        // Integer compared to int by unboxing, so equal indexes count as a second click on the
        // same card.
        if (oldIndex != index) {
            // 与上一次选择的数据卡不一样，则记录为本次选择的数据卡，并清空过滤条件
            getModel().setValue(CURDATACARDINDEX, index);
            // Choosing a different card clears the common and custom conditions, so only the card
            // condition narrows the list.
            clearFilter();
        } else {
            // 与上一次选择的数据卡一样，则清空选中的数据卡
            getModel().setValue(CURDATACARDINDEX, -1);
        }

        // 记录数据卡过滤条件已经变更
        IFormView listView = this.getBillListView();
        if (listView != null) {
            // Flags the change in the list page's cache under "scene_isDataCardFilterChanged".
            listView.getPageCache().put("scene_isDataCardFilterChanged", "1");
        }

        // 渲染数据卡选中状态
        this.renderDataCards();

        // 点击过滤数据卡，则要将过滤条件刷新到单据列表
        String type = (String) getModel().getValue(CFGDATACARDTYPE, index);
        if (DataCardHelper.isFilterCard(type)) {
            // 设置过滤条件
            this.setFilterToBillList();
        }
    }

    /**
     * 将过滤条件设置到单据列表中
     */
    private void setFilterToBillList() {
        IFormView listView = this.getBillListView();
        // No embedded list means nothing to filter, so the loading mask is not shown.
        if (listView == null) {
            return;
        }

        // 显示进度条
        this.getView().showLoading(new LocaleString());
        setFilterToPageCache(listView.getPageCache());

        // The list's own refresh operation reloads it with the conditions just written to its
        // cache.
        listView.invokeOperation("refresh");
        // 将单据列表的变化同步到页面
        this.getView().sendFormAction(listView);

        // 隐藏进度条
        this.getView().hideLoading();
    }

    /**
     * 将过滤条件设置到PageCache中
     *
     * @param pageCache 单据列表视图Cache
     */
    private void setFilterToPageCache(IPageCache pageCache) {
        // All four conditions are rebuilt from current field values on each call, so the cache
        // always holds the full current state.
        QFilter dataCardFilter = getDataCardFilter();
        QFilter bizOrgFilter = getBizOrgFilter();
        QFilter bizDateFilter = getBizDateFilter();
        QFilter customFilter = getCustomFilter();

        // 将过滤条件放入到 PageCache 中，供单据列表取用
        pageCache.put("scene_dataCardFilter", SceneCommonHelper.serializeQFilter(dataCardFilter));
        pageCache.put("scene_bizOrgFilter", SceneCommonHelper.serializeQFilter(bizOrgFilter));
        pageCache.put("scene_bizDateFilter", SceneCommonHelper.serializeQFilter(bizDateFilter));
        pageCache.put("scene_customFilter", SceneCommonHelper.serializeQFilter(customFilter));
    }

    /**
     * 获取数据卡的过滤条件
     */
    private QFilter getDataCardFilter() {
        // A tautology base keeps the result non-null even when no card is selected.
        QFilter filter = new QFilter("1", "=", 1);

        Integer dataCardIndex = (Integer) getModel().getValue(CURDATACARDINDEX);
        // -1 means no card selected, so only the tautology is returned.
        if (dataCardIndex >= 0) {
            String conditionJson = (String) getModel().getValue(CFGDATACARDFILTER,dataCardIndex);
            String entityId = (String) getModel().getValue(CFGDATACARDSRC,dataCardIndex);
            // Uses the card's own source entity and condition JSON from its row.
            filter.and(DataCardHelper.getDataCardFilter(conditionJson, entityId));
        }

        return filter;
    }



    /**
     * 业务日期发生变化时，根据选择的是今天、本周等日期，加载实际的日期
     *
     * @param newValue 新的日期类型
     */
    private void bizDateChange(String newValue) {
        // Each quick option maps to a start and end pair; CUSTOM and unknown values leave the
        // dates as they are so the user can pick them.
        if (QuickDateEnum.TODAY.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getToday());
        } else if (QuickDateEnum.THIS_WEEK.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getThisWeek());
        } else if (QuickDateEnum.THIS_MONTH.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getThisMonth());
        } else if (QuickDateEnum.THIS_YEAR.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getThisYear());
        } else if (QuickDateEnum.LAST_MONTH.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getLastMonth());
        } else if (QuickDateEnum.LAST_YEAR.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getLastYear());
        } else if (QuickDateEnum.NEARLY_3_MONTH.getValue().equals(newValue)) {
            // The month count selects the near range: 3, 6 or 12 months.
            this.setBizDateRange(QuickDateHelper.getNearlyMonth(3));
        } else if (QuickDateEnum.NEARLY_6_MONTH.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getNearlyMonth(6));
        } else if (QuickDateEnum.NEARLY_1_YEAR.getValue().equals(newValue)) {
            this.setBizDateRange(QuickDateHelper.getNearlyMonth(12));
        } else if (StringUtils.isBlank(newValue)) {
            // A blank option clears both dates, which removes the date condition.
            this.setBizDateRange(new Date[]{null, null});

        }
    }

    /**
     * Expects a two-element array: index 0 is the start date and index 1 the end date, either may
     * be null.
     */
    private void setBizDateRange(Date[] dates) {
        // 开始时间和结束时间是在代码中设置的，不是用户设置的，此时不需要触发过滤
        PropertyChangeHelper.stopPropertyChange(getPageCache());

        // These writes reach propertyChanged but are ignored there while listening is stopped.
        getModel().setValue(BIZSTARTDATE, dates[0]);
        getModel().setValue(BIZENDDATE, dates[1]);

        // Listening is released after both dates are set, so the caller decides when to refresh
        // the list, once.
        PropertyChangeHelper.releasePropertyChange(getPageCache());
    }

    /**
     * 生成过滤业务日期的条件
     */
    private QFilter getBizDateFilter() {
        QFilter filter = new QFilter("1", "=", 1);
        String bizDateKey = (String) getModel().getValue(CFGBIZDATEKEY);
        // 没有填写业务日期字段标识
        if (StringUtils.isBlank(bizDateKey)) {
            // Without a configured date field key no date condition is added, even if dates are
            // set.
            return filter;
        }

        Date startDate = (Date) getModel().getValue(BIZSTARTDATE);
        // Each bound is optional; with only a start date the range is open-ended.
        if (startDate != null) {
            filter.and(new QFilter(bizDateKey, ">=", startDate));
        }
        Date endDate = (Date) getModel().getValue(BIZENDDATE);
        if (endDate != null) {
            // One day is added and the bound is exclusive, so an end day D becomes < D+1 and
            // includes rows at any time on D.
            endDate = QuickDateHelper.addDays(endDate, 1);
            filter.and(new QFilter(bizDateKey, "<", endDate));
        }
        return filter;
    }

    /**
     * 自定义过滤条件发生了变化，则设置过滤条件到单据列表
     *
     * @param e 属性变化事件
     */
    private void customFilterChange(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Only fields configured as custom filter controls refresh the list; other field changes
        // are ignored here.
        if (isFilterCtrlKey(fieldKey)) {
            this.setFilterToBillList();
        }
    }

    /**
     * 该字段是否为自定义过滤条件的控件
     */
    private boolean isFilterCtrlKey(String fieldKey) {
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        // A field counts as a filter control if any filter row names it; duplicates make no
        // difference.
        Optional<DynamicObject> matchRow = filterEntry.stream()
                .filter(row -> fieldKey.equals(row.getString(CFGFILTERCTRLKEY)))
                .findFirst();

        return matchRow.isPresent();
    }

    /**
     * 清理过滤条件
     */
    private void clearFilter() {
        // 重置过滤条件时，过滤条件的字段清空时不会触发事件，防止控件变化时发生多次触发
        PropertyChangeHelper.stopPropertyChange(getPageCache());
        // 清空常用条件
        String bizDateKey = (String) getModel().getValue(CFGBIZDATEKEY);
        // Common conditions are cleared only when their field key is configured, matching the
        // cases where they produce a filter.
        if (StringUtils.isNotBlank(bizDateKey)) {
            // 清空业务日期
            getModel().setValue(BIZDATE, null);
            getModel().setValue(BIZSTARTDATE, null);
            getModel().setValue(BIZENDDATE, null);
        }

        String bizOrgFieldKey = (String) getModel().getValue(CFGBIZORGKEY);
        if (StringUtils.isNotBlank(bizOrgFieldKey)) {
            // 清空业务组织
            getModel().setValue(BIZORG, null);
        }

        // 清空自定义过滤条件
        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        for (DynamicObject row : filterEntry) {
            String ctrlKey = row.getString(CFGFILTERCTRLKEY);
            String bizFieldKey = row.getString(CFGFILTERBIZFIELDKEY);
            // Skips incomplete rows, the same rule getCustomFilter uses, so only controls that can
            // filter are cleared.
            if (StringUtils.isBlank(ctrlKey) || StringUtils.isBlank(bizFieldKey)) {
                continue;
            }

            // The control key is a field of this page, so clearing it clears the control's value.
            getModel().setValue(ctrlKey, null);
        }
        // 全部清空完毕后，恢复属性变化的监听
        PropertyChangeHelper.releasePropertyChange(getPageCache());
    }

    /**
     * 生成自定义的过滤条件
     */
    private QFilter getCustomFilter() {
        // Tautology base so each row's condition can be added with and.
        QFilter qFilter = new QFilter("1", "=", 1);

        DynamicObjectCollection filterEntry = this.getModel().getEntryEntity(FILTERENTRY);
        for (DynamicObject row : filterEntry) {
            // 控件标识
            String ctrlKey = row.getString(CFGFILTERCTRLKEY);
            // 业务字段标识
            String bizFieldKey = row.getString(CFGFILTERBIZFIELDKEY);
            // A row missing either key is skipped; it neither filters nor fails.
            if (StringUtils.isBlank(ctrlKey) || StringUtils.isBlank(bizFieldKey)) {
                continue;
            }

            // The control's value is turned into a condition on the business field, so the page
            // control and the list field can have different keys.
            QFilter customFilter = convertCtrlValueToFilter(bizFieldKey, ctrlKey);
            qFilter.and(customFilter);
        }

        return qFilter;
    }

    /**
     * 将控件的值转为实际业务字段的过滤条件
     *
     * @param bizFieldKey 业务字段标识
     * @param ctrlKey     控件标识
     * @return 过滤条件
     */
    private QFilter convertCtrlValueToFilter(String bizFieldKey, String ctrlKey) {
        // The control type decides the operator: full-text like for text, in for multi-select
        // enums, and = or in for others.
        Control ctrl = this.getControl(ctrlKey);
        Object ctrlValue = this.getModel().getValue(ctrlKey);

        // 文本，like
        if (ctrl instanceof TextEdit) {
            if (StringUtils.isNotBlank(ctrlValue)) {
                // Full-text like on the business field, using the whole text as one term.
                return QFilter.ftlike(false, new String[]{ctrlValue.toString()}, new String[]{bizFieldKey});
            }
        } else if (ctrl instanceof MulComboEdit) {
            // 多选枚举，in，多选枚举的值为逗号分割的字符串
            if (StringUtils.isNotBlank(ctrlValue)) {
                // Splitting drops blanks, so ",A,B," becomes [A, B] and yields bizFieldKey in (A,
                // B).
                List<Object> filterValue = Arrays.stream(ctrlValue.toString().split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
                return new QFilter(bizFieldKey, "in", filterValue);
            }
        } else {
            // 其他类型的值，一个值时，= ，多个值时，in
            List<Object> filterValue = SceneCommonHelper.convertCtrlValueToFilterValue(ctrlValue);
            // One value gives =, more give in; the helper's list form covers single and
            // multi-value controls.
            if (filterValue.size() == 1) {
                return new QFilter(bizFieldKey, "=", filterValue.get(0));
            } else if (filterValue.size() > 1) {
                return new QFilter(bizFieldKey, "in", filterValue);
            }
        }
        // Reached for blank text, blank multi-select or an empty value list; the row then adds no
        // value condition.
        return null;
    }

    /**
     * 业务组织进行F7前的事件
     *
     * @param e 前端的事件参数
     */
    private void bizOrgBeforeF7(BeforeF7SelectEvent e) {
        // Org permission is checked against the list's entity, the same one initBizOrg uses for
        // its default.
        String entityNumber = getBillListEntityNumber();
        HasPermOrgResult hasPermOrgResult = SceneCommonHelper.getPermOrgResult(entityNumber);
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        // With all-org permission the picker is left unfiltered.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            QFilter qFilter;
            if (!hasPermOrgs.isEmpty()) {
                qFilter = new QFilter("id", "in", hasPermOrgs);
            } else {
                // No permitted org gives a condition that matches nothing, so the picker shows no
                // organizations.
                qFilter = new QFilter("1", "!=", 1);
            }

            ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
            // The filter is set on the picker's list parameters before it opens.
            listFilterParameter.setFilter(qFilter);
        }
    }

    /**
     * 获取单据列表对应的实体标识
     *
     * @return 实体标识
     */
    private String getBillListEntityNumber() {
        // Cached in a model field so the layout lookup runs once; later calls read the stored
        // number.
        String entityNumber = (String) getModel().getValue(BILLLISTENTITYNUMBER);
        if (StringUtils.isBlank(entityNumber)) {
            String formNumber = (String) getModel().getValue(CFGBILLLISTFORM);
            // Resolved from the configured list form number; a blank form number goes to the
            // helper as is.
            entityNumber = SceneCommonHelper.getPCLayoutEntityNumber(formNumber);
            getModel().setValue(BILLLISTENTITYNUMBER, entityNumber);
        }

        return entityNumber;
    }

    /**
     * 获取实体的元数据信息
     */
    private MainEntityType getEntityType() {
        // Looked up once and kept in the field.
        if (this.entityType == null) {
            String entityNumber = getBillListEntityNumber();
            this.entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        }

        return this.entityType;
    }

    /**
     * 业务组织过滤条件
     *
     * @return 过滤条件对象
     */
    private QFilter getBizOrgFilter() {
        String bizOrgFieldKey = (String) getModel().getValue(CFGBIZORGKEY);
        // Without a configured org field key no org condition is built and null is returned.
        if (StringUtils.isBlank(bizOrgFieldKey)) {
            return null;
        }

        Object ctrlValue = getModel().getValue(BIZORG);
        List<Object> orgs = SceneCommonHelper.convertCtrlValueToFilterValue(ctrlValue);
        // An empty selection also returns null, so no org restriction is applied.
        if (!orgs.isEmpty()) {
            return new QFilter(bizOrgFieldKey, "in", orgs);
        }

        return null;
    }

    /**
     * 点击了按钮栏上的按钮
     *
     * @param key 按钮标识
     */
    private void cfgToolBarItemClick(String key) {
        DynamicObjectCollection toolbarEntry = getModel().getEntryEntity(TOOLBARENTRY);
        // The first toolbar row whose key matches wins; a key with no row does nothing.
        DynamicObject barItem = toolbarEntry.stream()
                .filter(row -> key.equals(row.getString(CFGBARITEMKEY)))
                .findFirst()
                .orElse(null);
        if (barItem == null) {
            return;
        }

        // 此工具栏，没有配置需要调用的按钮，则不执行
        DynamicObjectCollection barItemOps = barItem.getDynamicObjectCollection(TOOLBAROPENTRY);
        if (barItemOps.isEmpty()) {
            return;
        }

        // 只有一个操作，直接执行
        if (barItemOps.size() == 1) {
            invokeBillListSingleOp(barItemOps.get(0), CFGBARITEMOPKEY, OperateOption.create());
            return;
        }

        // 多个操作时，需检查是否选择了数据
        if (hasSelectRow(barItem)) {
            invokeBillListOps(barItemOps, CFGBARITEMOPKEY, CFGBARITEMOPIGNORE, OperateOption.create());
        }
    }

    /**
     * 获取单据列表视图
     *
     * @return 单据列表视图
     */
    private IFormView getBillListView() {
        // Resolved lazily because the page id is only known after showBillList; once found the
        // view is kept in the field.
        if (this.billListView == null) {
            String listPageId = (String) getModel().getValue(BILLLISTPAGEID);
            if (StringUtils.isNotBlank(listPageId)) {
                this.billListView = this.getView().getView(listPageId);
            }
        }

        return this.billListView;
    }

    /**
     * 执行单据列表中单个操作
     *
     * @param op            记录要执行的操作的分录行
     * @param opKeyField    操作标识所在字段
     * @param option        操作选项
     */
    private void invokeBillListSingleOp(DynamicObject op, String opKeyField, OperateOption option) {
        // Reads the operation key from the given row field, so toolbar and menu rows can share
        // this method.
        String opKey = op.getString(opKeyField);
        this.invokeBillListSingleOp(opKey, option);
    }

    /**
     * 执行单据列表中单个操作
     *
     * @param opKey 操作标识
     */
    private void invokeBillListSingleOp(String opKey, OperateOption option) {
        IFormView billListView = this.getBillListView();
        // Without a list view the operation is skipped silently.
        if (billListView != null) {
            billListView.invokeOperation(opKey, option);
            // Pushes the list's pending client actions through this page, since the list is
            // embedded in it.
            getView().sendFormAction(billListView);
        }
    }

    /**
     * 检查单据列表中是否选择了数据
     *
     * @param barItem 记录下按钮配置的分录行
     * @return 如果没有选择数据，返回false
     */
    private boolean hasSelectRow(DynamicObject barItem) {
        IFormView billListView = getBillListView();
        // Without a list view nothing can run, so it reports no selection and shows no tip.
        if (billListView == null) {
            return false;
        }

        boolean needCheck = barItem.getBoolean(CFGBARITEMCHECKISSELECT);
        BillList billList = billListView.getControl("billlistap");
        // 没有选中单据，则提示
        if (needCheck && billList != null && billList.getSelectedRows().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SceneBizTplPlugin_0", "mmc-mps-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 执行单据列表中的多个操作
     *
     * @param ops           多个操作配置的分录
     * @param opKeyField    操作标识所在的字段
     * @param ignoreFailField 忽略执行失败所在的字段
     * @param option        操作选项
     */
    private void invokeBillListOps(DynamicObjectCollection ops, String opKeyField, String ignoreFailField, OperateOption option) {
        IFormView billListView = this.getBillListView();
        if (billListView == null) {
            return;
        }

        // Per-operation messages are turned off; one combined message is shown after the loop.
        option.setVariableValue("isshowmessage", "false");
        List<OperationResult> opResultList = new ArrayList<>();
        boolean showError = false;

        for (DynamicObject op : ops) {
            String opKey = op.getString(opKeyField);
            // An operation marked to ignore failure lets the following ones run even if it fails.
            boolean ignoreFail = op.getBoolean(ignoreFailField);

            OperationResult opResult = billListView.invokeOperation(opKey, option);
            opResultList.add(opResult);

            // 没能成功执行也没有设置忽略，则不再执行下面的操作，直接返回错误
            if (opResult != null && !opResult.isSuccess() && !ignoreFail) {
                showError = true;
                break;
            }
        }

        // 将单据列表的变化同步到页面
        getView().sendFormAction(billListView);

        // 显示执行结果
        OperationResult lastResult = opResultList.get(opResultList.size() - 1);
        if (lastResult != null) {
            if (showError) {
                getView().showOperationResult(lastResult);
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SceneBizTplPlugin_1", "mmc-mps-formplugin", new Object[0]));
            }
        }
    }
}
