/*
 * Builds the data of the order fulfilment panel: the fulfilment path of one order line, that is
 * the statuses the org's order status configuration shows in the fulfilment view, in their
 * sequence, and for each lot of the line the date it reached each of them.
 */
package kd.mmc.mps.common.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class OrderFulfillViewHelper {

    private static final String ORDER_ENTITY = "mps_orderpoolmodel";
    private static final String STATUS_CFG_ENTITY = "mps_orderstatuscfg";

    /** The panel with no order: no path and no lots. */
    public static Map<String, Object> buildEmptyViewData() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("orderNo", "");
        data.put("orderSeq", "");
        data.put("steps", new ArrayList<String>());
        data.put("lots", new ArrayList<Map<String, Object>>());
        return data;
    }

    /**
     * The panel of an order line. steps are the captions of the configured fulfilment statuses by
     * statusseq; each lot of the line lists them as nodes with the date read from the status's
     * date field, done for every status up to the lot's current one.
     */
    public static Map<String, Object> buildFullViewData(String orderNo, String orderSeq, long orgId) {
        Map<String, Object> data = buildEmptyViewData();
        data.put("orderNo", orderNo);
        data.put("orderSeq", orderSeq == null ? "" : orderSeq);

        List<DynamicObject> steps = loadFulfillSteps(orgId);
        List<String> stepNames = new ArrayList<>(steps.size());
        for (DynamicObject step : steps) {
            stepNames.add(step.getString("fulfillviewdesc"));
        }
        data.put("steps", stepNames);

        QFilter filter = new QFilter("orderno", "=", orderNo);
        if (StringUtils.isNotEmpty(orderSeq)) {
            filter.and(new QFilter("orderseq", "=", orderSeq));
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(ORDER_ENTITY, "lot,orderqty,orderstatus",
                new QFilter[]{filter}, "lot");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> lots = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            DynamicObject status = order.getDynamicObject("orderstatus");
            long reachedSeq = -1L;
            for (DynamicObject step : steps) {
                DynamicObject stepStatus = step.getDynamicObject("orderstatus");
                if (status != null && stepStatus != null && stepStatus.getPkValue().equals(status.getPkValue())) {
                    reachedSeq = step.getLong("statusseq");
                }
            }
            List<Map<String, Object>> nodes = new ArrayList<>(steps.size());
            for (DynamicObject step : steps) {
                long seq = step.getLong("statusseq");
                String dateField = step.getString("datefield");
                Date date = StringUtils.isNotEmpty(dateField)
                        && order.getDynamicObjectType().getProperty(dateField) != null ? order.getDate(dateField) : null;
                Map<String, Object> node = new LinkedHashMap<>();
                node.put("name", step.getString("fulfillviewdesc"));
                node.put("date", date == null ? "" : format.format(date));
                node.put("done", seq <= reachedSeq);
                node.put("current", seq == reachedSeq);
                nodes.add(node);
            }
            Map<String, Object> lot = new LinkedHashMap<>();
            lot.put("lot", order.getString("lot"));
            lot.put("qty", order.getBigDecimal("orderqty"));
            lot.put("status", status == null ? "" : status.getString("name"));
            lot.put("nodes", nodes);
            lots.add(lot);
        }
        data.put("lots", lots);
        return data;
    }

    /** The status rows of the org's audited status configuration that show in the fulfilment view. */
    private static List<DynamicObject> loadFulfillSteps(long orgId) {
        List<DynamicObject> steps = new ArrayList<>();
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(STATUS_CFG_ENTITY, "entryentity",
                new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(STATUS_CFG_ENTITY, orgId),
                        new QFilter("status", "=", "C")});
        if (cfg == null) {
            return steps;
        }
        for (DynamicObject row : cfg.getDynamicObjectCollection("entryentity")) {
            if (row.getBoolean("fulfillviewctrl")) {
                steps.add(row);
            }
        }
        steps.sort(Comparator.comparingLong(row -> row.getLong("statusseq")));
        return steps;
    }
}
