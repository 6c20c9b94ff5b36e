// Stand-in for the host platform: the field tree of an entity (header fields, then one node per
// entry with its fields), leaving out the forbidden field types.
package kd.bos.designer.botp;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter p) {
        MainEntityType t = p.getEntityType();
        TreeNode root = new TreeNode(null, t.getName(), t.getDisplayName().getLocaleValue());
        for (Map.Entry<String, EntityType> e : t.getAllEntities().entrySet()) {
            TreeNode parent = root;
            if (e.getValue() != t) {
                parent = new TreeNode(root.getId(), e.getKey(), e.getKey());
                root.addChild(parent);
            }
            for (IDataEntityProperty prop : e.getValue().getProperties()) {
                if (prop instanceof DynamicCollectionProperty && !p.getForbidRefPropFieldTypes().contains(prop.getClass())
                        || p.getForbidClassTypes().contains(prop.getClass()) || p.getForbidRefPropFieldTypes().contains(prop.getClass())) {
                    continue;
                }
                parent.addChild(new TreeNode(parent.getId(), prop.getName(), prop.getDisplayName().getLocaleValue()));
            }
        }
        return root;
    }
}
