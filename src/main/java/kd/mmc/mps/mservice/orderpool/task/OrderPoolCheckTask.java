/*
 * The order check or product check the order pool list runs as a background job: each chosen
 * order is checked against the check items of its planning org's default run plan, gets its
 * result fields and a check detail bill, and the list is told the outcome as {msg, msgType, showTime}.
 */
package kd.mmc.mps.mservice.orderpool.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderPoolCheckTask extends AbstractTask {

    private static final String PROJECT = "mmc-mps-mservice";
    private static final String ORDER_ENTITY = "mps_orderpoolmodel";
    private static final String DETAIL_ENTITY = "mps_checkdetail";
    /** Check results of an order, a check item and a detail bill. */
    private static final String PASSED = "A";
    private static final String ABNORMAL = "B";

    /**
     * params: checkType "1" (order check) or "2" (product check), orgId, and bizIds, the order ids
     * as the text of a set, e.g. "[101, 102]". The run plan's entry of check rows for that kind
     * names the check items; an item passes when the order's field named by its checkfield holds a
     * value.
     */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        String checkType = String.valueOf(params.get("checkType"));
        String kind = "2".equals(checkType) ? "product" : "order";
        long orgId = Long.parseLong(String.valueOf(params.get("orgId")));

        DynamicObject runPlan = BusinessDataServiceHelper.loadSingle("mps_orderpoolrunplan",
                kind + "checkscheme,entryentity_" + kind + "check." + kind + "checkitem",
                new QFilter[]{new QFilter("createorg.id", "=", orgId), new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1"), new QFilter("isdefaultscheme", "=", "1")});
        DynamicObjectCollection items = runPlan == null ? null
                : runPlan.getDynamicObjectCollection("entryentity_" + kind + "check");
        if (items == null || items.isEmpty()) {
            feedback(ResManager.loadKDString("默认订单履约运行方案没有检查项，无法检查。", "OrderPoolCheckTask_0",
                    PROJECT, new Object[0]), "errorNotice", null);
            return;
        }

        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDER_ENTITY, "", new QFilter[]{
                new QFilter("id", "in", parseIds(String.valueOf(params.get("bizIds"))))});
        if (orders.length == 0) {
            feedback(ResManager.loadKDString("所选订单已不存在。", "OrderPoolCheckTask_1", PROJECT, new Object[0]),
                    "showMess", null);
            return;
        }

        DynamicObject scheme = runPlan.getDynamicObject(kind + "checkscheme");
        int abnormal = 0;
        for (DynamicObject order : orders) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(DETAIL_ENTITY);
            detail.set("billno", CodeRuleServiceHelper.getNumber(DETAIL_ENTITY, detail, null));
            detail.set("order", order);
            detail.set("checktype", checkType);
            detail.set("checktime", new Date());
            List<String> problems = new ArrayList<>();
            for (DynamicObject itemRow : items) {
                DynamicObject item = itemRow.getDynamicObject(kind + "checkitem");
                if (item == null) {
                    continue;
                }
                String field = item.getString("checkfield");
                boolean passed = StringUtils.isNotEmpty(field)
                        && order.getDynamicObjectType().getProperty(field) != null && hasValue(order.get(field));
                DynamicObject row = detail.getDynamicObjectCollection("entryentity").addNew();
                row.set("checkitem", item.getString("name"));
                row.set("checkfield", field);
                row.set("itemresult", passed ? PASSED : ABNORMAL);
                if (!passed) {
                    String info = ResManager.loadKDString("%1$s：%2$s未维护", "OrderPoolCheckTask_2", PROJECT,
                            item.getString("name"), field);
                    row.set("checkinfo", info);
                    problems.add(info);
                }
            }
            detail.set("checkresult", problems.isEmpty() ? PASSED : ABNORMAL);
            SaveServiceHelper.save(new DynamicObject[]{detail});

            abnormal += problems.isEmpty() ? 0 : 1;
            order.set(kind + "checkresult", problems.isEmpty() ? PASSED : ABNORMAL);
            order.set(kind + "abnormalinfo", String.join("；", problems));
            order.set(kind + "checkdetail", detail.getString("billno"));
            order.set(kind + "checkdetailid", detail);
            order.set(kind + "resourcecheck", scheme == null ? "" : scheme.getString("name"));
        }
        SaveServiceHelper.save(orders);

        feedback(ResManager.loadKDString("检查完成：共%1$s条，通过%2$s条，异常%3$s条。", "OrderPoolCheckTask_3", PROJECT,
                orders.length, orders.length - abnormal, abnormal), "successNotice", 3000);
    }

    /** The outcome the list shows: msgType errorNotice, showMess or successNotice (shown showTime ms). */
    private void feedback(String msg, String msgType, Integer showTime) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("msg", msg);
        data.put("msgType", msgType);
        if (showTime != null) {
            data.put("showTime", showTime);
        }
        feedbackCustomdata(data);
    }

    /** "[101, 102]" gives 101 and 102. */
    private static List<Long> parseIds(String text) {
        List<Long> ids = new ArrayList<>();
        for (String part : text.replace("[", "").replace("]", "").split(",")) {
            if (StringUtils.isNotBlank(part)) {
                ids.add(Long.parseLong(part.trim()));
            }
        }
        return ids;
    }

    private static boolean hasValue(Object value) {
        if (value instanceof String) {
            return StringUtils.isNotBlank((String) value);
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null;
    }
}
