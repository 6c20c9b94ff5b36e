/*
 * Builds the product-line tree for manual scheduling and shows the schedule calendar form
 * (mps_manual_schedule_cal) for the chosen line in the flexdetail container. In "line" mode,
 * afterCreateNewData fills the tree from the work centers of the parent view's organisation and
 * caches the nodes as JSON under nodeList. search reads that cache and steps through matches on
 * repeated Enter presses. Before switching lines, a node click runs savetempdata, which
 * afterDoOperation forwards to the calendar page whose id showInContainerForm stored under
 * childpageid. That cache entry is the only link to the child, so every forwarded operation
 * reaches the most recently shown calendar.
 */
package kd.mmc.mps.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * 手工排程产线树，选中产线后在容器中显示排程日历
 */
public class ManualScheduleLineFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String OP_SAVETEMPDATA = "savetempdata";
    private static final String OP_DOREFRESH = "dorefresh";
    private static final String TREEVIEWAP = "treeviewap";
    private static final String SEARCHAP = "searchap";
    /**
     * Page-cache key for the JSON list of nodes matching the current search text.
     */
    private static final String searchNodesCacheKey = "searchNodes";
    /**
     * Page-cache key for the position of the next match to select; it wraps back to 0 after the
     * last match.
     */
    private static final String searchIndexCacheKey = "searchIndex";
    /**
     * Page-cache key for the previous search text, used to tell a new search from a repeated Enter
     * on the same text.
     */
    private static final String oldSearchTextCacheKey = "oldSearchText";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = (TreeView) this.getControl(TREEVIEWAP);
        // Controls are null-checked so a form layout without the tree or search box still opens.
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        Search search = (Search) this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        String nodeListStr = this.getPageCache().get("nodeList");
        // Searches the cached node list rather than the tree control, so nothing is found until
        // afterCreateNewData has stored nodeList.
        List<TreeNode> treeNodeList = getTreeNodesFromStr(nodeListStr);
        if (StringUtils.isBlank(searchText) || CollectionUtils.isEmpty(treeNodeList)) {
            return;
        }
        List<TreeNode> treeNodes = new ArrayList<TreeNode>(10);
        IPageCache pageCache = this.getPageCache();
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        // New text recomputes the matches and resets the index to 0; the same text reuses the
        // cached matches so each Enter moves to the next one.
        if (StringUtils.isBlank(oldSearchText) || !StringUtils.equals(oldSearchText, searchText)) {
            setMatchTreeNode(searchText, treeNodeList, treeNodes);
            cacheFirstSerchResult(treeNodes);
        } else {
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            treeNodes = getTreeNodesFromStr(searchNodesCache);
        }
        if (CollectionUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(this.getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
            // Example with two matches: the first Enter selects match 0 and stores 1, the second
            // selects match 1 and stores 2, and the third finds 2 not below the size of 2, shows
            // the completed tip and resets to 0.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(this.getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    private List<TreeNode> getTreeNodesFromStr(String nodeListStr) {
        // A blank cache string gives an empty list rather than being passed to the JSON parser.
        return StringUtils.isBlank(nodeListStr) ? new ArrayList<TreeNode>(1) : SerializationUtils.fromJsonStringToList(nodeListStr, TreeNode.class);
    }

    private void cacheFirstSerchResult(List<TreeNode> treeNodes) {
        this.getPageCache().put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        this.getPageCache().put(searchIndexCacheKey, String.valueOf(0));
    }

    private void setMatchTreeNode(String searchText, List<TreeNode> treeNodeList, List<TreeNode> treeNodes) {
        for (TreeNode rootNode : treeNodeList) {
            // Each root node is searched separately and all matches are appended in tree order,
            // which fixes the order in which repeated searches step through them.
            List<TreeNode> seachTreeNodes = rootNode.getTreeNodeListByText(new LinkedList<TreeNode>(), searchText, 1);
            if (CollectionUtils.isNotEmpty(seachTreeNodes)) treeNodes.addAll(seachTreeNodes);
        }
    }

    private String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索，没有找到搜索项。", "ManualScheduleLineFormPlugin_0", "mmc-mps-formplugin",
                new Object[0]);
    }

    private String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "ManualScheduleLineFormPlugin_1", "mmc-mps-formplugin",
                new Object[0]);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 切换产线前先保存当前的临时数据
        this.getView().invokeOperation(OP_SAVETEMPDATA);

        TreeView tree = (TreeView) this.getControl(TREEVIEWAP);

        String openType = getOpenType();
        if (StringUtils.equals(openType, "line")) {
            String focusNodeId = tree.getTreeState().getFocusNodeId();
            // Clicking the line already shown does nothing; afterCreateNewData doesn't store
            // productLineIdStr, so the first click on the initially shown line still reopens the
            // calendar.
            if (StringUtils.equals(focusNodeId, this.getPageCache().get("productLineIdStr"))){
                return;
            }

            long paramId = this.getParamId();
            showInContainerForm(openType, focusNodeId, Long.toString(paramId), null);
            this.getPageCache().put("productLineIdStr", focusNodeId);
        }
    }

    private long getParamId() {
        // The param id is read from the parent view on every call, not cached on this page.
        return SchedulePlanHelper.getWordSpaceParamId(this.getView().getParentView());
    }

    private String getOpenType() {
        return (String)this.getView().getFormShowParameter().getCustomParam("openType");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String openType = getOpenType();
        TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
        long paramId = getParamId();
        if  (StringUtils.equals(openType, "line")) {
            String orgId = ManualScheduleHelper.getOrgId(this.getView().getParentView()); // 当前工作中心组织
            // orgId is a string from the helper and must parse as a long, or Long.parseLong
            // throws.
            List<DynamicObject> workCenterDynList = SchedulePlanHelper.getAllWorkCenterByOrgId(Long.parseLong(orgId));
            // With no work centers the tree stays empty and no calendar is shown, so childpageid
            // is never set and forwarded operations return early.
            if (CollectionUtils.isEmpty(workCenterDynList)) {
                return;
            }
            List<TreeNode> treeNodeList = getTreeNodeByProductLine(workCenterDynList);

            treeView.addNodes(treeNodeList);
            this.getPageCache().put("nodeList", SerializationUtils.toJsonString(treeNodeList));

            // The first work center is shown and focused by default; tree node ids are the work
            // center ids as strings, which is why the focused node id can be passed straight on as
            // productLineIdStr.
            showInContainerForm(openType, workCenterDynList.get(0).getString("id"), Long.toString(paramId), null);
            treeView.focusNode(treeNodeList.get(0));
        }
    }

    private List<TreeNode> getTreeNodeByProductLine(List<DynamicObject> workCenterDynList) {
        List<TreeNode> treeNodeList = new ArrayList<>(workCenterDynList.size());
        for (DynamicObject workCenterDyn : workCenterDynList) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(workCenterDyn.getString("id"));
            treeNode.setText(workCenterDyn.getString("name"));
            treeNodeList.add(treeNode);
        }
        return treeNodeList;
    }

    private void showInContainerForm(String openType, String productLineIdStr, String paramIdStr, Date scheduleDate) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("mps_manual_schedule_cal");
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexdetail");
        formShowParameter.setCustomParam("productLineIdStr", productLineIdStr);
        formShowParameter.setCustomParam("paramIdStr", paramIdStr);
        // Both callers pass a null scheduleDate.
        formShowParameter.setCustomParam("scheduleDate", scheduleDate);
        this.getView().showForm(formShowParameter);
        // Overwritten on every call, so only the latest calendar page receives forwarded
        // operations.
        this.getPageCache().put("childpageid", formShowParameter.getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        // Only savetempdata and dorefresh are forwarded to the calendar page; other operations are
        // handled here alone.
        if (StringUtils.equals(OP_SAVETEMPDATA, operateKey)) {
            invokeChildOperation(operateKey);
        } else if (StringUtils.equals(OP_DOREFRESH, operateKey)) {
            invokeChildOperation(operateKey);
        }
    }

    private void invokeChildOperation(String operateKey) {
        String childPageId = this.getPageCache().get("childpageid");
        if (StringUtils.isBlank(childPageId)) {
            return;
        }
        IFormView childView = this.getView().getView(childPageId);

        OperateOption operateOption = OperateOption.create();

        childView.invokeOperation(operateKey, operateOption);
        // sendFormAction pushes the child's changes to the client after the operation runs.
        this.getView().sendFormAction(childView);
    }

}
