/*
 * Runs the edit form of a production-line rule bill. It filters two F7 pickers and copies rule
 * lines into entryentity1 and entryentity2 from the records chosen in prochangerules and
 * mutexrules, both on load and on every change. Selecting tab tabpageap1 or running regetline
 * rebuilds the priority entry p_entryentity from the m_entryentity grid. That rebuild adds
 * editable rows for this bill and greyed, locked rows taken from other audited, enabled bills of
 * the same creating org. A priority typed in an editable row goes back to its source m_entryentity
 * row through the stored index field, and a cleandata confirmation wipes the header fields and all
 * four entries.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.ProdScheduleHelper;

/**
 * Implements both listener interfaces so that this one instance handles tab switches and F7
 * opening; registerListener attaches it to the controls.
 */
public class ProLineRulesDefEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Returns before attaching anything when the event is null. The tab listener is added only
        // when control tabap exists, but baseunit and demandlevel are fetched with no null check,
        // so both must exist on the form.
        if (event == null) {
            return;
        }

        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // F7过滤
        BasedataEdit baseunit = this.getControl("baseunit");
        baseunit.addBeforeF7SelectListener(this);
        BasedataEdit demandlevel = this.getControl("demandlevel");
        demandlevel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        // The control key picks the branch; any other picker wired to this listener opens with its
        // filters unchanged.
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equals(key, "baseunit")) {
            // 基本单位，跟物料有关
            int row = evt.getRow();
            // Type and product are read from the entry row the picker was opened on. The unit
            // filter is added only when that row's type is bd_material and a product is chosen;
            // otherwise the list opens with no extra filter.
            Object protype = this.getView().getModel().getValue("protype", row);
            Object pronum = this.getView().getModel().getValue("pronum", row);
            if (protype != null && StringUtils.equals("bd_material", (String) protype) && pronum != null) {
                Object materialId = ((DynamicObject) pronum).get("id");
                // The filter comes from ProdScheduleHelper.getUnitQFilter for the material id and
                // is appended to the filters the list parameter already carries.
                QFilter baseunitFilter = ProdScheduleHelper.getUnitQFilter((Long) materialId);
                listShowParameter.getListFilterParameter().getQFilters().add(baseunitFilter);
            }
        } else if (StringUtils.equals(key, "demandlevel")) {
            // 需求优先级：只显示未排产订单的需求等级
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id",
                    new QFilter[] {new QFilter("number", "=", "mps_unscheduledorders")});
            // The entity record whose number is mps_unscheduledorders is looked up, and only
            // demand levels whose demandbill points at its id are listed.
            QFilter qFilter = new QFilter("demandbill.id", "=", dynamicObject.get("id"));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On every data bind the two rule references are read again and, when set, their lines are
        // reloaded from the referenced records, replacing whatever rows entryentity1 and
        // entryentity2 held.
        Object mutexRules = this.getView().getModel().getValue("mutexrules");
        Object prochangeRules = this.getView().getModel().getValue("prochangerules");
        // 不为空时根据选中的互斥规则和切换规则设置
        if (mutexRules != null) {
            setMutexRules(mutexRules);
        }
        if (prochangeRules != null) {
            setProChangeRules(prochangeRules);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // The regetline operation rebuilds the priority entry in the same way as selecting tab
        // tabpageap1.
        if (StringUtils.equals(key, "regetline")) {
            setPEntryentity();
        } else if (StringUtils.equals(key, "cleandata")) {
            // The cleandata operation only asks; confirmCallBack clears the bill on Yes.
            this.getView().showConfirm(ResManager.loadKDString("是否清空当前规则的所有数据？", "ProLineRulesDefEditPlugin_0", "mmc-mps-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("cleandata", this));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first element of the change set is read, so the row index and new value always
        // come from a single changed row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(proName, "protype")) {
            clearType(rowIndex);
        } else if (StringUtils.equals(proName, "pronum")) {
            pronumChange(newValue, rowIndex);
        }
        // 产品转换规则
        else if (StringUtils.equals(proName, "prochangerules")) {
            setProChangeRules(newValue);
        }
        // 互斥规则
        else if (StringUtils.equals(proName, "mutexrules")) {
            setMutexRules(newValue);
        }
        // 产线调配优先级：回写到可生产物料分录
        else if (StringUtils.equals(proName, "prolineprio1")) {
            setPrio(newValue, rowIndex);
        }
    }

    private void clearType(int rowIndex) {
        // Changing the product type blanks the row's name and base unit. The writes are made
        // between beginInit and endInit, and the m_entryentity grid is then refreshed so the
        // cleared cells show.
        this.getView().getModel().beginInit();
        this.getView().getModel().setValue("proname", null, rowIndex);
        this.getView().getModel().setValue("baseunit", null, rowIndex);
        this.getView().getModel().endInit();
        this.getView().updateView("m_entryentity");
    }

    private void pronumChange(Object newValue, int rowIndex) {
        // Clearing the product clears its name. Choosing a product on a bd_material row loads that
        // material's baseunit from bd_material and writes it to that row's baseunit field; other types
        // leave the unit alone.
        if (newValue == null) {
            this.getView().getModel().setValue("proname", null, rowIndex);
        } else {
            Object protype = this.getView().getModel().getValue("protype", rowIndex);
            if (protype != null && StringUtils.equals((String) protype, "bd_material")) {
                Object materialId = ((DynamicObject) newValue).get("id");
                DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,baseunit",
                        new QFilter[] {new QFilter("id", "=", materialId)});
                this.getView().getModel().setValue("baseunit", material.get("baseunit"), rowIndex);
            }
        }
    }

    private void setProChangeRules(Object newValue) {
        if (newValue != null) {
            this.getView().getModel().deleteEntryData("entryentity1");
            Object proChangeRulesId = ((DynamicObject) newValue).get("id");
            // 切换规则
            QFilter qFilter = new QFilter("id", "=", proChangeRulesId);
            DynamicObject proChangeRules =
                BusinessDataServiceHelper.loadSingle("mps_exchangerule", new QFilter[] {qFilter});
            // If no mps_exchangerule record matches the id, nothing is copied and entryentity1
            // stays empty.
            if (proChangeRules != null) {
                DynamicObjectCollection proChangeRulesCollection =
                    proChangeRules.getDynamicObjectCollection("entryentity");
                // 最大切换时间
                getView().getModel().setValue("changemaxtime", proChangeRules.get("changemaxtime"));
                // 最大切换范围
                getView().getModel().setValue("changemaxrange", proChangeRules.get("changemaxrange"));
                int[] indexs =
                    this.getView().getModel().batchCreateNewEntryRow("entryentity1", proChangeRulesCollection.size());
                for (int index : indexs) {
                    DynamicObject proChangeRule = proChangeRulesCollection.get(index);
                    this.setChangeRule(proChangeRule, index);
                }
            }
        } else {
            // With no change rule selected, the copied header values and lines are removed so that
            // nothing from a previous rule remains.
            this.getView().getModel().setValue("changemaxtime", null);
            this.getView().getModel().setValue("changemaxrange", null);
            this.getView().getModel().deleteEntryData("entryentity1");
        }
    }

    private void setMutexRules(Object newValue) {
        // entryentity2 is always emptied first, so choosing a rule with no lines and clearing the
        // reference both leave it empty. The rows created below reuse their indexes as source
        // positions, as in setProChangeRules.
        this.getView().getModel().deleteEntryData("entryentity2");
        if (newValue != null) {
            // 互斥规则
            Object mutexRulesId = ((DynamicObject) newValue).get("id");
            QFilter qFilter = new QFilter("id", "=", mutexRulesId);
            DynamicObject mutexRules = BusinessDataServiceHelper.loadSingle("mps_mutexrule", new QFilter[] {qFilter});
            if (mutexRules != null) {
                DynamicObjectCollection mutexRulesEntity = mutexRules.getDynamicObjectCollection("entryentity");
                if (mutexRulesEntity != null && mutexRulesEntity.size() > 0) {
                    int[] indexs =
                        this.getView().getModel().batchCreateNewEntryRow("entryentity2", mutexRulesEntity.size());
                    for (int index : indexs) {
                        DynamicObject mutexRule = mutexRulesEntity.get(index);
                        this.setMutexRule(mutexRule, index);
                    }
                }
            }
        }
    }

    private void setPrio(Object newValue, int rowIndex) {
        DynamicObject p_entryentity = this.getView().getModel().getEntryRowEntity("p_entryentity", rowIndex);
        // The index field holds the m_entryentity row this priority row was built from. Rows
        // copied from other bills never get one, so editing them writes nothing back. For index
        // "2", the new priority goes to prolineprio on m_entryentity row 2.
        String index = p_entryentity.getString("index");
        // 非等同排产物料新增调配优先级时不取m_entryentity值
        if (StringUtils.isNotEmpty(index)) {
            this.getView().getModel().setValue("prolineprio", newValue, Integer.parseInt(index));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Only the cleandata callback answered with Yes clears the bill; any other callback or
        // answer gets just the base handling.
        if ("cleandata".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            cleanData(this.getView().getModel());
        }
    }

    /**
     * Header fields are set to null one by one, and then each of the four entries is emptied, but
     * only when the model returns a collection for it.
     */
    private void cleanData(IDataModel dm) {
        // 产线编码
        dm.setValue("prolinenum", null);
        // 产能类型
        dm.setValue("capacitytype", null);
        // 生产规则
        dm.setValue("productrule", null);
        // 需求优先级
        dm.setValue("demandlevel", null);
        // 班次
        dm.setValue("shiftwork", null);
        dm.setValue("proutiliz", null);
        // 产品切换规则
        dm.setValue("prochangerules", null);
        // 互斥规则
        dm.setValue("mutexrules", null);
        // 最大切换时间
        dm.setValue("changemaxtime", null);
        // 最大切换范围
        dm.setValue("changemaxrange", null);
        // 可生产物料
        DynamicObjectCollection m_entryentity = dm.getEntryEntity("m_entryentity");
        // 调配优先级
        DynamicObjectCollection p_entryentity = dm.getEntryEntity("p_entryentity");
        // 产品切换规则
        DynamicObjectCollection entryentity1 = dm.getEntryEntity("entryentity1");
        // 互斥规则
        DynamicObjectCollection entryentity2 = dm.getEntryEntity("entryentity2");
        if (m_entryentity != null) {
            dm.deleteEntryData("m_entryentity");
        }
        if (p_entryentity != null) {
            dm.deleteEntryData("p_entryentity");
        }
        if (entryentity1 != null) {
            dm.deleteEntryData("entryentity1");
        }
        if (entryentity2 != null) {
            dm.deleteEntryData("entryentity2");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabPageKey = event.getTabKey();
        // Each selection of tab tabpageap1 throws away and rebuilds p_entryentity. Priorities
        // typed there survive only because setPrio has already copied them into m_entryentity,
        // which the rebuild reads.
        if (StringUtils.equals(tabPageKey, "tabpageap1")) {
            this.setPEntryentity();
        }
    }

    /**
     * Copies one mps_exchangerule line into a given row of entryentity1: the pre and after fields
     * become the start and end fields, and timeunit becomes timeunit1.
     */
    private void setChangeRule(DynamicObject proChangeRule, int index) {
        // 源产品/物料类型
        getView().getModel().setValue("startprotype", proChangeRule.get("preprotype"), index);
        // 源产品/物料
        DynamicObject prepronum = proChangeRule.getDynamicObject("prepronum");
        getView().getModel().setValue("startpronum", prepronum, index);
        // The referenced object may be of a type with no name property, so the name is copied only
        // when its entity type declares one. A null reference leaves the name cell as it was.
        if (prepronum != null && prepronum.getDataEntityType().getProperties().containsKey("name")) {
            // 源产品/物料名称
            getView().getModel().setValue("startproname", prepronum.get("name"), index);
        }
        // 目标产品/物料类型
        getView().getModel().setValue("endprotype", proChangeRule.get("afterprotype"), index);
        // 目标产品/物料
        DynamicObject afterpronum = proChangeRule.getDynamicObject("afterpronum");
        getView().getModel().setValue("endpronum", afterpronum, index);
        if (afterpronum != null && afterpronum.getDataEntityType().getProperties().containsKey("name")) {
            // 目标产品/物料名称
            getView().getModel().setValue("endproname", afterpronum.get("name"), index);
        }
        // 产能损失
        getView().getModel().setValue("changeloss", proChangeRule.get("changeloss"), index);
        // 时间单位
        getView().getModel().setValue("timeunit1", proChangeRule.get("timeunit"), index);
    }

    /**
     * Copies one mps_mutexrule line into a given row of entryentity2, with objprotype and
     * objpronum becoming muteprotype and mutepronum. The name follows the same property check as
     * in setChangeRule.
     */
    private void setMutexRule(DynamicObject mutexRule, int index) {
        // 互斥对象类型
        getView().getModel().setValue("muteprotype", mutexRule.get("objprotype"), index);
        // 互斥对象
        DynamicObject objpronum = mutexRule.getDynamicObject("objpronum");
        getView().getModel().setValue("mutepronum", objpronum, index);
        if (objpronum != null && objpronum.getDataEntityType().getProperties().containsKey("name")) {
            // 互斥对象名称
            getView().getModel().setValue("muteproname", objpronum.get("name"), index);
        }
        // 最大互斥范围
        getView().getModel().setValue("objmaxrange", mutexRule.get("objmaxrange"), index);
        getView().getModel().setValue("objtype", mutexRule.get("objtype"), index);
    }

    /**
     * 设置产线调配优先级
     */
    private void setPEntryentity() {
        // The priority entry is always rebuilt from scratch. It gets one editable row per chosen
        // m_entryentity line, each followed by greyed rows taken from other bills.
        this.getView().getModel().deleteEntryData("p_entryentity");
        EntryGrid entryGrid = this.getControl("m_entryentity");
        // The grid's endIndex is treated as the row count of m_entryentity, both for the
        // all-selected test and for list capacities.
        int endIndex = entryGrid.getEntryData().getEndIndex();
        AbstractGrid.GridState entryGS = entryGrid.getEntryState();
        int[] selectedRows = entryGS.getSelectedRows();
        List<DynamicObject> selectEntry;
        // No selection, or a selection covering every row, means all lines are used; otherwise
        // only the selected lines are used. For example, with five rows and rows 1 and 3 selected,
        // selectEntry holds just those two lines.
        if (selectedRows.length == 0 || selectedRows.length == endIndex) {
            selectEntry = new ArrayList<>(endIndex);
            DynamicObjectCollection m_entryentity = this.getView().getModel().getEntryEntity("m_entryentity");
            selectEntry.addAll(m_entryentity);
        } else {
            selectEntry = new ArrayList<>(selectedRows.length);
            for (int selectedRow : selectedRows) {
                DynamicObject entryDO = this.getView().getModel().getEntryRowEntity("m_entryentity", selectedRow);
                selectEntry.add(entryDO);
            }
        }

        List<Long> materialIds = new ArrayList<>(endIndex);
        for (DynamicObject obj : selectEntry) {
            long id = obj.getLong("pronum.id");
            String protype = obj.getString("protype");
            // 收集类型为物料的可生产物料
            if (StringUtils.equals(protype, "bd_material") && id > 0) {
                materialIds.add(id);
            }
        }
        if (materialIds.size() == 0) {
            return;
        }
        // 可维护：可编辑可生产物料的控制组及物料组
        Map<Long, List<Long>> materialMap = getMaterialMap(materialIds);

        // Other bills match when an m_entryentity line has one of the chosen product ids, one of
        // the materials' group or control ids, or any of the chosen product types. The loop below
        // narrows these matches in memory.
        List<Long> pronumIds =
            selectEntry.stream().map(obj -> obj.getLong("pronum.id")).filter(obj -> obj > 0).collect(Collectors.toList());
        List<String> protype = selectEntry.stream().map(obj -> obj.getString("protype"))
            .filter(Objects::nonNull).collect(Collectors.toList());
        Object createorg = this.getView().getModel().getValue("createorg_id");
        // 生产物料产线调配优先级
        QFilter qFilter = new QFilter("m_entryentity.pronum.id", "in", pronumIds);
        for (Map.Entry<Long, List<Long>> idMap : materialMap.entrySet()) {
            List<Long> ids = idMap.getValue();
            qFilter.or("m_entryentity.pronum.id", "in", ids);
        }
        qFilter.or("m_entryentity.protype", "in", protype);
        // 同创建组织下已审核且可用的其他单据
        qFilter.and("status", "=", "C");
        qFilter.and("createorg", "=", createorg);
        qFilter.and("enable", "=", "1");
        // Leaving out this bill's own id stops its lines from appearing twice, once editable and
        // once greyed.
        qFilter.and("id", "!=", this.getView().getModel().getValue("id"));
        // Entry fields are selected, so each matching m_entryentity line comes back as its own
        // row; a bill with several matching lines contributes several rows.
        DynamicObjectCollection mps_prolineruledef =
            QueryServiceHelper.query("mps_prolineruledef",
                "id,prolinenum,m_entryentity.protype,m_entryentity.pronum,m_entryentity.prolineprio",
                new QFilter[] {qFilter});

        // 往 p_entryentity 中分录中插
        int mindex = 0;
        for (DynamicObject entry : selectEntry) {
            long pronumId = entry.getLong("pronum.id");
            String protypeMes = entry.getString("protype");
            // Lines without a product or type are skipped and get no priority row, but still count
            // for the index of the lines after them.
            if (pronumId == 0 || StringUtils.isEmpty(protypeMes)) {
                mindex++;
                continue;
            }
            // 分录行索引
            int[] entryIndex = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", 1);
            for (int index : entryIndex) {
                this.getView().getModel().setValue("protype1", entry.get("protype"), index);
                this.getView().getModel().setValue("pronum1", entry.get("pronum"), index);
                this.getView().getModel().setValue("productlinenum", this.getView().getModel().getValue("prolinenum"),
                    index);
                this.getView().getModel().beginInit();
                // The priority is written in init mode and then shown with updateView; this
                // happens before the index field is set below.
                this.getView().getModel().setValue("prolineprio1", entry.get("prolineprio"), index);
                this.getView().getModel().endInit();
                this.getView().updateView("prolineprio1", index);

                // 记录对应的可生产物料分录行号
                if (selectedRows.length > 0) {
                    this.getView().getModel().setValue("index", selectedRows[mindex++], index);
                } else {
                    this.getView().getModel().setValue("index", mindex++, index);
                }
            }

            // 按相同类型和编码带出其他产线规则的数据
            List<DynamicObject> sameProductRules = mps_prolineruledef.stream()
                .filter(obj -> obj.getLong("m_entryentity.pronum") == pronumId
                    && StringUtils.equals(obj.getString("m_entryentity.protype"), protypeMes))
                .collect(Collectors.toList());
            if (sameProductRules.size() > 0) {
                int[] indexs = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", sameProductRules.size());
                for (int i = 0; i < sameProductRules.size(); i++) {
                    int index = indexs[i];
                    DynamicObject proLineRule = sameProductRules.get(i);
                    this.getView().getModel().setValue("protype1", entry.get("protype"), index);
                    this.getView().getModel().setValue("pronum1", entry.get("pronum"), index);
                    this.getView().getModel().setValue("productlinenum", proLineRule.get("prolinenum"), index);
                    this.getView().getModel().setValue("prolineprio1", proLineRule.get("m_entryentity.prolineprio"),
                        index);
                    // Copied rows are locked for prolineprio1 and greyed by setColor, which marks
                    // them as reference data rather than this bill's settings.
                    this.getView().setEnable(false, index, "prolineprio1");
                    setColor(index);
                }
            }

            // 按物料的控制组或物料组带出其他产线规则的数据
            if (StringUtils.equals(protypeMes, "bd_material")) {
                List<Long> ids = materialMap.get(pronumId);
                List<DynamicObject> groupRules = mps_prolineruledef.stream()
                    .filter(obj -> ids.contains(obj.getLong("m_entryentity.pronum"))).collect(Collectors.toList());
                if (groupRules.size() > 0) {
                    int[] indexs = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", groupRules.size());
                    for (int i = 0; i < groupRules.size(); i++) {
                        int index = indexs[i];
                        DynamicObject proLineRule = groupRules.get(i);
                        this.getView().getModel().setValue("protype1", proLineRule.get("m_entryentity.protype"), index);
                        this.getView().getModel().setValue("pronum1", proLineRule.get("m_entryentity.pronum"), index);
                        this.getView().getModel().setValue("productlinenum", proLineRule.get("prolinenum"), index);
                        this.getView().getModel().setValue("prolineprio1", proLineRule.get("m_entryentity.prolineprio"),
                            index);
                        this.getView().setEnable(false, index, "prolineprio1");
                        setColor(index);
                    }
                }
            }
        }
    }

    /**
     * 可维护：可编辑可生产物料的控制组及物料组
     *
     * @param materialIds 物料
     * @return 可生产物料及对应的物料组,控制组
     */
    private Map<Long, List<Long>> getMaterialMap(List<Long> materialIds) {
        // Keys are material ids. Each value lists the positive control ids from
        // bd_materialmftinfo, then the group id from bd_material, which is added even when it is
        // 0. For example, material 100 with control 7 and group 9 yields {100: [7, 9]}.
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        // 当前控制组
        DynamicObjectCollection ctrlGroups =
            QueryServiceHelper.query("bd_materialmftinfo", "id,mftcontrolentry.materialcontrol,masterid.id",
                new QFilter[] {new QFilter("masterid.id", "in", materialIds)});
        for (DynamicObject ctrlGroup : ctrlGroups) {
            long masterid = ctrlGroup.getLong("masterid.id");
            long controlGroupId = ctrlGroup.getLong("mftcontrolentry.materialcontrol");
            if (controlGroupId > 0) {
                setMapValue(idMap, controlGroupId, masterid);
            }
        }
        // 当前物料组
        DynamicObjectCollection currentGroupIds =
            QueryServiceHelper.query("bd_material", "id,group.id", new QFilter[] {new QFilter("id", "in", materialIds)});
        for (DynamicObject currentGroupId : currentGroupIds) {
            long masterid = currentGroupId.getLong("id");
            long groupId = currentGroupId.getLong("group.id");
            setMapValue(idMap, groupId, masterid);
        }
        return idMap;
    }

    private void setMapValue(Map<Long, List<Long>> idMap, long groupId, long masterid) {
        // The list for a material is created on first use, so later ids for the same material are
        // appended to it, duplicates included.
        List<Long> longs = idMap.computeIfAbsent(masterid, y -> new ArrayList<>());
        longs.add(groupId);
    }

    /**
     * 设置系统带出的调配优先级数据为灰色
     * 
     * @param index 行号
     */
    private void setColor(int index) {
        // Greys the foreground of five fields in one p_entryentity row, productlinename among
        // them, by sending one CellStyle per field to the grid in a single setCellStyle call.
        AbstractGrid grid = (AbstractGrid) this.getControl("p_entryentity");
        ArrayList<CellStyle> csList = new ArrayList<>(10);
        csList.add(setFieldColor("protype1", "#808080", index));
        csList.add(setFieldColor("pronum1", "#808080", index));
        csList.add(setFieldColor("productlinenum", "#808080", index));
        csList.add(setFieldColor("prolineprio1", "#808080", index));
        csList.add(setFieldColor("productlinename", "#808080", index));
        grid.setCellStyle(csList);
    }

    /**
     * Builds the style for one cell, picked by field key and row, with only the foreground colour
     * set.
     */
    private CellStyle setFieldColor(String field, String color, int index) {
        CellStyle cs = new CellStyle();
        cs.setFieldKey(field);
        cs.setForeColor(color);
        cs.setRow(index);
        return cs;
    }
}
