/*
 * Starts a scheduling run of the workspace (fetch the unscheduled orders, split them by line, schedule
 * them): it locks the plan scheme, writes the calculation log, keeps the run's arguments under the log
 * id and hands the run to the calculation runtime, which runs the calculation the run mode names.
 */
package kd.mmc.mps.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;

public class MPSCalculateServiceUtils {
    /**
     * 开始排产运算，返回运算日志ID；ids、entryIds为逗号分隔的待排产订单及其分录ID。
     * 方案的编辑锁由调用方在运算后释放。
     */
    public static Long start(MpsPlanCalculationRequest request, String ids, String paramId, String entryIds) {
        String scheme = String.valueOf(request.getPlanSchemeId());
        if (!MutexFactory.createDataMutex().require(scheme, "mps_prodschedulplandef", "edit")) {
            throw new KDBizException(ResManager.loadKDString("排产计划方案正在运算，请稍后再试。", "MPSCalculateServiceUtils_0", "mmc-mps-common", new Object[0]));
        }
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingle(request.getPlanSchemeId(), "mps_prodschedulplandef");
        DynamicObject log = MPSScheduleUtils.createNewLog(planScheme, request.getOrgId(), request.getRunModeName(), request.getRunMode());
        JSONObject args = new JSONObject();
        args.put("ids", ids);
        args.put("entryids", entryIds);
        args.put("paramid", paramId);
        try (JedisManager jedis = new JedisManager(MPSScheduleUtils.getUrl())) {
            jedis.get().set("mpscalc-" + log.getPkValue() + request.getRunMode() + "_args", args.toJSONString());
        }
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                log.getPkValue(), null, request.getOrgId(), request.getOrgName(), request.getRunMode(), request.getRunModeName(), "mrp_caculate_log");
        return (Long) log.getPkValue();
    }

    /** The arguments kept for the run of this log under the run mode's key. */
    public static String args(DynamicObject log, String runMode) {
        try (JedisManager jedis = new JedisManager(MPSScheduleUtils.getUrl())) {
            return jedis.get().get("mpscalc-" + log.getPkValue() + runMode + "_args");
        }
    }
}
