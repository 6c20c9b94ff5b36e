/*
 * Order pool utilities: the field picker that lets a user choose one field of a business entity,
 * offered as a tree of the entity's header fields and entry fields of the wanted kind.
 */
package kd.mmc.mps.common.util;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OrderPoolUtils {

    /** The host's field tree picker; it returns the key of the chosen field. */
    private static final String FIELD_TREE_FORM = "bos_entityfieldselect";

    /**
     * Opens the field picker of the entity modally. A plain DynamicProperty offers every field; a
     * date or datetime property offers the date and datetime fields; any other property offers the
     * fields of its kind. The chosen field key comes back as a String to the plug-in's
     * closedCallBack under actionId.
     */
    public static void showSelectEntityFieldForm(AbstractFormPlugin plugin, String actionId, String entityNumber,
                                                 DynamicProperty filterProp) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        TreeNode root = new TreeNode(null, entityNumber, type.getDisplayName().getLocaleValue());
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            boolean header = e.getValue() == type;
            TreeNode parent = header ? root
                    : new TreeNode(entityNumber, e.getKey(), e.getValue().getDisplayName().getLocaleValue());
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                if (isOffered(p, filterProp)) {
                    parent.addChild(new TreeNode(parent.getId(), p.getName(), p.getDisplayName().getLocaleValue()));
                }
            }
            if (!header && parent.getChildren() != null) {
                root.addChild(parent);
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FIELD_TREE_FORM);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("entitynumber", entityNumber);
        param.setCustomParam("treenodes", SerializationUtils.toJsonString(root));
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(param);
    }

    private static boolean isOffered(IDataEntityProperty p, DynamicProperty filterProp) {
        if (!(p instanceof DynamicProperty) || p instanceof DynamicCollectionProperty || p instanceof PKFieldProp
                || "seq".equals(p.getName())) {
            return false;
        }
        return filterProp instanceof DateTimeProp ? p instanceof DateTimeProp : filterProp.getClass().isInstance(p);
    }
}
