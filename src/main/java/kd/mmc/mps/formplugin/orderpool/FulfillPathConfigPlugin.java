/*
 * Form logic that narrows two base data pickers and keeps entry priorities unique.
 * registerListener hooks the productfamily and productcode fields, so beforeF7Select routes each
 * picker to a handler by property name. Each handler queries mds_productfamily for ids and limits
 * the picker list to them. propertyChanged checks each priority edit against the other rows of
 * configentity and clears a duplicate value.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 满足路径配置 表单插件
 */
public class FulfillPathConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Passed as the first argument of queryDataSet in queryIds, where it labels the query.
     */
    private static final String SERVICE_MDS_PRODUCTFAMILY = "QueryServiceHelper.mds_productfamily";
    private static final String ENTITY_MDS_PRODUCTFAMILY = "mds_productfamily";
    /**
     * Used both as the selected column and as the key read back from each row in queryIds, so the
     * two must stay the same string.
     */
    private static final String FIELD_MATERIEL_ITEM_ID = "materielitem.id";
    private static final String FIELD_PBOM_ID = "materielpbom.id";
    private static final String FIELD_BOMTYPE = "bomtype";
    private static final String PBOM_TYPE = "PBOM";
    private static final String TOOLBAR_MAIN = "tbmain";
    /**
     * 多语言资源所属项目
     */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Both controls are cast to BasedataEdit and share this plugin as listener, so
        // beforeF7Select must tell them apart by property name.
        BasedataEdit fieldEditProductFamily = (BasedataEdit) this.getView().getControl("productfamily");
        BasedataEdit fieldEditProductCode = (BasedataEdit) this.getView().getControl("productcode");
        fieldEditProductFamily.addBeforeF7SelectListener(this);
        fieldEditProductCode.addBeforeF7SelectListener(this);
        this.addItemClickListeners(TOOLBAR_MAIN);
    }

    /**
     * 表单 F7 选择时触发
     *
     * @param beforeF7SelectEvent F7 选择事件
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("productfamily".equals(propertyName)) {
            handleProductFamilyFilter(beforeF7SelectEvent);
        } else if ("productcode".equals(propertyName)) {
            handleProductCodeFilter(beforeF7SelectEvent);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("priority".equals(propertyName)){
            validatePriorityUniquenessOnRowChange(e);
        }
    }

    private void validatePriorityUniquenessOnRowChange(PropertyChangedArgs e) {
        // Only the first change in the set is checked. Its row index marks the entry row to skip
        // and, on a clash, to clear.
        ChangeData cd = e.getChangeSet()[0];
        int currentIndex = cd.getRowIndex(); // 获取当前触发改变的分录行索引
        // A null or non-Integer new value ends the check, so clearing a cell never triggers a
        // comparison.
        Integer newPriority = (cd.getNewValue() instanceof Integer) ? (Integer) cd.getNewValue() : null;

        if (newPriority == null) {
            return;
        }

        DynamicObjectCollection configEntity = this.getModel().getEntryEntity("configentity");
        // E.g. with rows at priorities 1 and 2, setting a third row to 1 matches row 0. The third
        // row is then cleared and the tip shown, and the loop stops at the first match.
        for (int i = 0; i < configEntity.getRowCount(); i++) {
            // 必须排除当前正在编辑的行
            if (i == currentIndex) {
                continue;
            }
            DynamicObject entity = configEntity.get(i);
            Integer priority = entity.getInt("priority");
            // 如果已经存在该优先级了
            if (newPriority.equals(priority)) {
                // 1. 将其清空
                this.getModel().setValue("priority", null, currentIndex);
                // 2. 给用户一个明确的提示
                this.getView().showTipNotification(ResManager.loadKDString("优先级字段不允许重复。", "FulfillPathConfigPlugin_1", CUR_PROJECT, new Object[0]));

                break;
            }
        }
    }

    /**
     * 处理产品族的过滤
     *
     * @param event F7 选择事件
     */
    private void handleProductFamilyFilter(final BeforeF7SelectEvent event) {
        // Picker ids come from mds_productfamily records with bomtype PBOM. If none are found, no
        // filter is set and the picker keeps its full list.
        List<Long> productFamilyIds = queryIds(SERVICE_MDS_PRODUCTFAMILY, ENTITY_MDS_PRODUCTFAMILY, FIELD_MATERIEL_ITEM_ID,
                new QFilter[]{new QFilter(FIELD_BOMTYPE, "=", PBOM_TYPE)});
        if (!productFamilyIds.isEmpty()) {
            this.setListFilter(event, "id", "in", productFamilyIds);
        }
    }

    /**
     * 处理产品编码的过滤
     *
     * @param event F7 选择事件
     */
    private void handleProductCodeFilter(final BeforeF7SelectEvent event) {
        // Picker ids come from records whose materielpbom.id is set. Unlike the family picker,
        // this filter is applied even when the list is empty.
        List<Long> productCodeIds = queryIds(SERVICE_MDS_PRODUCTFAMILY, ENTITY_MDS_PRODUCTFAMILY, FIELD_MATERIEL_ITEM_ID,
                new QFilter[]{new QFilter(FIELD_PBOM_ID, "is not null", "")});
        this.setListFilter(event, "id", "in", productCodeIds);
    }

    /**
     * 设置 F7 列表的过滤条件
     *
     * @param event     F7 选择事件
     * @param field     过滤字段
     * @param operator  过滤操作符
     * @param values    过滤值
     */
    private void setListFilter(final BeforeF7SelectEvent event, final String field, final String operator, final List<?> values) {
        // Sets the picker list's filter to one condition built from field, operator and values.
        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        showParam.getListFilterParameter().setFilter(new QFilter(field, operator, values));
    }

    /**
     * 查询符合条件的 ID 列表
     *
     * @param serviceName 服务名称
     * @param entityName  实体名称
     * @param idField     ID 字段
     * @param filters     查询过滤条件
     * @return 符合条件的 ID 列表
     */
    private List<Long> queryIds(final String serviceName, final String entityName, final String idField, final QFilter[] filters) {
        // The DataSet is closed by try-with-resources. Each row's idField value is collected in
        // query order, and an empty result gives an empty list rather than null.
        try (DataSet rows = QueryServiceHelper.queryDataSet(serviceName, entityName, idField, filters, null)) {
            List<Long> ids = new ArrayList<>();
            for (Row r : rows) {
                ids.add(r.getLong(idField));
            }
            return ids;
        }
    }

}
