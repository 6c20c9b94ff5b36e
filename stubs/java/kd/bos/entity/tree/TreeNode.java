// Stand-in for the host platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** This node and its descendants, up to the given depth, whose text contains the search text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String search, int depth) {
        if (text != null && text.contains(search)) {
            found.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(found, search, depth - 1);
            }
        }
        return found;
    }
}
