/*
 * Helpers of the production-line scheduling workspace: the workspace's compute parameter, permission
 * and unsaved-data checks of its tabs, order checks, and the clean-up of the workspace copies.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class SchedulePlanHelper {
    /** 排产运算参数 */
    private static final String COMPUTE_PARAM = "mps_proplanparamset";
    private static final String ORDER = "mps_unscheduledorders";

    /** 各页签子页面判断未保存数据的分录及标识 */
    private static final Map<String, String[]> UNSAVE_FLAGS = new HashMap<>(8);

    static {
        UNSAVE_FLAGS.put("page2", new String[]{"entryentity", "ismodif"});
        UNSAVE_FLAGS.put("page3", new String[]{"entryentity", "ismodif"});
        UNSAVE_FLAGS.put("page4", new String[]{"orderentry", "ismodify"});
        UNSAVE_FLAGS.put("page5", new String[]{"entryentity", "ismodify"});
    }

    /**
     * 排产空间的运算参数id：排产空间页面缓存的computparamid，没有时为0。
     */
    public static long getWordSpaceParamId(IFormView view) {
        IFormView space = view == null ? null : view.getParentView();
        String paramId = space == null ? null : space.getPageCache().get("computparamid");
        return StringUtils.isBlank(paramId) ? 0L : Long.parseLong(paramId);
    }

    /**
     * 运算参数：生产组织、排产开始日期、排产天数；没有保存的参数时返回null。
     */
    public static DynamicObject queryComputeParam(long paramId) {
        return queryComputeParam(paramId, "id,produceorg.id,proplandate,plandays");
    }

    public static DynamicObject queryComputeParam(long paramId, String fields) {
        if (paramId == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(COMPUTE_PARAM, fields, new QFilter[]{new QFilter("id", "=", paramId)});
    }

    /**
     * 当前用户在当前组织下对实体操作的权限，有权限时返回空串。
     */
    public static String checkPremission(String opKey, String entityId, String appId) {
        long userId = UserServiceHelper.getCurrentUserId();
        long orgId = RequestContext.get().getOrgId();
        if (PermissionServiceHelper.checkPermission(userId, orgId, appId, entityId, opKey) == 1) {
            return "";
        }
        return String.format(ResManager.loadKDString("当前用户没有“%s”的操作权限。", "SchedulePlanHelper_0", "mmc-mps-business", new Object[0]), opKey);
    }

    /**
     * 分录中是否有行带有修改标识。
     */
    public static boolean checkEntryUnSaveData(IDataModel model, String entryKey, String flag) {
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            if (row.getBoolean(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 排产空间的子页面是否有未保存的修改：表格页签看行的修改标识，其余页面看数据是否改过。
     */
    public static boolean checkUnSaveData(IFormView child, String pageKey) {
        if (child == null) {
            return false;
        }
        String[] flag = UNSAVE_FLAGS.get(pageKey);
        return flag == null ? child.getModel().isDataChanged() : checkEntryUnSaveData(child.getModel(), flag[0], flag[1]);
    }

    /**
     * 选中行中是否有未保存的修改。
     */
    public static boolean checkCollectionModify(DynamicObjectCollection entry, int[] rows) {
        for (int row : rows) {
            if (entry.get(row).getBoolean("ismodify")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选中的待排产订单中已不存在或已没有未排产数量的单据编号；missingLine不为空时再收集没有生产线的单据编号。
     */
    public static String checkUnOrderExsit(DynamicObjectCollection entry, int[] rows, StringJoiner missingLine) {
        Set<Long> entryIds = new HashSet<>(16);
        for (int row : rows) {
            entryIds.add(entry.get(row).getLong("entryid"));
        }
        Map<Long, BigDecimal> stored = new HashMap<>(16);
        for (DynamicObject obj : QueryServiceHelper.query(ORDER, "entryentity.id entryid,entryentity.unscheduledqty unscheduledqty",
                new QFilter[]{new QFilter("entryentity.id", "in", entryIds)})) {
            stored.put(obj.getLong("entryid"), obj.getBigDecimal("unscheduledqty"));
        }
        StringJoiner failed = new StringJoiner(",");
        for (int row : rows) {
            DynamicObject obj = entry.get(row);
            BigDecimal unscheduled = stored.get(obj.getLong("entryid"));
            if (unscheduled == null || unscheduled.signum() <= 0) {
                failed.add(obj.getString("billno"));
            } else if (missingLine != null && obj.get("appointline") == null && obj.get("calcline") == null) {
                missingLine.add(obj.getString("billno"));
            }
        }
        return failed.toString();
    }

    /**
     * 校验行的分配数量：不小于已排未锁、锁定、投放数量之和，同一订单各行之和不超过订单基本数量；
     * 通过时按分配数量重算行的未排产数量并返回空串，否则返回提示。
     */
    public static String judgeUnScheduledqty(DynamicObjectCollection entry, int row) {
        DynamicObject obj = entry.get(row);
        BigDecimal assigned = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "assaginedqty");
        BigDecimal used = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "scheduledunlockqty")
                .add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "locknum"))
                .add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "pushnum"));
        if (assigned.compareTo(used) < 0) {
            return String.format(ResManager.loadKDString("单据编号：%s，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。", "SchedulePlanHelper_1", "mmc-mps-business", new Object[0]),
                    obj.getString("billno"));
        }
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject other : entry) {
            if (other.getLong("dataid") == obj.getLong("dataid")) {
                total = total.add(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(other, "assaginedqty"));
            }
        }
        if (total.compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(obj, "orderbaseqty")) > 0) {
            return String.format(ResManager.loadKDString("单据编号：%s，分配数量之和不可大于订单数量。", "SchedulePlanHelper_2", "mmc-mps-business", new Object[0]),
                    obj.getString("billno"));
        }
        obj.set("unscheduledqty", assigned.subtract(used));
        return "";
    }

    /**
     * 清空待排产订单分录的指定生产线与计算生产线，返回保存成功的订单id。
     */
    public static Set<Long> clearLine(Map<Long, List<Long>> idMap) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(idMap.keySet().toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(ORDER));
        for (DynamicObject order : orders) {
            List<Long> entryIds = idMap.get(order.getLong("id"));
            for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
                if (entryIds.contains(row.getLong("id"))) {
                    row.set("appointline", null);
                    row.set("calcline", null);
                    row.set("peopleappointline", Boolean.FALSE);
                }
            }
        }
        Set<Long> cleared = new HashSet<>(16);
        for (Object pk : SaveServiceHelper.save(orders)) {
            cleared.add(Long.valueOf(String.valueOf(pk)));
        }
        return cleared;
    }

    /**
     * 删除运算参数的生产线日历数据：all为true时删除全部（参数已调整），否则只删除当前用户保存的。
     */
    public static void deleteCaldenrData(boolean all, long paramId) {
        QFilter filter = new QFilter("paramid", "=", paramId);
        if (!all) {
            filter.and(new QFilter("creator", "=", UserServiceHelper.getCurrentUserId()));
        }
        DeleteServiceHelper.delete("mps_prodctcalandcapacity", filter.toArray());
    }

    /**
     * 删除当前用户在排产空间保存的生产线排产规则副本。
     */
    public static void deleteRuleData() {
        DeleteServiceHelper.delete("mps_prolineruleset", new QFilter[]{new QFilter("creator", "=", UserServiceHelper.getCurrentUserId())});
    }

    /**
     * 排产计划操作的参数：是否回写订单、运算参数、订单所在的运算上下文、是否更新订单排产状态。
     */
    public static OperateOption getScheduleOp(String writeBack, String paramId, String ctxId, String updateStatus) {
        return PlanWriteBackOrderHelper.createWriteBackOption(writeBack, paramId, ctxId, updateStatus);
    }

    /**
     * 操作结果的全部错误信息，每条一行。
     */
    public static String getErrDetail(OperationResult result) {
        StringJoiner sj = new StringJoiner("\r\n");
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sj.add(info.getMessage());
        }
        return sj.length() > 0 ? sj.toString() : result.getMessage();
    }

    /**
     * 排产计划的扩展字段（开发商标识开头、排产计划处理表格也有的字段），计划字段对应表格字段。
     */
    public static Map<String, String> getExtFieldsForSchedulePlan() {
        Map<String, String> fields = new HashMap<>(8);
        String sign = ISVServiceHelper.getISVInfo().getSign();
        if (StringUtils.isBlank(sign)) {
            return fields;
        }
        EntityType grid = MetadataServiceHelper.getDataEntityType("mps_scheduleplanhandler").getAllEntities().get("entryentity");
        List<IDataEntityProperty> props = new ArrayList<>(MetadataServiceHelper.getDataEntityType("mps_schedulplan_s").getProperties());
        for (IDataEntityProperty p : props) {
            if (p.getName().startsWith(sign + "_") && grid != null && grid.getProperty(p.getName()) != null) {
                fields.put(p.getName(), p.getName());
            }
        }
        return fields;
    }
}
