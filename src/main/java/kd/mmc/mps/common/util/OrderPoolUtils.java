/*
 * Order pool helpers shared by the order pool forms: the field picker that lets a user choose one
 * field of an entity, limited to fields of a given property kind.
 */
package kd.mmc.mps.common.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OrderPoolUtils {

    /** 字段选择界面：按字段树选择实体的一个字段，返回字段标识。 */
    public static final String FIELD_PICKER_FORM = "bos_entityfieldselect";

    /**
     * 打开实体字段选择界面。只列出与 propType 同类的表头字段（日期类字段包括日期和日期时间），
     * 关闭时以 actionId 回调 plugin，返回所选字段标识。
     */
    public static void showSelectEntityFieldForm(AbstractFormPlugin plugin, String actionId, String entityNumber,
            DynamicProperty propType) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        Class<?> kind = propType instanceof DateTimeProp ? DateTimeProp.class : propType.getClass();
        TreeNode root = new TreeNode(null, entityType.getName(), entityType.getDisplayName().getLocaleValue());
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (kind.isInstance(prop) && !(prop instanceof DynamicCollectionProperty) && !"id".equals(prop.getName())) {
                root.addChild(new TreeNode(root.getId(), prop.getName(), prop.getDisplayName().getLocaleValue()));
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_PICKER_FORM);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", SerializationUtils.toJsonString(root));
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }
}
