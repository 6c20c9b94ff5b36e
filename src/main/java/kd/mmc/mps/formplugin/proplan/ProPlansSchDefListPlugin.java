/*
 * Handles the setdefault list operation for mps_proplanschdef so that one plan per creating
 * organisation carries isdefaultsche "1". beforeDoOperation checks the single selected plan, then
 * loads the plans in the same createorg that have status "C" and are already default. With no
 * existing default the selected plan is promoted at once. A disabled existing default is demoted
 * directly. An enabled one needs a Yes/No confirmation: the old and new ids are put into the page
 * cache, and the operation is cancelled. confirmCallBack reads those two cache keys back on Yes,
 * demotes the old plan and promotes the new one; without an enabled one the selected plan is
 * promoted at once.
 */
package kd.mmc.mps.formplugin.proplan;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
 * 计划方案方案列表
 *
 */
public class ProPlansSchDefListPlugin extends AbstractListPlugin {
    /**
     * Operation key tested in beforeDoOperation. The constants below are field keys used in the
     * load field lists and query filters.
     */
    private static final String SET_DEFAULT = "setdefault";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String CREATEORG = "createorg";

    private static final String ISDEFAULTSCHE = "isdefaultsche";

    private static final String ENABLE = "enable";

    private static final String STATUS = "status";

    /**
     * Only the setdefault operation is handled; every other key passes through untouched. Calling
     * setCancel stops the operation itself from running.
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
            // Reloads the selected plan so its status, enable, default flag and createorg can be
            // checked.
            DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(proPlanID, "mps_proplanschdef", "idmasterid,number, " +
                    "name," + CREATEORG + "," + STATUS + "," + ENABLE + "," + ISDEFAULTSCHE);
            //最新方案所属组织Id
            Long useOrgId = proPlanNewDo.getDynamicObject(CREATEORG).getLong("id");
            String status = proPlanNewDo.getString(STATUS);
            String enable = proPlanNewDo.getString(ENABLE);
            String isdefaultsche = proPlanNewDo.getString(ISDEFAULTSCHE);
            // The selected plan must have status "C", must not have enable "0", and its default
            // flag must not read "true"; otherwise the operation is cancelled with a tip.
            if(!"C".equals(status) || "0".equals(enable) ||"true".equals(isdefaultsche)) {
                //请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。
                listView.showTipNotification(ResManager.loadKDString("请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。", "ProPlansSchDefListPlugin_1", "mmc-mps-formplugin"));
                e.setCancel(true);
                return;
            }
            // Finds plans of the same createorg with isdefaultsche "1" and status "C"; the
            // selected plan is excluded by the check above.
            QFilter filter = new QFilter(CREATEORG, "in", useOrgId);
            filter.and(new QFilter(ISDEFAULTSCHE, "=", "1"));
            filter.and(new QFilter(STATUS, "=", "C"));
            Map<Object, DynamicObject> proplanschdefs = BusinessDataServiceHelper.loadFromCache("mps_proplanschdef", "masterid,number, " +
                    "name," + CREATEORG +"," + STATUS + "," + ENABLE + "," + ISDEFAULTSCHE, new QFilter[] {filter});
            // No current default: the selected plan is promoted and saved, and the list refreshed.
            // The method returns without cancelling, so the operation still proceeds.
            if (proplanschdefs.size() <= 0) {
                proPlanNewDo.set(ISDEFAULTSCHE, "1");
                SaveServiceHelper.update(proPlanNewDo);
                this.getView().invokeOperation("refresh");
                return;
            }
            //唯一的一条设置默认方案即可使用的数据
            DynamicObject proplanschdef = new DynamicObject();
            for (Map.Entry<Object, DynamicObject> entry : proplanschdefs.entrySet()) {
                proplanschdef = entry.getValue();
                String  enableOld = proplanschdef.getString(ENABLE);
                String  numberOld = proplanschdef.getString(NUMBER);

                // An enabled default is not changed here. Its pk and the selected id are cached as
                // strings for confirmCallBack, a confirmation naming the old number is shown, and
                // the operation is cancelled. With several enabled defaults, each pass overwrites
                // both cache keys.
                if ("1".equals(enableOld)) {
                    getPageCache().put("OldProPlan", String.valueOf(proplanschdef.getPkValue()));
                    getPageCache().put("NewProPlan", String.valueOf(proPlanID));
                    //当前组织已经设置默认方案（编码：XXX），是否需要设置新的默认方案？
                    String msg = String.format(ResManager.loadKDString("当前组织已经设置默认方案（编码：%s），是否需要设置新的默认方案？", "ProPlansSchDefListPlugin_2", "mmc-mps-formplugin"),numberOld);
                    ConfirmCallBackListener ccbl = new ConfirmCallBackListener("setDefaultPlan", this);
                    listView.showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default,ccbl);
                    e.setCancel(true);
                    continue;
                }
                //原默认方案设置为非默认方案
                proplanschdef.set(ISDEFAULTSCHE, "0");
                SaveServiceHelper.update(proplanschdef);
                this.getView().invokeOperation("refresh");
            }
            // Only an enabled default cancels above; without one the selected plan is promoted.
            if (!e.isCancel()) {
                //选中的方案设置为默认方案
                proPlanNewDo.set(ISDEFAULTSCHE, "1");
                SaveServiceHelper.update(proPlanNewDo);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Only the "setDefaultPlan" callback is handled, and only a Yes answer changes data. No leaves
     * both plans as they were, because beforeDoOperation already cancelled.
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
                    Long oldProPlan = Long.valueOf(getPageCache().get("OldProPlan"));
                    DynamicObject proPlanOldDo = BusinessDataServiceHelper.loadSingleFromCache(oldProPlan, "mps_proplanschdef",
                            "idmasterid,number, name," + CREATEORG + "," + ENABLE + "," + ISDEFAULTSCHE);
                    //原默认方案设置为非默认方案
                    if(proPlanOldDo != null) {
                        proPlanOldDo.set(ISDEFAULTSCHE, "0");
                        SaveServiceHelper.update(proPlanOldDo);
                    }
                    Long newProPlan = Long.valueOf(getPageCache().get("NewProPlan"));
                    //当前选中行
                    DynamicObject proPlanNewDo = BusinessDataServiceHelper.loadSingleFromCache(newProPlan, "mps_proplanschdef",
                            "idmasterid,number, name," + CREATEORG + "," + ENABLE + "," + ISDEFAULTSCHE);
                    if(proPlanNewDo != null) {
                        proPlanNewDo.set(ISDEFAULTSCHE, "1");
                        SaveServiceHelper.update(proPlanNewDo);
                    }

                    // Refreshes so the list shows the changed default flags.
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
