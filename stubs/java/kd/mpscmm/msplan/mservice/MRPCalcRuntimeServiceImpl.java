// Replacement for the outside MRP module's remote service IMRPCalcRuntimeService. startCalc runs the
// calculation named by its runner key: the calculation a module registers here for that key (none
// by default: the engine itself is not rebuilt), then moves the log from "D" to "A", or to "B"
// when the calculation throws, with its end time.
package kd.mpscmm.msplan.mservice;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeServiceImpl {
    private static final Map<String, Consumer<DynamicObject>> CALCULATIONS = new HashMap<>();

    /** Registers the stand-in calculation of a runner key; it gets the log and may fill it. */
    public static void register(String runnerKey, Consumer<DynamicObject> calculation) {
        CALCULATIONS.put(runnerKey, calculation);
    }

    public Object startCalc(Object logId, Object ctx, Long orgId, String orgName, String runnerKey, String formName, String logEntity) {
        return startCalc(logId, ctx, orgId, orgName, runnerKey, formName, logEntity, Boolean.FALSE);
    }

    public Object startCalc(Object logId, Object ctx, Long orgId, String orgName, String runnerKey, String formName, String logEntity, Boolean async) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(logId)), logEntity);
        String status = "A";
        try {
            Consumer<DynamicObject> calculation = CALCULATIONS.get(runnerKey);
            if (calculation != null) {
                calculation.accept(log);
            }
        } catch (RuntimeException e) {
            kd.bos.logging.LogFactory.getLog(MRPCalcRuntimeServiceImpl.class).error("calculation " + runnerKey + " failed", e);
            if (System.getenv("HOST_TRACE") != null) { e.printStackTrace(); }
            status = "B";
        }
        log.set("calculatestatus", status);
        if (log.getDynamicObjectType().getProperty("enddate") != null || !log.getDynamicObjectType().isStrict()) {
            log.set("enddate", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }
}
