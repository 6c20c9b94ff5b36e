/*
 * The scheduling workspace's run modes as the calculation service runs them: gather the production
 * org's pending orders into the run, give each order entry a production line, and turn order
 * entries into schedule plans. Plain: no capacity, calendar or sequence is worked out.
 */
package kd.mmc.mps.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.common.util.MPSCalculateServiceUtils;

/**
 * ORDER is the pending order entity and PLAN the schedule plan entity that these run modes create.
 */
public class ScheduleCalcService {
    private static final String ORDER = "mps_unscheduledorders";
    private static final String PLAN = "mps_schedulplan_s";

    private static JSONObject args(DynamicObject log) {
        // The arguments were saved by MPSCalculateServiceUtils.start under the log id plus the run
        // mode, and createNewLog stores that run mode as operatmodekey.
        return JSON.parseObject(MPSCalculateServiceUtils.args(log, log.getString("operatmodekey")));
    }

    private static DynamicObject[] loadOrders(String ids) {
        List<Object> pks = new ArrayList<>(16);
        // Empty parts such as a trailing comma are skipped, and repeated ids are kept once. A part
        // that is not a number throws NumberFormatException.
        for (String id : ids.split(",")) {
            if (!id.isEmpty() && !pks.contains(Long.valueOf(id))) {
                pks.add(Long.valueOf(id));
            }
        }
        return BusinessDataServiceHelper.load(ORDER, "id", new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 获取待排产订单：运算参数的生产组织在排产周期结束前需求、尚未全部排产的订单归入本次运算。
     */
    public static void getUnscheduledOrders(DynamicObject log) {
        DynamicObject param = SchedulePlanHelper.queryComputeParam(args(log).getLongValue("paramid"));
        Calendar end = Calendar.getInstance();
        end.setTime(param.getDate("proplandate"));
        // The end is the start date plus plandays minus 1 days, with at least 0 added. A start on
        // day 1 with 7 plan days ends on day 7 at the start date's time of day.
        end.add(Calendar.DATE, Math.max(param.getInt("plandays") - 1, 0));
        QFilter filter = new QFilter("productorg", "=", param.getLong("produceorg.id"));
        // Orders whose schedule status is C are left out.
        filter.and(new QFilter("schedustatus", "!=", "C"));
        filter.and(new QFilter("demanddate", "<=", end.getTime()));
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDER, "id,ctxid", filter.toArray());
        for (DynamicObject order : orders) {
            // The order is tagged with the log id, which marks it as part of this run.
            order.set("ctxid", log.getLong("id"));
        }
        SaveServiceHelper.save(orders);
    }

    /**
     * 分线：未排产的订单分录取指定生产线，没有时取订单生产组织可用的物料排产规则中优先级最高的生产线。
     */
    public static void branchLine(DynamicObject log) {
        DynamicObject[] orders = loadOrders(args(log).getString("ids"));
        for (DynamicObject order : orders) {
            // The rule line is looked up once per order, from the order's material and production
            // org.
            Object line = ruleLine(order.getLong("materiel_id"), order.getLong("productorg_id"));
            for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
                // Entries with nothing left to schedule keep their earlier line, run number and
                // message.
                if (PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "unscheduledqty").signum() <= 0) {
                    continue;
                }
                Object calcLine = row.get("appointline") != null ? row.get("appointline") : line;
                row.set("calcline", calcLine);
                row.set("calcno", String.valueOf(log.getLong("id")));
                // A found line clears any earlier exception text, and a missing line stores the
                // message.
                row.set("exception", calcLine == null ? ResManager.loadKDString("物料没有可用的生产线排产规则。", "ScheduleCalcService_0", "mmc-mps-mservice", new Object[0]) : "");
            }
        }
        SaveServiceHelper.save(orders);
    }

    private static Object ruleLine(long materialId, long orgId) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("m_entryentity.pronum.id", "=", materialId));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mps_prolineruledef", orgId));
        // Only released, enabled rules are read, for the material and org. The first row after an
        // ascending sort on prolineprio gives the line.
        DynamicObjectCollection rules = QueryServiceHelper.query("mps_prolineruledef", "prolinenum.id line", filter.toArray(), "m_entryentity.prolineprio");
        return rules.isEmpty() ? null : rules.get(0).get("line");
    }

    /**
     * 排产：每个选中的订单分录按指定（或分线得到的）生产线、指定排产日期（或排产开始日期）
     * 生成一张未锁定的排产计划，计算编号为本次运算，并把数量记为订单的已排未锁数量。
     */
    public static void schedule(DynamicObject log) {
        JSONObject args = args(log);
        long paramId = args.getLongValue("paramid");
        Date start = SchedulePlanHelper.queryComputeParam(paramId).getDate("proplandate");
        // No entry ids: every entry of the orders is scheduled.
        String[] entryIds = args.getString("entryids") == null || args.getString("entryids").isEmpty() ? new String[0] : args.getString("entryids").split(",");
        Map<Long, DynamicObject> orders = new HashMap<>(16);
        for (DynamicObject order : loadOrders(args.getString("ids"))) {
            orders.put(order.getLong("id"), order);
        }
        String[] ids = args.getString("ids").split(",");
        List<DynamicObject> plans = new ArrayList<>(entryIds.length);
        for (int i = 0; i < ids.length; i++) {
            DynamicObject order = orders.get(Long.valueOf(ids[i]));
            // An id with no loaded order yields an empty collection and no plans.
            for (DynamicObject row : order == null ? new DynamicObjectCollection() : order.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "unscheduledqty");
                Object line = row.get("appointline") != null ? row.get("appointline") : row.get("calcline");
                // For an order within the entry list, only the entry whose id matches that
                // position goes on, and later orders keep every entry. Any entry with no
                // unscheduled quantity is skipped.
                if (i < entryIds.length && row.getLong("id") != Long.parseLong(entryIds[i]) || qty.signum() <= 0) {
                    continue;
                }
                if (line == null) {
                    // This throws before any save, so none of this run's plans or order changes
                    // are stored.
                    throw new KDBizException(String.format(ResManager.loadKDString("待排产订单%s没有生产线。", "ScheduleCalcService_1",
                            "mmc-mps-mservice", new Object[0]), order.getString("billno")));
                }
                // The date is the appointed date, then the order's demand date, then the
                // parameter's start date.
                Date date = row.getDate("appointschedudate") != null ? row.getDate("appointschedudate")
                        : (order.getDate("demanddate") != null ? order.getDate("demanddate") : start);
                plans.add(newPlan(order, row, line, qty, date, paramId, log.getLong("id")));
                // The whole unscheduled quantity moves to scheduled and unlocked, so a second run
                // skips this entry.
                row.set("scheduledunlockqty", PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty").add(qty));
                row.set("unscheduledqty", BigDecimal.ZERO);
            }
        }
        // Plans are saved before the orders, and each order's status is then worked out again from
        // its updated entries.
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        for (DynamicObject order : orders.values()) {
            PlanWriteBackOrderHelper.updateScheduleStatus(order);
        }
        SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
    }

    private static DynamicObject newPlan(DynamicObject order, DynamicObject row, Object line, BigDecimal qty, Date date, long paramId, long logId) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(PLAN);
        // The bill number comes from the plan's code rule, with the order's production org id as
        // the rule's org.
        plan.set("billno", CodeRuleServiceHelper.getNumber(PLAN, plan, String.valueOf(order.getLong("productorg_id"))));
        // These fields are copied as they stand from the order to the plan.
        for (String field : new String[]{"productorg", "demandorg", "materiel", "configure", "auxiliary", "tracknumber", "orderqty", "demanddate",
                "sourcebilltype", "sourcebillno", "sourcebillid", "sourceseq", "sourcebillentryid"}) {
            plan.set(field, order.get(field));
        }
        plan.set("unit", order.get("sourceunit"));
        // The base unit is taken from the order's material and stays null when the order has no
        // material.
        plan.set("baseunit", order.getDynamicObject("materiel") == null ? null : order.getDynamicObject("materiel").get("baseunit"));
        plan.set("scheduleqty", qty);
        // The same quantity is written to both quantities, with no unit conversion.
        plan.set("schedulebaseqty", qty);
        plan.set("scheduleline", line);
        plan.set("scheduledate", date);
        // Start time, end time and schedule date are all the chosen date.
        plan.set("starttime", date);
        plan.set("endtime", date);
        plan.set("scheduleseq", row.getInt("appointsceduseq"));
        plan.set("biztype", "A");
        plan.set("datasource", "A");
        // 运算计划按合并维度回写订单
        plan.set("mergekey", order.get("mergekey"));
        plan.set("calcno", String.valueOf(logId));
        plan.set("paramid", paramId);
        plan.set("sourceorderid", order.getLong("id"));
        plan.set("sourceorderentryid", row.getLong("id"));
        plan.set("sourceorderbillno", order.getString("billno"));
        // The source entry is kept by its id and by its seq, so the plan can be traced to one
        // order line.
        plan.set("sourceorderseq", row.getInt("seq"));
        plan.set("creator", UserServiceHelper.getCurrentUserId());
        plan.set("createtime", new Date());
        return plan;
    }
}
