/*
 * Drives an edit form whose entry rows each pair a feature definition with one of that feature's
 * values, and switches the header between material and series fields by type. Clicking a row's
 * value field loads the feature's tree entries and opens a modal selector. The selector's choice
 * is written back to the row only when no other row already holds the same feature id and value
 * id. Changing a row's feature clears its value fields. The feature picker hides features already
 * used on any row.
 */
package kd.mmc.mps.formplugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 集约段维度定义编辑插件
 **/
public class IntensiveGroupEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // This listener is what routes clicks on the value field to click(); without it the
        // selector can never open.
        TextEdit entryvalue = getView().getControl("entryvalue");
        if (entryvalue != null) {
            entryvalue.addClickListener(this);
        }
        // Registering here lets beforeF7Select narrow the feature list before it opens.
        BasedataEdit featureid = (BasedataEdit) this.getView().getControl("featureid");
        featureid.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so an existing record opens with visibility and mandatory flags
        // matching its stored type, not only after type changes.
        setMustInputAndVisible();
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control) e.getSource();
        String Fieldkey = control.getKey();
        // Only the value field opens the selector; other clickable controls fall through.
        if ("entryvalue".equals(Fieldkey)) {
            setShowAux();
        }

    }

    /**
     * 设置选辅助属性页面
     */
    private void setShowAux() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Nothing happens when no row is selected, and when several are selected only the first is
        // used.
        if (selectRows.length > 0) {
            int row = selectRows[0];
            // Values belong to a feature, so a row must have its feature before a value can be
            // picked for it.
            if (this.getModel().getValue("featureid", row) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先录入特征值定义。", "IntensiveGroupEditPlugin_0", "mmc-mps-formplugin", new Object[0]));
                return;
            }
            //构造特征列表项
            DynamicObject featureid = (DynamicObject) this.getModel().getValue("featureid", row);
            // Loads, by the feature's primary key, only the tree-entry fields the selector and the
            // write-back need.
            DynamicObject featureDefinition = BusinessDataServiceHelper.loadSingle(featureid.getPkValue(), "pdm_featuredefinition", "treeentryentity.id,treeentryentity.featurevalueid,treeentryentity.entryvalue,treeentryentity.entryvaluename");
            List<Map<String, Object>> list = new ArrayList<>();
            // Each tree entry becomes a map of code, name and entry primary key; the key under
            // entryid becomes the row's entryvalueid and is what the duplicate check compares.
            featureDefinition.getDynamicObjectCollection("treeentryentity").forEach(entry -> {
                Map<String, Object> map = new HashMap<>();
                map.put("entryvalue", entry.get("entryvalue"));
                map.put("entryvaluename", entry.get("entryvaluename"));
                map.put("entryid", entry.getPkValue());
                list.add(map);
            });
            Map<String, Object> params = new HashMap<>();
            params.put("list", list);
            // The formId entry names the selector form to open, and the list entry carries the
            // prepared items to it.
            params.put("formId", "mpdm_featurevalselector");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id itemselector is how closedCallBack tells this selector's return apart
            // from other dialogs.
            showParameter.setCloseCallBack(new CloseCallBack(this, "itemselector"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Map<String, Object> callBackDataMap = (Map<String, Object>) evt.getReturnData();
        // Closing the selector without a choice leaves the row untouched.
        if (callBackDataMap == null || "".equals(callBackDataMap.get("datas"))) {
            return;
        }
        if (StringUtils.equals(actionId, "itemselector")) {
            List<Map<String, Object>> items = (List<Map<String, Object>>) callBackDataMap.get("datas");
            // Only the first returned item is used, even if several come back.
            Map<String, Object> map = items.get(0);
            EntryGrid entryGrid = this.getControl("entryentity");
            // The target row is read again from the grid's selection when the dialog closes; an
            // empty selection here would make selectRows[0] throw.
            int[] selectRows = entryGrid.getSelectRows();
            int row = selectRows[0];
            // On a duplicate nothing is written, because judgeIsSame has already shown the tip
            // naming the clashing row.
            if (!judgeIsSame(map, row)) {
                this.getModel().setValue("entryvalue", map.get("entryvalue"), row);
                this.getModel().setValue("entryvaluename", map.get("entryvaluename"), row);
                this.getModel().setValue("entryvalueid", map.get("entryid"), row);
            }
        }

    }

    /**
     * Builds the candidate key from the edited row's feature and the chosen entry id, then
     * compares it with every other row's stored feature and entryvalueid, stopping at the first
     * match. For example, row index 1 with feature 100 picking entry 7 gives "100,7"; if the row
     * with seq 3 holds feature 100 and entryvalueid 7, the tip names row 3 and true is returned.
     */
    private Boolean judgeIsSame(Map<String, Object> map, int row) {
        DynamicObject entryentity_row = this.getModel().getEntryRowEntity("entryentity", row);
        String mapKey = getMapKey(entryentity_row, map);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            int seq = dynamicObject.getInt("seq");
            // seq is 1-based while row is 0-based, so seq - 1 == row skips the row being edited.
            if (row == seq - 1) {
                continue;
            }
            // Passing null makes getMapKey use the row's saved entryvalueid instead of a
            // candidate.
            String mapKey_otherrow = getMapKey(dynamicObject, null);
            if (mapKey.equals(mapKey_otherrow)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("当前行与第%s行特征定义编码加特征值编码相同，请重新选择。", "IntensiveGroupEditPlugin_1", "mmc-mps-formplugin", new Object[0]), seq));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "featureId,value", taking the value from the map's entryid when a map is given, else
     * from the row's entryvalueid; a row with no feature gives an empty key. String concatenation
     * turns a missing value into text, so feature 100 with no value id gives "100,null".
     */
    private String getMapKey(DynamicObject entryentity, Map<String, Object> map) {
        DynamicObject feature = entryentity.getDynamicObject("featureid");
        String mapKey = "";
        if (entryentity == null || feature == null) {
            return mapKey;
        }
        String featureid = feature.getString("id");
        Object entryvalue = null;
        if (map != null) {
            entryvalue = map.get("entryid");
        } else {
            entryvalue = entryentity.get("entryvalueid");
        }
        mapKey = featureid + "," + entryvalue;
        return mapKey;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; for the header field type the row index is not used.
        int rowIndex = changeSet[0].getRowIndex();
        if ("entryvalue".equals(propertyName)) {
            // Blanking the value code also clears name and id, so a stale id cannot take part in
            // the duplicate check.
            if (StringUtils.isBlank(changeSet[0].getNewValue())) {
                getModel().setValue("entryvaluename", "", rowIndex);
                getModel().setValue("entryvalueid", "", rowIndex);
            }
        } else if ("featureid".equals(propertyName)) {
            // A new feature makes the previously chosen value meaningless, so all three value
            // fields are cleared.
            getModel().setValue("entryvalue", "", rowIndex);
            getModel().setValue("entryvaluename", "", rowIndex);
            getModel().setValue("entryvalueid", "", rowIndex);
        } else if ("type".equals(propertyName)) {
            setMustInputAndVisible();
        }
    }

    /**
     * 设置控件必录和可见性
     */
    private void setMustInputAndVisible() {
        // Type "1" shows and requires series; any other value, null included, shows and requires
        // material instead.
        String type = (String) this.getModel().getValue("type");
        if ("1".equals(type)) {
            getView().setVisible(false, "material", "materialname");
            getView().setVisible(true, "series");
            BasedataEdit material = getControl("material");
            material.setMustInput(false);
            BasedataEdit series = getControl("series");
            series.setMustInput(true);
        } else {
            getView().setVisible(true, "material", "materialname");
            getView().setVisible(false, "series");
            BasedataEdit material = getControl("material");
            material.setMustInput(true);
            BasedataEdit series = getControl("series");
            series.setMustInput(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Collects the feature of every row, including the one being edited, and adds an id not-in
        // filter, so a feature already used anywhere on the grid is not offered again.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "featureid")) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> ids = new ArrayList<>(8);
            for (DynamicObject dynamicObject : entryentity) {
                DynamicObject featureid = dynamicObject.getDynamicObject("featureid");
                if (featureid != null) {
                    ids.add(featureid.getLong("id"));
                }
            }
            QFilter qFilter = new QFilter("id", "not in", ids);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }
}
