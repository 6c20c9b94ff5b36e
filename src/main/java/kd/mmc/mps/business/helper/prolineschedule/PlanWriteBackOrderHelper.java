/*
 * Hands schedule-plan quantities on to their pending production orders: the write-back models and
 * the order they are spent in, the write-back of plan operations (SchedulePlanWriteBackOp) to the
 * order entries, and the check of a plan quantity against its orders.
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.enums.ManualOriginStatusEnum;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

public class PlanWriteBackOrderHelper {
    /**
     * Option variable that must be exactly "true" for writeBack to touch any order.
     */
    private static final String WRITE_BACK = "writeBack";

    /**
     * 自动挤兑回写模型：排产运算生成的计划按合并维度和产线汇总，回写同一合并维度的订单。
     */
    public static void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        addModels(context, SchedulePlanDataSourceEnum.CAL, plan -> plan.getString("mergekey"),
                (plan, order) -> StringUtils.equals(plan.getString("mergekey"), order.getString("mergekey")));
    }

    /**
     * 手动挤兑回写模型：有订单的手工调整计划按来源订单和产线汇总，回写其来源订单。
     */
    public static void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // The key is source order id plus line; each model lists the one loaded order with that
        // id, if it was loaded.
        addModels(context, SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER, plan -> String.valueOf(plan.getLong("sourceorderid")),
                (plan, order) -> plan.getLong("sourceorderid") == order.getLong("id"));
    }

    /**
     * Shared by both model builders: dataSource picks the plans, orderKey groups them with the
     * line, and belongs picks the loaded orders of a group.
     */
    private static void addModels(PlanWriteBackOrderContext context, SchedulePlanDataSourceEnum dataSource,
                                  Function<DynamicObject, String> orderKey, BiPredicate<DynamicObject, DynamicObject> belongs) {
        // Models are kept in first-seen order of their key.
        Map<String, PlanWriteBackOrderModel> models = new LinkedHashMap<>(16);
        for (DynamicObject plan : context.getPlanInfo()) {
            if (!StringUtils.equals(plan.getString("datasource"), dataSource.getValue())) {
                continue;
            }
            long lineId = plan.getLong("scheduleline_id");
            // The order list is built once, when a key first appears, by testing the first plan of
            // that key against every loaded order.
            PlanWriteBackOrderModel model = models.computeIfAbsent(orderKey.apply(plan) + "_" + lineId, k -> {
                PlanWriteBackOrderModel m = new PlanWriteBackOrderModel(lineId);
                for (DynamicObject order : context.getOrderMap().values()) {
                    if (belongs.test(plan, order)) {
                        m.getOrderIdList().add(order.getLong("id"));
                    }
                }
                return m;
            });
            // Quantities of all plans with the same key add up, and a null quantity adds 0: plans
            // of 30 and 20 on one key and line give a model of 50 listing both bill numbers.
            model.setScheduleQty(model.getScheduleQty().add(getDynamicBigDecimalValue(plan, "scheduleqty")));
            model.getPlanNoList().add(plan.getString("billno"));
        }
        // Models are appended to those the context already holds, so calling both builders on one
        // context collects both kinds.
        context.getWriteBackModelList().addAll(models.values());
    }

    /**
     * 模型订单的回写顺序：需求日期早的先回写，同日按单据编号。
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context, PlanWriteBackOrderModel model) {
        // The ids are sorted in a copy, so the model's own list keeps its order.
        List<Long> orderIds = new ArrayList<>(model.getOrderIdList());
        Map<Long, DynamicObject> orderMap = context.getOrderMap();
        // A null demand date or bill number sorts last; every id must be in the order map, as
        // addModels takes them from it.
        orderIds.sort(Comparator.comparing((Long id) -> orderMap.get(id).getDate("demanddate"), Comparator.nullsLast(Comparator.<Date>naturalOrder()))
                .thenComparing(id -> orderMap.get(id).getString("billno"), Comparator.nullsLast(Comparator.<String>naturalOrder())));
        return orderIds;
    }

    /**
     * 取数值字段，空值按0。
     */
    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dynamicObject, String field) {
        BigDecimal value = dynamicObject.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * The orders of a merge key that the manual workbench counts: those of the run (ctxid) of the
     * workspace the view is in, none entered without a source bill.
     */
    public static QFilter workbenchOrderFilter(IFormView view, String mergeKey) {
        String ctxId = null;
        // Climbs from the view through its parents until a page cache holds a non-blank ctxid.
        for (IFormView v = view; v != null && StringUtils.isBlank(ctxId); v = v.getParentView()) {
            ctxId = v.getPageCache().get("ctxid");
        }
        // With no ctxid found, the filter uses ctxid 0; a non-numeric cached value throws
        // NumberFormatException.
        return new QFilter("mergekey", "=", mergeKey).and(new QFilter("ctxid", "=", StringUtils.isBlank(ctxId) ? 0L : Long.parseLong(ctxId)))
                .and(new QFilter("datasource", "!=", ManualOriginStatusEnum.NONSOURCE.getValue()));
    }

    /**
     * Checks a new quantity of a plan against its orders: the orders of its merge key that the
     * workbench counts (the run, ctxid, of the workspace the view is in; none entered without a
     * source bill), against the quantities the temporary document of the parameter schedules for
     * them with this plan at the new quantity. Blank when it fits, else the message.
     */
    public static String judgeOverOrderQty(ManualScheduleDetailModel detailModel, BigDecimal newQty, long paramId, IFormView view) {
        // Sum of orderqty over the counted orders of the merge key.
        BigDecimal orderQty = BigDecimal.ZERO;
        for (DynamicObject order : QueryServiceHelper.query("mps_unscheduledorders", "orderqty",
                new QFilter[]{workbenchOrderFilter(view, detailModel.getMergeKey())})) {
            orderQty = orderQty.add(order.getBigDecimal("orderqty"));
        }
        QFilter filter = new QFilter("paramid", "=", paramId)
                .and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()))
                .and(new QFilter("entryentity.mergekey", "=", detailModel.getMergeKey()));
        // Starts from the change, the new quantity minus the plan's current one; a null current
        // quantity counts as 0. Example: orders 100, entries 40 and 50 with this plan at 40, new
        // quantity 60 gives 20 + 90 = 110, which is over 100.
        BigDecimal scheduled = newQty.subtract(detailModel.getScheduleQty() == null ? BigDecimal.ZERO : detailModel.getScheduleQty());
        // Each entry of the parameter's temporary document with this merge key that is not marked
        // deleted adds its quantity.
        for (DynamicObject plan : QueryServiceHelper.query("mps_scheduleplan_manual", "entryentity.scheduleqty qty", new QFilter[]{filter})) {
            scheduled = scheduled.add(plan.getBigDecimal("qty"));
        }
        // Equal to the order quantity is allowed; only a total above it returns the message.
        if (scheduled.compareTo(orderQty) <= 0) {
            return "";
        }
        // stripTrailingZeros and toPlainString show 110.00 as 110, never in exponent form.
        return ResManager.loadKDString("排产数量超出订单数量：订单数量%1$s，排产数量%2$s。", "PlanWriteBackOrderHelper_0", "mmc-mps-business",
                new Object[]{orderQty.stripTrailingZeros().toPlainString(), scheduled.stripTrailingZeros().toPlainString()});
    }

    /** The option of schedule plan operations run from the workspace for a run's orders. */
    public static OperateOption createWriteBackOption(String fromWorkBench, String paramId, String ctxId, String writeBack) {
        // All four values are stored as text; writeBack parses paramId and ctxId as longs and
        // compares its flag to "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("fromWorkBench", fromWorkBench);
        option.setVariableValue("paramId", paramId);
        option.setVariableValue("ctxId", ctxId);
        option.setVariableValue(WRITE_BACK, writeBack);
        return option;
    }

    /**
     * 回写订单：把起源于订单的计划数量从订单分录的from数量移到to数量。
     */
    public static void writeBack(List<DynamicObject> plans, OperateOption option, String to, String from) {
        writeBack(plans, option, to, from, plan -> getDynamicBigDecimalValue(plan, "scheduleqty"));
    }

    /**
     * 回写订单：把起源于订单的计划按qty取的数量（可为负）从订单分录的from数量移到to数量。
     */
    public static void writeBack(List<DynamicObject> plans, OperateOption option, String to, String from, Function<DynamicObject, BigDecimal> qtyOf) {
        // Any value but "true", a missing one included, leaves the orders unchanged.
        if (!"true".equals(option.getVariableValue(WRITE_BACK, ""))) {
            return;
        }
        // A missing paramId or ctxId defaults to 0; a non-numeric one throws.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(option.getVariableValue("paramId", "0")),
                Long.parseLong(option.getVariableValue("ctxId", "0")));
        // Only plans from the run or from manual adjustments with orders take part. The plans must
        // be set before setOrderInfo, which reads them.
        context.setPlanInfo(ManualScheduleHelper.filterSchedulePlanByDataSource(plans.toArray(new DynamicObject[0])));
        context.setOrderInfo();
        Map<Long, DynamicObject> orders = context.getOrderMap();
        for (DynamicObject plan : context.getPlanInfo()) {
            // Only the plan's own source order and its source entry row change, even for run plans
            // whose merge key loaded other orders too.
            DynamicObject order = orders.get(plan.getLong("sourceorderid"));
            for (DynamicObject row : order == null ? new ArrayList<DynamicObject>() : order.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("id") == plan.getLong("sourceorderentryid")) {
                    BigDecimal qty = qtyOf.apply(plan);
                    // Example: to 0, from 100, qty 30 gives to 30 and from 70; from never drops
                    // below 0, so qty 120 gives 120 and 0. A negative qty moves quantity back.
                    row.set(to, getDynamicBigDecimalValue(row, to).add(qty));
                    row.set(from, getDynamicBigDecimalValue(row, from).subtract(qty).max(BigDecimal.ZERO));
                }
            }
        }
        // Status is recomputed and every loaded order is saved, whether or not a row of it
        // changed.
        orders.values().forEach(PlanWriteBackOrderHelper::updateScheduleStatus);
        SaveServiceHelper.save(orders.values().toArray(new DynamicObject[0]));
    }

    /**
     * 订单排产状态：A 未排产，B 部分排产，C 全部排产。
     */
    public static void updateScheduleStatus(DynamicObject order) {
        BigDecimal unscheduled = BigDecimal.ZERO;
        BigDecimal scheduled = BigDecimal.ZERO;
        for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
            unscheduled = unscheduled.add(getDynamicBigDecimalValue(row, "unscheduledqty"));
            // scheduled sums the unlocked scheduled, locked and pushed quantities of all rows;
            // null counts as 0.
            scheduled = scheduled.add(getDynamicBigDecimalValue(row, "scheduledunlockqty")).add(getDynamicBigDecimalValue(row, "locknum"))
                    .add(getDynamicBigDecimalValue(row, "pushnum"));
        }
        // Examples: unscheduled 0 with scheduled 50 gives C, unscheduled 20 with scheduled 50
        // gives B, and scheduled 0 gives A whatever is left unscheduled.
        order.set("schedustatus", unscheduled.signum() == 0 && scheduled.signum() > 0 ? "C" : (scheduled.signum() > 0 ? "B" : "A"));
    }
}
