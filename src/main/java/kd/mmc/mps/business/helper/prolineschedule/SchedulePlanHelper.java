/*
 * Helpers of the production-line scheduling workspace and its child forms: the workspace's compute
 * parameter, the permission check of its operations and the calendar data kept per parameter.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class SchedulePlanHelper {
    /** 排产运算参数实体 */
    private static final String COMPUTE_PARAM = "mps_proplanparamset";

    /**
     * 排产工作台当前的运算参数ID：工作台（本页面或其上层页面）缓存的computparamid，没有时为0。
     */
    public static long getWordSpaceParamId(IFormView view) {
        for (IFormView v = view; v != null; v = v.getParentView()) {
            String paramId = v.getPageCache().get("computparamid");
            if (StringUtils.isNotBlank(paramId)) {
                return Long.parseLong(paramId);
            }
        }
        return 0L;
    }

    /**
     * 查询排产运算参数，基础资料字段取ID；没有时为null。
     */
    public static DynamicObject queryComputeParam(long paramId, String fields) {
        return QueryServiceHelper.queryOne(COMPUTE_PARAM, fields, new QFilter[]{new QFilter("id", "=", paramId)});
    }

    /**
     * 校验当前用户在当前组织下是否有实体的操作权限；有权限返回空串，否则返回提示。
     */
    public static String checkPremission(String operateKey, String entityId, String appId) {
        RequestContext ctx = RequestContext.get();
        if (PermissionServiceHelper.checkPermission(ctx.getCurrUserId(), ctx.getOrgId(), appId, entityId, operateKey) == 1) {
            return "";
        }
        return String.format(ResManager.loadKDString("没有“%1$s”的“%2$s”操作权限。", "SchedulePlanHelper_0", "mmc-mps-business", new Object[0]),
                entityId, operateKey);
    }

    /**
     * 删除排程方案中的日历分录数据（产线日历产能），运算参数变化时由参数界面调用（paramChanged为true），
     * 日历界面关闭时也调用（false）；两者都删除该运算参数的全部日历数据，下次进入时重新生成。
     */
    public static void deleteCaldenrData(boolean paramChanged, long paramId) {
        DeleteServiceHelper.delete("mps_prodctcalandcapacity", new QFilter[]{new QFilter("paramid", "=", paramId)});
    }
}
