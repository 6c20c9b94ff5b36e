/*
 * Edits a custom scene configuration whose entry "datacardentry" pairs a source entity
 * ("datacardsrc") with a filter condition. The hidden "datacardfilter_tag" holds the condition
 * JSON, and "datacardfilterdesc" holds readable text rebuilt from that JSON. Clicking the
 * description opens the condition designer on the current JSON; its reply sets both fields.
 * Changing the source clears both fields, and blanking the description clears the JSON, so the two
 * never disagree.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.mmc.mps.common.helper.ConditionHelper;
import kd.mmc.mps.common.helper.SceneCommonHelper;

/**
 * 自定义场景配置
 */
public class SceneCustomCfgEditPlugin extends AbstractBasePlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The descriptions are not stored; they are rebuilt from each row's JSON before binding so
        // the grid can show them.
        fillDescField();
        // 填充完描述字段，取消dataChanged属性
        getModel().setDataChanged(false);
    }

    /**
     * 注册控件点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("datacardfilterdesc");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control without a check; only "datacardfilterdesc" is registered
        // for clicks.
        String key = ((Control) evt.getSource()).getKey();
        if ("datacardfilterdesc".equals(key)) {
            setCondition();
        }
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // A blank reply, such as a designer closed without a result, returns early and keeps the
        // existing condition.
        String returnData = (String) e.getReturnData();
        String actionId = e.getActionId();
        if (StringUtils.isBlank(returnData)) {
            return;
        }
        if ("datacardfilterdesc".equals(actionId)) {
            setConditionValue(actionId, "datacardfilter_tag", returnData);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is used; its row index tells the handlers which
        // entry row to clear.
        ChangeData changeData = changeSet[0];
        switch (fieldKey) {
            case "datacardfilterdesc": {
                dataCardFilterDescChange(changeData);
            }
            break;
            case "datacardsrc":
                dataCardSrcChange(changeData);
                break;
            default:
                break;

        }
    }

    /**
     * 填充条件描述字段
     */
    private void fillDescField() {
        Map<String, MainEntityType> entityTypeMap = new HashMap<>();
        DynamicObjectCollection rows = getModel().getEntryEntity("datacardentry");
        for (DynamicObject row : rows) {
            String entityNumber = row.getString("datacardsrc.number");
            if (StringUtils.isBlank(entityNumber)) {
                continue;
            }
            // Metadata is cached per entity number for this one pass. For example, five rows that
            // use two distinct sources cause two lookups. Rows with no source are skipped and keep
            // whatever description they had.
            MainEntityType entityType = entityTypeMap.computeIfAbsent(entityNumber, k -> EntityMetadataCache.getDataEntityType(entityNumber));
            row.set("datacardfilterdesc", ConditionHelper.parseConditionDesc(entityType, row.getString("datacardfilter_tag")));
        }
    }



    private void setCondition() {
        // With no row index this reads the entry's current row, the same row that
        // showSetConditionForm and setConditionValue use.
        DynamicObject dataCardSrc = (DynamicObject) getModel().getValue("datacardsrc");
        if (dataCardSrc == null) {
            // The tip names the required field by its display name taken from the form's metadata.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先录入“%s”。", "SceneCustomCfgEditPlugin_0", "mmc-mps-formplugin"), SceneCommonHelper.getFieldDisplayName(this.getModel().getDataEntityType(), "datacardsrc")));
            return;
        }
        String entityNumber = dataCardSrc.getString("number");
        showSetConditionForm(entityNumber, "datacardfilterdesc", "datacardfilter_tag");
    }

    private void showSetConditionForm(String entityNumber, String descFieldKey, String tagFieldKey) {
        String conditionJson = (String) this.getModel().getValue(tagFieldKey);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);//显示原有的条件
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the description field key, and closedCallBack matches on exactly this
        // key.
        showParameter.setCloseCallBack(new CloseCallBack(this, descFieldKey));
        this.getView().showForm(showParameter);
    }

    private void setConditionValue(String descKey, String tagKey, String conditionJson) {
        // The source is read again at close time and must still be set. The description is written
        // before the JSON: setting it fires propertyChanged, and a blank description clears the
        // tag, so writing the tag last keeps the new JSON.
        String entityNumber = ((DynamicObject) getModel().getValue("datacardsrc")).getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String desc = ConditionHelper.parseConditionDesc(entityType, conditionJson);
        this.getModel().setValue(descKey, desc);
        this.getModel().setValue(tagKey, conditionJson);
    }

    private void dataCardFilterDescChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // A user who empties the description also drops the stored JSON for that row.
        if (StringUtils.isBlank(newValue)) {
            this.getModel().setValue("datacardfilter_tag", null, rowIndex);
        }
    }

    private void dataCardSrcChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        // A new source entity makes the old condition's fields meaningless, so both the
        // description and the JSON of that row are cleared.
        this.getModel().setValue("datacardfilterdesc", null, rowIndex);
        this.getModel().setValue("datacardfilter_tag", null, rowIndex);

    }


}
