/*
 * Starts a master production scheduling run: takes the plan scheme's edit lock, writes the
 * calculation log and hands the run mode to the calculation service; the log id names the run.
 */
package kd.mmc.mps.common.util;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.mservice.ScheduleCalcService;
import kd.mpscmm.msplan.mservice.MRPCalcRuntimeServiceImpl;

public class MPSCalculateServiceUtils {
    private static final String LOG = "mrp_caculate_log";

    static {
        // 排产空间的运行模式由运算服务执行
        MRPCalcRuntimeServiceImpl.register("mps_getunschedudata", ScheduleCalcService::getUnscheduledOrders);
        MRPCalcRuntimeServiceImpl.register("mps_unschedubranch", ScheduleCalcService::branchLine);
        MRPCalcRuntimeServiceImpl.register("mps_scheduleplan_product", ScheduleCalcService::schedule);
    }

    /**
     * 开始运算，返回运算日志id。
     *
     * @param ids      待排产订单id，逗号分隔
     * @param paramId  运算参数id
     * @param entryIds 待排产订单分录id，逗号分隔，与ids逐个对应
     */
    public static Long start(MpsPlanCalculationRequest request, String ids, String paramId, String entryIds) {
        if (!MutexFactory.createDataMutex().require(String.valueOf(request.getPlanSchemeId()), "mps_prodschedulplandef", "edit")) {
            throw new KDBizException(ResManager.loadKDString("排产计划方案正在运算中，请稍后再试。", "MPSCalculateServiceUtils_0", "mmc-mps-common", new Object[0]));
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("number", CodeRuleServiceHelper.getNumber(LOG, log, String.valueOf(request.getOrgId())));
        log.set("operatmode", request.getRunMode());
        log.set("org", request.getOrgId());
        log.set("startdate", new Date());
        log.set("calculatestatus", "D");
        Long logId = Long.valueOf(String.valueOf(SaveServiceHelper.save(log)[0]));
        JSONObject args = new JSONObject();
        args.put("paramid", paramId);
        args.put("ids", ids);
        args.put("entryids", entryIds);
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mps").put("mpscalc", logId + request.getRunMode() + "_args", args.toJSONString());
        DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc",
                logId, null, request.getOrgId(), request.getOrgName(), request.getRunMode(), request.getRunModeName(), LOG);
        return logId;
    }
}
