/*
 * Writes the business operation log of scheduling changes (mps_operatelog), one record per change.
 */
package kd.mmc.mps.business.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Each map becomes one record in list order, and all records are saved together at the end; an
 * empty list still reaches save, with an empty array.
 */
public class OperateLogHelper {

    /**
     * 每个Map一条日志：createorg、operateentity、operatenum、operatename、operatedesc、opentityid。
     */
    public static void genOperateLog(List<Map<String, Object>> logs) {
        DynamicObject[] records = new DynamicObject[logs.size()];
        for (int i = 0; i < logs.size(); i++) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("mps_operatelog");
            for (Map.Entry<String, Object> field : logs.get(i).entrySet()) {
                // Map keys are used as field names as they stand. The operator and operatetime are
                // set after the map, so any map entry with either name is overwritten.
                record.set(field.getKey(), field.getValue());
            }
            record.set("operator", RequestContext.get().getCurrUserId());
            record.set("operatetime", new Date());
            records[i] = record;
        }
        SaveServiceHelper.save(records);
    }
}
