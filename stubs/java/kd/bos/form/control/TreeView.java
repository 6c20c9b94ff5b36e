// Stand-in for the host platform: a tree control; treeNodeClick raises the node click as the client would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public void addNodes(List<TreeNode> add) {
        nodes.addAll(add);
        StringBuilder sb = new StringBuilder();
        for (TreeNode n : add) {
            sb.append(sb.length() > 0 ? ", " : "").append(n.getText()).append("(#").append(n.getId()).append(')');
        }
        client("nodes", sb.toString());
    }

    public void focusNode(TreeNode node) {
        focus = node;
        client("focus", node == null ? null : node.getId());
    }

    /**
     * Empty in this stub, so nothing is printed; the platform tree brings the node into view.
     */
    public void showNode(String nodeId) {
    }

    /** A click on a node: the node gets the focus, then the listeners hear of the click. */
    public void treeNodeClick(String parentId, String nodeId) {
        focus = nodes.stream().filter(n -> nodeId.equals(n.getId())).findFirst().orElse(new TreeNode(parentId, nodeId, null));
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public TreeState getTreeState() {
        return new TreeState(focus == null ? null : focus.getId());
    }

    /** Which node has the focus. */
    public static class TreeState {
        private final String focusNodeId;

        public TreeState(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
