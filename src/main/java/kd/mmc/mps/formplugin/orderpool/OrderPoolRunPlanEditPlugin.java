/*
 * Drives the order pool run plan edit form. It opens pickers for a date field and an allocation
 * scope condition, restricts the inventory allocation plan selector, and refills three entry grids
 * when their scheme fields change. Pickers are opened from click and answered in closedCallBack by
 * action id, so the ids callback_treenodes and allocscope_callback must match on both sides. Each
 * scheme change clears its entry grid on null, or rebuilds it row by row from the chosen scheme's
 * entries. The allocation scope keeps its condition JSON in lgallocscope_tag and its readable
 * description in allocscope.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.helper.ConditionHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 订单池-运行计划（编辑）
 *
 * @see OrderPoolBaseEditPlugin
 */
public class OrderPoolRunPlanEditPlugin extends OrderPoolBaseEditPlugin {
    /**
     * 控件事件注册
     *
     */
    @Override
    public void registerListener(EventObject e) {
        // super runs first so the base plugin's listeners stay registered. daterfield and
        // allocscope are registered for clicks because their values are filled from the pickers
        // opened in click.
        super.registerListener(e);
        addClickListeners("daterfield");
        addClickListeners("allocscope");
        addBeforeF7SelectListener("invallocplan");
    }

    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control control = (Control) evt.getSource();
            // Opens the order pool model field tree with a DateProp as the property type. The
            // chosen field key comes back under callback_treenodes.
            if ("daterfield".equals(control.getKey())) {
                // 日期字段
                OrderPoolUtils.showSelectEntityFieldForm(this, "callback_treenodes", "mps_orderpoolmodel",
                        new DateProp());
            }
            // Checked with a separate if, not an else, so both keys are tested on every click.
            if ("allocscope".equals(control.getKey())) {
                // 分配范围
                // 若已设置则传入现有条件，没有则传空
                this.openAllocScopeFilter();

            }
        }
    }

    /**
     * 关闭回调事件。在视图关闭后处理返回值。
     *
     * @see ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // The returned value is a field key of the order pool model. Any property that is not a
        // DateTimeProp, or a key that finds no property, shows a tip and leaves both fields
        // unchanged.
        if ("callback_treenodes".equals(actionId) && returnData instanceof String) {
            String fieldId = (String) returnData;
            MainEntityType mainEntityType =
                    MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
            Object property = mainEntityType.getProperty(fieldId);
            if (property instanceof DateTimeProp) {
                // 只允许选择日期字段
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                // daterfield shows the full caption to the user, while datefieldmark keeps the
                // field key itself.
                getModel().setValue("daterfield", fieldCaption);
                getModel().setValue("datefieldmark", fieldId);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择日期类型字段。",
                        "OrderPoolRunPlanEditPlugin_0", "mmc-mps-formplugin"));
            }
        }

        // A null or empty result leaves the existing scope untouched.
        if ("allocscope_callback".equals(actionId) && returnData instanceof String) {
            String conditionJson = (String) returnData;
            if (StringUtils.isNotEmpty(conditionJson)) {
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
                String desc = ConditionHelper.parseConditionDesc(entityType, conditionJson);
                // The raw JSON is kept so openAllocScopeFilter can pass it back as the starting
                // formula next time.
                getModel().setValue("lgallocscope_tag", conditionJson);
                getModel().setValue("allocscope", desc);
            }
        }
    }

    /**
     * 属性值改变事件。
     * 1. 数据来源表单关联
     * 2. 订单检查关联检查项
     * 3. 产品检查关联检查项
     *
     * @see PropertyChangedArgs
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // super has already run for every property; only these three scheme fields rebuild entries
        // here.
        switch (propertyName) {
            case "ordersourceconf":
                // 数据来源单（分录）
                setOrderSourceEntrys(e);
                break;
            case "ordercheckscheme":
                // 订单检查方案（分录）
                setOrderCheckSchemeEntrys(e);
                break;
            case "productcheckscheme":
                // 产品检查方案（分录）
                setProductCheckSchemeEntrys(e);
                break;
            default:
                break;
        }

    }

    /**
     * 数据来源单关联
     *
     * @param e
     */
    private void setOrderSourceEntrys(PropertyChangedArgs e) {
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        // 获取新值
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            // Clearing the data source config removes every data source row.
            getModel().deleteEntryData("entryentity_datasrc");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject modelObject = (DynamicObject) newValue;
            // Finds the data source configs whose cgnumber equals the chosen model's primary key.
            DynamicObject[] dataSrcs = BusinessDataServiceHelper.load("mrp_resource_dataconfig",
                    "number,name,billfieldtransfer.srcbill",
                    new QFilter("cgnumber", "=", modelObject.getPkValue()).toArray());
            // If no configs are found, the existing rows are kept rather than cleared.
            if (ArrayUtils.isNotEmpty(dataSrcs)) {
                // 存在时进行分录生成
                getModel().deleteEntryData("entryentity_datasrc");// 删除分录
                // Rows are created in one batch and filled in load order: row i gets config i as
                // datasourcecode, plus that config's source bill.
                int[] rows = getModel().batchCreateNewEntryRow("entryentity_datasrc", dataSrcs.length);
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject entry = dataSrcs[i];
                    getModel().setValue("datasourcecode", entry, rows[i]);
                    getModel().setValue("sourcebillentity", entry.get("billfieldtransfer.srcbill"),
                            rows[i]);
                }
            }
        }
    }

    /**
     * 订单检查方案单关联
     *
     * @param e
     */
    private void setOrderCheckSchemeEntrys(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // 获取新值
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            getModel().deleteEntryData("entryentity_ordercheck");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject orderCheckScheme = (DynamicObject) newValue;
            // 检查项分类
            DynamicObjectCollection orderCheckitemsEntry =
                    orderCheckScheme.getDynamicObjectCollection("groupcheckentry");
            // An empty scheme keeps the old check rows. Otherwise the rows are replaced with one
            // row per groupcheckentry line, each holding that line's resourcecheckitem.
            if (orderCheckitemsEntry != null && !orderCheckitemsEntry.isEmpty()) {
                getModel().deleteEntryData("entryentity_ordercheck");
                int[] rows = getModel().batchCreateNewEntryRow("entryentity_ordercheck",
                        orderCheckitemsEntry.size());
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject entry = orderCheckitemsEntry.get(i).getDynamicObject("resourcecheckitem");
                    getModel().setValue("ordercheckitem", entry, rows[i]);
                }
            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String propertyName = e.getProperty().getName();
        if ("invallocplan".equals(propertyName)) {
            handleInvAllocPlanFilter(e);
        }
    }

    /**
     * 处理库存分配计划的过滤条件
     */
    private void handleInvAllocPlanFilter(BeforeF7SelectEvent event) {
        // The cast requires that this F7 opens as a list.
        ListShowParameter showParam = (ListShowParameter) event.getFormShowParameter();
        // Only plans with status C and cpsplantype A are offered in the selector.
        QFilter statusFilter = new QFilter("status", "=", "C"); // C表示已审核状态
        QFilter typeFilter = new QFilter("cpsplantype", "=", "A");
        showParam.getListFilterParameter()
                .setFilter(statusFilter.and(typeFilter));
    }

    /**
     * 产品检查方案单关联
     *
     * @param e
     */
    private void setProductCheckSchemeEntrys(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        // 获取新值
        Object newValue = changeData.getNewValue();
        if (newValue == null) {
            getModel().deleteEntryData("entryentity_productcheck");
        } else if (newValue instanceof DynamicObject) {
            DynamicObject productCheckScheme = (DynamicObject) newValue;
            // 检查项分类
            DynamicObjectCollection productCheckitemsEntry =
                    productCheckScheme.getDynamicObjectCollection("groupcheckentry");
            // Same rule as the order check grid: an empty scheme keeps the old rows, and otherwise
            // there is one row per groupcheckentry line.
            if (productCheckitemsEntry != null && !productCheckitemsEntry.isEmpty()) {
                getModel().deleteEntryData("entryentity_productcheck");
                int[] rows = getModel().batchCreateNewEntryRow("entryentity_productcheck",
                        productCheckitemsEntry.size());
                for (int i = 0; i < rows.length; i++) {
                    DynamicObject entry = productCheckitemsEntry.get(i).getDynamicObject("resourcecheckitem");
                    getModel().setValue("productcheckitem", entry, rows[i]);
                }
            }
        }
    }

    /**
     * 打开条件配置界面，配置分配范围
     */
    private void openAllocScopeFilter() {
        // The saved condition JSON, null on first use, is passed as the formula so the editor
        // starts from the current scope.
        String existFilterJson = (String) getModel().getValue("lgallocscope_tag");
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("botp_condition");
        showParam.getCustomParams().put("formula", existFilterJson);
        showParam.getCustomParams().put("entitynumber", "mps_orderpoolmodel");
        showParam.setCloseCallBack(new CloseCallBack(this, "allocscope_callback"));
        // Opens modally. The result returns through closedCallBack under allocscope_callback.
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParam);
    }

}
