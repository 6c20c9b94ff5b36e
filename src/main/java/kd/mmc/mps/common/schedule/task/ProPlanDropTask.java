/*
 * Background task of the schedule-plan drop: pushes schedule plans (by bill number) and the plan
 * orders behind schedule plans (by group) to the target order entity through the conversion rules,
 * and feeds back the created order ids, the dropped plan orders and the errors.
 */
package kd.mmc.mps.common.schedule.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;

public class ProPlanDropTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        // Number of the target order entity; conversion rules from mps_schedulplan_s to it are
        // looked up here.
        String entity = (String) params.get("entity");
        // These builders gather ";"-terminated ids and CRLF-terminated error messages, and are fed
        // back as plain strings at the end.
        StringBuilder proPlanTargetIds = new StringBuilder();
        StringBuilder proPlanTargetErrors = new StringBuilder();
        StringBuilder planOrderSuccessIds = new StringBuilder();
        StringBuilder planOrderTargetErrors = new StringBuilder();
        StringBuilder planToMftOrderMap = new StringBuilder();

        // 排产计划直接投放
        String proPlanNums = (String) params.get("proplannums");
        if (StringUtils.isNotBlank(proPlanNums)) {
            // When several rules exist, only the first is used.
            List<ConvertRuleElement> rules = BOTPHelper.getRules("mps_schedulplan_s", entity);
            if (rules.isEmpty()) {
                proPlanTargetErrors.append(ResManager.loadKDString("不存在排产计划与所选目标单相应的转换规则。",
                        "ProPlanDropTask_0", "mmc-mps-common", new Object[0])).append("\r\n");
            } else {
                Map<Long, BigDecimal> planQty = new LinkedHashMap<>(16);
                // proplannums is a ";"-separated list of bill numbers, for example "A;B" becomes
                // billno in (A, B). Bill numbers with no plan simply add no row.
                QFilter filter = new QFilter("billno", "in", Arrays.asList(proPlanNums.split(";")));
                // Each plan is pushed with its schedulebaseqty, keyed by id. The LinkedHashMap
                // keeps the query order.
                for (DynamicObject plan : QueryServiceHelper.query("mps_schedulplan_s", "id,schedulebaseqty", new QFilter[]{filter})) {
                    planQty.put(plan.getLong("id"), plan.getBigDecimal("schedulebaseqty"));
                }
                try {
                    // Only the values of the returned map are recorded, as target ids. Ids are
                    // appended only after the push returns, so a failed push adds none.
                    for (Long targetId : BOTPHelper.push(rules.get(0).getId(), planQty).values()) {
                        proPlanTargetIds.append(targetId).append(";");
                    }
                } catch (KDBizException e) {
                    proPlanTargetErrors.append(e.getMessage()).append("\r\n");
                }
            }
        }

        // 计划订单按组投放：每组 "id,qty,planbillno;"，组间以%分隔
        String groups = (String) params.get("alldropstatusselect");
        // One rule id is used for every group and is not checked here.
        String ruleId = (String) params.get("billtoconfig");
        if (StringUtils.isNotBlank(groups)) {
            // Each group is pushed on its own, so one failing group does not stop the rest. For
            // example, "11,5,P1;12,3,P1;%21,2,P2;" gives two groups, {11→5, 12→3} and {21→2}.
            for (String group : groups.split("%")) {
                Map<Long, BigDecimal> orderQty = new LinkedHashMap<>(16);
                Map<Long, String> orderPlanNo = new HashMap<>(16);
                for (String row : group.split(";")) {
                    if (StringUtils.isNotBlank(row)) {
                        // Each row needs three comma-separated parts: id, quantity and plan bill
                        // number. A short or non-numeric row throws here, outside the catch, and
                        // ends the task.
                        String[] values = row.split(",");
                        // A repeated id within a group keeps the quantity and bill number of its
                        // last row.
                        orderQty.put(Long.parseLong(values[0]), new BigDecimal(values[1]));
                        orderPlanNo.put(Long.parseLong(values[0]), values[2]);
                    }
                }
                // A group made only of blank rows, such as the text after a trailing "%", is
                // skipped without a push.
                if (orderQty.isEmpty()) {
                    continue;
                }
                try {
                    Map<Long, Long> targets = BOTPHelper.push(ruleId, orderQty);
                    for (Map.Entry<Long, Long> target : targets.entrySet()) {
                        planOrderSuccessIds.append(target.getKey()).append(";");
                        // Adds an entry "planbillno,targetId;" for each returned pair, taking the
                        // bill number from the source id.
                        planToMftOrderMap.append(orderPlanNo.get(target.getKey())).append(",").append(target.getValue()).append(";");
                    }
                    // Runs only after a successful push, and deducts every quantity in the group,
                    // not only those keyed in targets.
                    reduceSurplusDropQty(orderQty);
                } catch (KDBizException e) {
                    planOrderTargetErrors.append(e.getMessage()).append("\r\n");
                }
            }
        }

        // The five keys reach the close callback through the TaskInfo data that TaskTrigger passes
        // on.
        Map<String, Object> result = new HashMap<>(8);
        result.put("proPlanTargetIds", proPlanTargetIds.toString());
        result.put("proPlanTargetErrors", proPlanTargetErrors.toString());
        result.put("planOrderSuccessIds", planOrderSuccessIds.toString());
        result.put("planOrderTargetErrors", planOrderTargetErrors.toString());
        result.put("planToMftOrderMap", planToMftOrderMap.toString());
        feedbackCustomdata(result);
    }

    /**
     * 计划订单的剩余待投放数量扣减本次投放数量（未投放过时按订单数量）。
     */
    private void reduceSurplusDropQty(Map<Long, BigDecimal> orderQty) {
        List<DynamicObject> orders = new ArrayList<>(orderQty.size());
        for (DynamicObject order : BusinessDataServiceHelper.load("mrp_planorder", "surplusdropqty,orderqty",
                new QFilter[]{new QFilter("id", "in", orderQty.keySet())})) {
            BigDecimal surplus = order.getBigDecimal("surplusdropqty");
            // A null or zero surplus is taken as never dropped, and the order quantity is used
            // instead. With orderqty 10 and a drop of 4, surplus 0 becomes 6. A later drop of 6
            // leaves 0, and the next drop starts again from 10.
            if (surplus == null || surplus.signum() == 0) {
                surplus = order.getBigDecimal("orderqty");
            }
            // Only orders whose ids are in orderQty are loaded, so the lookup finds a quantity for
            // each of them.
            order.set("surplusdropqty", surplus.subtract(orderQty.get(order.getLong("id"))));
            orders.add(order);
        }
        // All changed plan orders are saved in one call once every one has been adjusted.
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
    }
}
