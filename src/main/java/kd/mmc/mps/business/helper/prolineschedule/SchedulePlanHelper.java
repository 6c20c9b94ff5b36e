/*
 * Helpers of the schedule-plan forms of the scheduling workspace: the workspace's compute
 * parameter (mps_proplanparamset) and its values.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SchedulePlanHelper {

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
     * 查询运算参数的指定字段，没有该参数时返回null。
     */
    public static DynamicObject queryComputeParam(long paramId, String selectFields) {
        return QueryServiceHelper.queryOne("mps_proplanparamset", selectFields, new QFilter[]{new QFilter("id", "=", paramId)});
    }
}
