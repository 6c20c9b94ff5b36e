/*
 * Handles the setdefault list operation for mps_prodschedulplandef. It checks the selected plan
 * the same way as the plan-scheme list does. Unlike that list, it looks for existing defaults in
 * the creating organisation regardless of status, and gathers every enabled default into one
 * confirmation. Disabled defaults are demoted directly inside the loop. Enabled ones are recorded:
 * their ids go into the page cache as a JSON list, their numbers are joined for the message, and
 * the operation is cancelled. On Yes, confirmCallBack demotes all recorded plans in one batch save
 * and then promotes the selected plan. With none recorded, the selected plan is promoted at once.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产主计划方案列表
 *
 */
public class ProdSchPlanDefListPlugin extends AbstractListPlugin {
    /**
     * Operation key tested in beforeDoOperation. The other constants are field keys used in the
     * load field lists and filters.
     */
    private static final String SET_DEFAULT = "setdefault";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String CREATEORG = "createorg";

    private static final String ISDEFAULTSCHE = "isdefaultsche";

    private static final String ENABLE = "enable";

    private static final String STATUS = "status";

    /**
     * Only the setdefault key is handled; setCancel stops the operation from running after a tip
     * or a confirmation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        String key = op.getOperateKey();
        //设置默认方案
        if (SET_DEFAULT.equals(key)) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // Selecting more than one row cancels with a tip.
            if(selectedRows.size() >1) {
                listView.showTipNotification(ResManager.loadKDString("仅允许选择1条数据执行“设置默认方案”操作。", "ProPlansSchDefListPlugin_0", "mmc-mps-formplugin"));
                e.setCancel(true);
                return;
            }
            //当前选中行
            ListSelectedRow row = selectedRows.get(0);
            Long proPlanID = (Long) row.getPrimaryKeyValue();
            DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(proPlanID, "mps_prodschedulplandef", "idmasterid,number, " +
                    "name," + CREATEORG + "," + STATUS + "," + ENABLE + "," + ISDEFAULTSCHE);
            //最新方案所属组织Id
            Long useOrgId = proPlanNewDo.getDynamicObject(CREATEORG).getLong("id");
            String status = proPlanNewDo.getString(STATUS);
            String enable = proPlanNewDo.getString(ENABLE);
            String isdefaultsche = proPlanNewDo.getString(ISDEFAULTSCHE);
            // The selected plan must have status "C", must not have enable "0", and must not
            // already read "true" as default.
            if(!"C".equals(status) || "0".equals(enable) ||"true".equals(isdefaultsche)) {
                //请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。
                listView.showTipNotification(ResManager.loadKDString("请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。", "ProPlansSchDefListPlugin_1", "mmc-mps-formplugin"));
                e.setCancel(true);
                return;
            }
            // No status condition here, so a default plan of any status in the organisation counts
            // as current.
            QFilter filter = new QFilter(CREATEORG, "in", useOrgId);
            filter.and(new QFilter(ISDEFAULTSCHE, "=", "1"));
            Map<Object, DynamicObject> proplanschdefs = BusinessDataServiceHelper.loadFromCache("mps_prodschedulplandef", "masterid,number, " +
                    "name," + CREATEORG +"," + STATUS + "," + ENABLE + "," + ISDEFAULTSCHE, new QFilter[] {filter});
            // No current default: the selected plan is promoted, saved and the list refreshed
            // without cancelling the operation.
            if (proplanschdefs.size() <= 0) {
                proPlanNewDo.set(ISDEFAULTSCHE, "1");
                SaveServiceHelper.update(proPlanNewDo);
                this.getView().invokeOperation("refresh");
                return;
            }
            //唯一的一条设置默认方案即可使用的数据
            DynamicObject proplanschdef = new DynamicObject();
            // Collects the pks and numbers of all enabled current defaults so that one
            // confirmation covers them all.
            List<Object> oldProPlanIds = new ArrayList<>(proplanschdefs.size());
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Object, DynamicObject> entry : proplanschdefs.entrySet()) {
                proplanschdef = entry.getValue();
                String  enableOld = proplanschdef.getString(ENABLE);
                String  numberOld = proplanschdef.getString(NUMBER);

                // Enabled defaults are left unchanged here; their id and number are recorded for
                // the confirmation after the loop.
                if ("1".equals(enableOld)) {
                    oldProPlanIds.add(proplanschdef.getPkValue());
                    sb.append(numberOld).append("；");
                    continue;
                }
                //原默认方案设置为非默认方案
                proplanschdef.set(ISDEFAULTSCHE, "0");
                SaveServiceHelper.update(proplanschdef);
                this.getView().invokeOperation("refresh");
            }
            // Runs only if at least one enabled default was recorded; otherwise the selected plan
            // is promoted and the operation continues normally.
            if(oldProPlanIds.size() > 0){
                // The pk list is stored as JSON so confirmCallBack can rebuild it with
                // JsonUtils.jsonToList.
                getPageCache().put("OldProPlan", SerializationUtils.toJsonString(oldProPlanIds));
                getPageCache().put("NewProPlan", String.valueOf(proPlanID));
                // Drops the trailing separator: numbers A01 and A02 build "A01；A02；", which
                // becomes "A01；A02".
                String nums = sb.substring(0, sb.length() - 1);
                //当前组织已经设置默认方案（编码：XXX），是否需要设置新的默认方案？
                String msg = String.format(ResManager.loadKDString("当前组织已经设置默认方案（编码：%s），是否需要设置新的默认方案？", "ProPlansSchDefListPlugin_2", "mmc-mps-formplugin"),nums);
                ConfirmCallBackListener ccbl = new ConfirmCallBackListener("setDefaultPlan", this);
                listView.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,ccbl);
                // Cancelling holds back the operation; the demotion and promotion happen only in
                // confirmCallBack after Yes.
                e.setCancel(true);
            } else {
                //选中的方案设置为默认方案
                proPlanNewDo.set(ISDEFAULTSCHE, "1");
                SaveServiceHelper.update(proPlanNewDo);
                this.getView().invokeOperation("refresh");
            }

        }
    }

    /**
     * Acts only for "setDefaultPlan" with a Yes answer. The page cache must still hold the keys
     * written by beforeDoOperation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String confinmKey = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (confinmKey) {
            //点击确认对话框的处理逻辑
            case "setDefaultPlan":
                if (MessageBoxResult.Yes.equals(result)) {
                    //设置默认即可使用的方案处理
                    String oldPlanIds = getPageCache().get("OldProPlan");
                    List<Long> ids = JsonUtils.jsonToList(oldPlanIds);
                    //原默认方案设置为非默认方案
                    DynamicObject[] proPlanOldDos = BusinessDataServiceHelper.load("mps_prodschedulplandef", "idmasterid,number, " +
                            "name," + CREATEORG + "," + ENABLE + "," + ISDEFAULTSCHE,  new QFilter[] {new QFilter("id", "in", ids)});
                    if(proPlanOldDos != null && proPlanOldDos.length > 0) {
                        for (DynamicObject proPlanOldDo : proPlanOldDos) {
                            proPlanOldDo.set(ISDEFAULTSCHE, "0");
                        }
                        SaveServiceHelper.update(proPlanOldDos);
                    }

                    // The selected plan is promoted only after the old defaults are demoted; it is
                    // skipped if it no longer loads.
                    Long newProPlan = Long.valueOf(getPageCache().get("NewProPlan"));
                    //当前选中行
                    DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(newProPlan, "mps_prodschedulplandef",
                            "idmasterid,number, name," + CREATEORG + "," + ENABLE + "," + ISDEFAULTSCHE);
                    if(proPlanNewDo != null) {
                        proPlanNewDo.set(ISDEFAULTSCHE, "1");
                        SaveServiceHelper.update(proPlanNewDo);
                    }

                    // Refreshes the list so the new default flags are shown.
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
