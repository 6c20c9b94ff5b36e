/*
 * Edits an order-status configuration made of a header target entity ("desentity") and an entry
 * grid "entryentity" whose rows hold a status field, a date field, a status rule and a condition.
 * beforeClick gates the clickable row controls and cancels a click until the required values are
 * filled in. click then opens a field picker or the condition designer. closedCallBack routes on
 * the action id and writes the returned field id, caption or condition JSON into the entry's
 * focused row. The row index is read again when a popup closes, so results land on whichever row
 * has focus at that moment.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * @Description 订单状态配置编辑插件
 */
public class OrderStatusCfgEditPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(OrderStatusCfgEditPlugin.class);
    /**
     * 当前项目名称
     */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these four control keys reach beforeClick and click; a new clickable control must
        // also be registered here or neither handler sees it.
        this.addClickListeners("statusmark", "datemark", "statusrule", "statuscondition");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Events whose source is not a Control pass through unchecked and are never cancelled.
        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            switch (ctl.getKey()) {
                case "statuscondition":
                case "statusmark":
                case "datemark":
                    // All three controls need the target entity because click reads its number to
                    // load metadata; cancelling here keeps click from running with a null
                    // desentity.
                    if (Objects.isNull(this.getModel().getValue("desentity"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择目标实体字段。",
                                "OrderStatusCfgEditPlugin_1", CUR_PROJECT));
                        evt.setCancel(true);
                    }
                    break;
                case "statusrule":
                    if (Objects.isNull(this.getModel().getValue("desentity"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择目标实体字段。",
                                "OrderStatusCfgEditPlugin_1", CUR_PROJECT));
                        evt.setCancel(true);
                    } else {
                        // The checks run in a fixed order: target entity, then the focused row's
                        // orderstatus, then its srcentity. Only the first missing value is
                        // reported, so a row lacking both shows only the order-status tip.
                        int focusRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                        if (Objects.isNull(this.getModel().getValue("orderstatus", focusRow))) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择所在订单状态字段。",
                                    "OrderStatusCfgEditPlugin_2", "mmc-mps-formplugin"));
                            evt.setCancel(true);
                        } else if (Objects.isNull(this.getModel().getValue("srcentity", focusRow))) {
                            this.getView().showTipNotification(ResManager.loadKDString("请先选择所在行源实体字段。",
                                    "OrderStatusCfgEditPlugin_3", CUR_PROJECT));
                            evt.setCancel(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            Control ctl = (Control) evt.getSource();
            DynamicObject desEntity;
            // This value is not null here, because beforeClick already cancelled the click when
            // desentity was empty.
            desEntity = (DynamicObject) this.getModel().getValue("desentity");
            switch (ctl.getKey()) {
                case "statusmark":
                    // The picker is opened for the target entity's number with a plain
                    // DynamicProperty, while datemark below passes a DateProp. The reply comes
                    // back through the "statusmark" branch of closedCallBack.
                    OrderPoolUtils.showSelectEntityFieldForm(this, "statusmark", desEntity.getString("number"),
                            new DynamicProperty());
                    break;
                case "datemark":
                    OrderPoolUtils.showSelectEntityFieldForm(this, "datemark", desEntity.getString("number"),
                            new DateProp());
                    break;
                case "statuscondition":
                    // The condition dialog is opened for the focused row, and closedCallBack later
                    // writes its result to the row focused at close time.
                    int condRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                    openConditionForm(condRow);
                    break;
                case "statusrule":
                    showStatusRuleForm();
                    break;
                default:
                    break;
            }
        }
    }

    private void showStatusRuleForm() {
        int focusRow = this.getModel().getEntryCurrentRowIndex("entryentity");

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("mps_statusrule_edit");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        if (!Objects.equals(this.getModel().getValue("statusruleid", focusRow), 0L)) {
            formShowParameter.setPkId(this.getModel().getValue("statusruleid"));
        } else {
            DynamicObject orderStatus = (DynamicObject) this.getModel().getValue("orderstatus", focusRow);
            DynamicObject desEntity = (DynamicObject) this.getModel().getValue("desentity");
            DynamicObject srcEntity = (DynamicObject) this.getModel().getValue("srcentity", focusRow);
            formShowParameter.setCustomParam("ruleNumber", orderStatus.getString("number"));
            formShowParameter.setCustomParam("ruleName", orderStatus.getString("name"));
            formShowParameter.setCustomParam("ruleSrcEntity", srcEntity.getString("id"));
            formShowParameter.setCustomParam("ruleDesEntity", desEntity.getString("id"));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "statusrule");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        DynamicObject desEntity;
        desEntity = (DynamicObject) this.getModel().getValue("desentity");
        // Every branch below writes into this row index, which is read when the popup closes and
        // not when it opened.
        int focusRow = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The instanceof test also rejects a null reply, so closing the picker without choosing
        // leaves the row unchanged.
        if ("statusmark".equals(actionId) && returnData instanceof String) {
            String fieldId = (String) returnData;
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(desEntity.getString("number"));
            // A field id that does not exist on the target entity is ignored without a message.
            // statusmark receives the full caption built by BillFieldEntityHelper for display,
            // while statusfield keeps the raw field id.
            if (mainEntityType.getProperty(fieldId) != null) {
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                this.getModel().setValue("statusmark", fieldCaption, focusRow);
                this.getModel().setValue("statusfield", fieldId, focusRow);
            }
        } else if ("datemark".equals(actionId) && returnData instanceof String) {
            String fieldId = (String) returnData;
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(desEntity.getString("number"));
            // Only a DateTimeProp is accepted. Any other type, including a missing property
            // (getProperty gives null, which fails instanceof), shows the tip and leaves the row
            // as it was.
            if (mainEntityType.getProperty(fieldId) instanceof DateTimeProp) {
                String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
                this.getModel().setValue("datemark", fieldCaption, focusRow);
                this.getModel().setValue("datefield", fieldId, focusRow);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择日期类型字段。",
                        "OrderStatusCfgEditPlugin_4", CUR_PROJECT));
            }
        } else if ("statusrule".equals(actionId) && returnData instanceof Map) {
            // 传回规则id和名称
            Map<Long, String> map = (Map<Long, String>) returnData;
            // Only the first entry is read, so the returned map must hold at least one pair: its
            // key becomes statusruleid and its value becomes the shown statusrule name.
            this.getModel().setValue("statusruleid", map.keySet().iterator().next(), focusRow);
            this.getModel().setValue("statusrule", map.values().iterator().next(), focusRow);
        } else if ("statuscondition".equals(actionId) && returnData instanceof String) {
            String conditionJson = (String) returnData;
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The full JSON goes into the hidden _tag field so that openConditionForm can reload
            // it as the formula. Only the readable expression description from the parsed
            // CRCondition is shown in statuscondition.
            this.getModel().setValue("statusconditiontxt_tag", conditionJson, focusRow);
            this.getModel().setValue("statuscondition", condition.getExprDesc(), focusRow);
        }
    }

    private void openConditionForm(int row) {
        DynamicObject desEntity = (DynamicObject) this.getModel().getValue("desentity");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(desEntity.getString("number"));
        // The field tree offered to the condition designer is built from the target entity's
        // metadata. Attachment and picture fields are excluded, and MulBasedataProp is added to
        // the forbidden reference-field types.
        final BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainEntityType);
        parameter.getForbidClassTypes().add(AttachmentProp.class);
        parameter.getForbidClassTypes().add(PictureProp.class);
        parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
        final TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        // This may be null for a row with no condition yet; it is passed as "formula" so the
        // designer opens with the saved expression.
        String conditionJson = (String) this.getModel().getValue("statusconditiontxt_tag", row);
        //打开条件设置界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", mainEntityType.getName());
        showParameter.getCustomParams().put("treenodes", fldNodes);
        // The "statuscondition" action id routes the designer's JSON reply to the closedCallBack
        // branch that deserializes it into a CRCondition.
        showParameter.setCloseCallBack(new CloseCallBack(this,"statuscondition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);

    }

}
