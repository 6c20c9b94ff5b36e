/*
 * Starts a scheduling run of the workspace (fetch the unscheduled orders, split them by line, schedule
 * them): it locks the plan scheme, writes the calculation log, keeps the run's arguments under the log
 * id and hands the run to the calculation runtime. It also carries the stand-in calculations the
 * runtime runs for those run modes, which work on the unscheduled orders (mps_unscheduledorders).
 */
package kd.mmc.mps.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.MRPCalcRuntimeServiceImpl;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;

public class MPSCalculateServiceUtils {
    private static final String ORDERS = "mps_unscheduledorders";

    static {
        MRPCalcRuntimeServiceImpl.register("mps_getunschedudata", MPSCalculateServiceUtils::fetchOrders);
        MRPCalcRuntimeServiceImpl.register("mps_unschedubranch", MPSCalculateServiceUtils::splitLines);
        MRPCalcRuntimeServiceImpl.register("mps_scheduleplan_product", MPSCalculateServiceUtils::schedule);
    }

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

    // ---------------------------------------------------------------- stand-in calculations

    private static JSONObject args(DynamicObject log) {
        try (JedisManager jedis = new JedisManager(MPSScheduleUtils.getUrl())) {
            return JSON.parseObject(jedis.get().get("mpscalc-" + log.getPkValue() + log.getString("operatmodekey") + "_args"));
        }
    }

    private static List<Long> idList(String ids) {
        List<Long> list = new ArrayList<>();
        for (String id : StringUtils.isBlank(ids) ? new String[0] : ids.split(",")) {
            list.add(Long.parseLong(id.trim()));
        }
        return list;
    }

    /** 获取待排产订单：组织下还有未排产数量的订单归入本次运算（ctxid为日志ID）。 */
    private static void fetchOrders(DynamicObject log) {
        QFilter filter = new QFilter("productorg", "=", log.getLong("createorg_id"));
        filter.and("entryentity.unscheduledqty", ">", 0);
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDERS, "id,ctxid", filter.toArray());
        for (DynamicObject order : orders) {
            order.set("ctxid", log.getPkValue());
        }
        SaveServiceHelper.save(orders);
    }

    /** 分线：未人工指定产线的分录按生产线规则取物料的第一条产线，没有规则的记异常。 */
    private static void splitLines(DynamicObject log) {
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDERS, "id", new QFilter[]{new QFilter("id", "in", idList(args(log).getString("ids")))});
        for (DynamicObject order : orders) {
            QFilter rule = new QFilter("status", "=", "C");
            rule.and("enable", "=", "1");
            rule.and("m_entryentity.pronum", "=", order.getLong("materiel_id"));
            rule.and("m_entryentity.protype", "=", "bd_material");
            DynamicObject line = QueryServiceHelper.queryOne("mps_prolineruledef", "prolinenum", new QFilter[]{rule});
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                if (entry.getBoolean("peopleappointline")) {
                    entry.set("calcline", entry.get("appointline"));
                } else if (line != null) {
                    entry.set("calcline", line.getLong("prolinenum"));
                    entry.set("appointline", line.getLong("prolinenum"));
                    entry.set("exception", "");
                } else {
                    entry.set("exception", ResManager.loadKDString("没有物料可用的生产线规则。", "MPSCalculateServiceUtils_1", "mmc-mps-common", new Object[0]));
                }
            }
        }
        SaveServiceHelper.save(orders);
    }

    /** 排产：所选分录按指定产线和日期（没有时取需求日期）生成排产计划（mps_schedulplan_s），未排数量转为已排未锁定。 */
    private static void schedule(DynamicObject log) {
        JSONObject args = args(log);
        Set<Long> entryIds = new HashSet<>(idList(args.getString("entryids")));
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDERS, "id", new QFilter[]{new QFilter("id", "in", idList(args.getString("ids")))});
        List<DynamicObject> plans = new ArrayList<>();
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = entry.getBigDecimal("unscheduledqty");
                if (!entryIds.isEmpty() && !entryIds.contains(entry.getLong("id")) || qty == null || qty.signum() <= 0) {
                    continue;
                }
                if (entry.getLong("appointline_id") == 0L) {
                    throw new KDBizException(String.format(ResManager.loadKDString("待排产订单%s没有生产线。", "MPSCalculateServiceUtils_2",
                            "mmc-mps-common", new Object[0]), order.getString("billno")));
                }
                DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mps_schedulplan_s");
                plan.set("billno", CodeRuleServiceHelper.getNumber("mps_schedulplan_s", plan, String.valueOf(order.getLong("productorg_id"))));
                plan.set("productorg", order.getLong("productorg_id"));
                plan.set("materiel", order.getLong("materiel_id"));
                plan.set("scheduleline", entry.getLong("appointline_id"));
                plan.set("scheduledate", entry.getDate("appointschedudate") != null ? entry.getDate("appointschedudate") : order.getDate("demanddate"));
                plan.set("scheduleqty", qty);
                plan.set("sourcebillid", order.getPkValue());
                plan.set("calcno", String.valueOf(log.getPkValue()));
                plan.set("paramid", Long.parseLong(args.getString("paramid")));
                plans.add(plan);
                entry.set("scheduledunlockqty", entry.getBigDecimal("scheduledunlockqty").add(qty));
                entry.set("unscheduledqty", BigDecimal.ZERO);
                entry.set("calcno", String.valueOf(log.getPkValue()));
            }
        }
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(orders);
    }
}
