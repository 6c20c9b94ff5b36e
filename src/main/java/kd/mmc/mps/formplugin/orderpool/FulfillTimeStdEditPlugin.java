/*
 * Lets a user pick a date field of the chosen business object for four node cells in two entry
 * grids: the clicked cell shows the field's full caption and a paired mark field stores the field
 * id. Clicks on startnode, endnode, actualnode or onetimebase open a field-selection form, but
 * only when a bizobject is set and the matching entry has a current row. closedCallBack then
 * routes the returned field id by action id to handleFieldSelect. handleFieldSelect checks that
 * the field exists and is a date or datetime property before writing both values into the entry's
 * current row.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * 履行时间标准编辑页面插件
 */
public class FulfillTimeStdEditPlugin extends AbstractFormPlugin {
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class to look up
     * the localized tip texts.
     */
    private static final String CUR_PROJECT = "mmc-mps-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each node field needs its own click listener; without one, click never fires for that
        // key and no selection form opens.
        this.addClickListeners(new String[]{"startnode"});
        this.addClickListeners(new String[]{"endnode"});
        this.addClickListeners(new String[]{"actualnode"});
        this.addClickListeners(new String[]{"onetimebase"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only control sources carry a key that can be mapped to an entry, so any other click
        // source is ignored.
        if (!(evt.getSource() instanceof Control)) {
            return;
        }
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();

        // Maps the clicked key to its entry grid; keys outside the four node fields yield null and
        // are ignored.
        String entryEntityKey = getEntryEntityKey(controlKey);
        if (entryEntityKey == null) {
            return;
        }
        // A current row is required because the chosen field is later written into a row of this
        // entry; with -1 nothing opens.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        if (rowIndex < 0) {
            return;
        }
        String bizEntityNumber = getBizEntityNumber();
        // Field choices come from the selected business object, so a null or empty number stops
        // here with a tip asking for one.
        if (bizEntityNumber == null || bizEntityNumber.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象。",
                            "FulfillTimeStdEditPlugin_1", CUR_PROJECT));
            return;
        }
        // The clicked key is passed along; closedCallBack dispatches on action ids equal to these
        // same keys.
        OrderPoolUtils.showSelectEntityFieldForm(this, controlKey, bizEntityNumber, new DateProp());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Any non-String result, including null, ends the callback without changing the model.
        if (!(returnData instanceof String)) {
            return;
        }
        String fieldId = (String) returnData;
        // Each action id is also the display field key; startnode and endnode live in
        // mps_fulfilltimeset, actualnode and onetimebase in mps_ontimeset, each paired with a
        // …field column that holds the raw id.
        if ("startnode".equals(actionId)) {
            handleFieldSelect(actionId, fieldId, "mps_fulfilltimeset", "startnodefield");
        } else if ("endnode".equals(actionId)) {
            handleFieldSelect(actionId, fieldId, "mps_fulfilltimeset", "endnodefield");
        } else if ("actualnode".equals(actionId)) {
            handleFieldSelect(actionId, fieldId, "mps_ontimeset", "actualnodefield");
        } else if ("onetimebase".equals(actionId)) {
            handleFieldSelect(actionId, fieldId, "mps_ontimeset", "onetimebasefield");
        }
    }

    /**
     * 处理日期字段选择：前端显示名称，后端存储 number（标记值）
     */
    private void handleFieldSelect(String displayFieldKey, String fieldId,
                                    String entryEntityKey, String markFieldKey) {
        String bizEntityNumber = getBizEntityNumber();
        if (bizEntityNumber == null || bizEntityNumber.isEmpty()) {
            return;
        }
        // Metadata is resolved from the bizobject as it is when the form closes, not when it was
        // opened.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(bizEntityNumber);
        if (mainEntityType == null || mainEntityType.getProperty(fieldId) == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("未找到选中字段的元数据。",
                            "FulfillTimeStdEditPlugin_2", CUR_PROJECT));
            return;
        }
        // DateTimeProp is accepted as well as DateProp; any other property type, such as a text
        // field, gets a tip and nothing is written.
        if (!(mainEntityType.getProperty(fieldId) instanceof DateTimeProp)
                && !(mainEntityType.getProperty(fieldId) instanceof DateProp)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择时间或日期类型字段。",
                            "FulfillTimeStdEditPlugin_3", CUR_PROJECT));
            return;
        }

        String fieldCaption = BillFieldEntityHelper.buildPropFullCaption(mainEntityType, fieldId);
        // The row is read again at close time, so the values land on whichever row of that entry
        // is current now; with none, nothing is written.
        int focusRow = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
        if (focusRow < 0) {
            return;
        }
        // Caption and id are written to the same row, so the visible cell and its mark field
        // always stay paired.
        this.getModel().setValue(displayFieldKey, fieldCaption, focusRow);
        this.getModel().setValue(markFieldKey, fieldId, focusRow);
    }

    private String getEntryEntityKey(String fieldKey) {
        if ("startnode".equals(fieldKey) || "endnode".equals(fieldKey)) {
            return "mps_fulfilltimeset";
        } else if ("actualnode".equals(fieldKey) || "onetimebase".equals(fieldKey)) {
            return "mps_ontimeset";
        }
        return null;
    }

    private String getBizEntityNumber() {
        Object bizObj = this.getModel().getValue("bizobject");
        // Returns null when bizobject is unset or not a DynamicObject; callers treat null and an
        // empty number alike.
        if (bizObj instanceof DynamicObject) {
            return ((DynamicObject) bizObj).getString("number");
        }
        return null;
    }
}
