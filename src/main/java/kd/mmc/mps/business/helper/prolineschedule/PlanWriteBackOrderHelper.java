/*
 * Builds the write-back models that hand schedule-plan quantities on to their pending production
 * orders, and orders those orders for spending.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.enums.ManualDetailStatusEnum;
import kd.mmc.mps.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.mps.common.model.ManualScheduleDetailModel;
import kd.mmc.mps.common.model.PlanWriteBackOrderModel;

public class PlanWriteBackOrderHelper {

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
        addModels(context, SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER, plan -> String.valueOf(plan.getLong("sourceorderid")),
                (plan, order) -> plan.getLong("sourceorderid") == order.getLong("id"));
    }

    private static void addModels(PlanWriteBackOrderContext context, SchedulePlanDataSourceEnum dataSource,
                                  Function<DynamicObject, String> orderKey, BiPredicate<DynamicObject, DynamicObject> belongs) {
        Map<String, PlanWriteBackOrderModel> models = new LinkedHashMap<>(16);
        for (DynamicObject plan : context.getPlanInfo()) {
            if (!StringUtils.equals(plan.getString("datasource"), dataSource.getValue())) {
                continue;
            }
            long lineId = plan.getLong("scheduleline_id");
            PlanWriteBackOrderModel model = models.computeIfAbsent(orderKey.apply(plan) + "_" + lineId, k -> {
                PlanWriteBackOrderModel m = new PlanWriteBackOrderModel(lineId);
                for (DynamicObject order : context.getOrderMap().values()) {
                    if (belongs.test(plan, order)) {
                        m.getOrderIdList().add(order.getLong("id"));
                    }
                }
                return m;
            });
            model.setScheduleQty(model.getScheduleQty().add(getDynamicBigDecimalValue(plan, "scheduleqty")));
            model.getPlanNoList().add(plan.getString("billno"));
        }
        context.getWriteBackModelList().addAll(models.values());
    }

    /**
     * 模型订单的回写顺序：需求日期早的先回写，同日按单据编号。
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context, PlanWriteBackOrderModel model) {
        List<Long> orderIds = new ArrayList<>(model.getOrderIdList());
        Map<Long, DynamicObject> orderMap = context.getOrderMap();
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
     * Checks a new quantity of a plan against its orders: the orders of its merge key in the latest
     * run, against the quantities the temporary document of the parameter schedules for them with
     * this plan at the new quantity. Blank when it fits, else the message.
     */
    public static String judgeOverOrderQty(ManualScheduleDetailModel detailModel, BigDecimal newQty, long paramId) {
        DynamicObjectCollection orders = QueryServiceHelper.query("mps_unscheduledorders", "ctxid,orderqty",
                new QFilter[]{new QFilter("mergekey", "=", detailModel.getMergeKey())}, "ctxid desc");
        BigDecimal orderQty = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            if (order.getLong("ctxid") == orders.get(0).getLong("ctxid")) {
                orderQty = orderQty.add(order.getBigDecimal("orderqty"));
            }
        }
        QFilter filter = new QFilter("paramid", "=", paramId)
                .and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()))
                .and(new QFilter("entryentity.mergekey", "=", detailModel.getMergeKey()));
        BigDecimal scheduled = newQty.subtract(detailModel.getScheduleQty() == null ? BigDecimal.ZERO : detailModel.getScheduleQty());
        for (DynamicObject plan : QueryServiceHelper.query("mps_scheduleplan_manual", "entryentity.scheduleqty qty", new QFilter[]{filter})) {
            scheduled = scheduled.add(plan.getBigDecimal("qty"));
        }
        if (scheduled.compareTo(orderQty) <= 0) {
            return "";
        }
        return ResManager.loadKDString("排产数量超出订单数量：订单数量%1$s，排产数量%2$s。", "PlanWriteBackOrderHelper_0", "mmc-mps-business",
                new Object[]{orderQty.stripTrailingZeros().toPlainString(), scheduled.stripTrailingZeros().toPlainString()});
    }
}
