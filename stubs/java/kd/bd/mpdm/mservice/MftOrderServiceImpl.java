// Replacement for the outside master-data module's remote service IMftOrderService: changes entry
// rows of manufacturing orders. Each change map's keys are the entry fields to set on that row.
package kd.bd.mpdm.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MftOrderServiceImpl {

    /** Sets the given values on each order entry row; per entry id: success "true"/"false" and a message. */
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> changes, String entity) {
        Map<Long, Map<String, Object>> results = new HashMap<>();
        for (Map.Entry<Long, Map<String, Object>> change : changes.entrySet()) {
            Map<String, Object> result = new HashMap<>();
            results.put(change.getKey(), result);
            DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "id,entryentity",
                    new QFilter[]{new QFilter("entryentity.id", "=", change.getKey())});
            if (orders.length == 0) {
                result.put("success", "false");
                result.put("message", String.format("生产工单分录%s不存在。", change.getKey()));
                continue;
            }
            for (DynamicObject row : orders[0].getDynamicObjectCollection("entryentity")) {
                if (Long.valueOf(row.getLong("id")).equals(change.getKey())) {
                    for (Map.Entry<String, Object> value : change.getValue().entrySet()) {
                        row.set(value.getKey(), value.getValue());
                    }
                }
            }
            SaveServiceHelper.save(orders);
            result.put("success", "true");
            result.put("message", "");
        }
        return results;
    }
}
