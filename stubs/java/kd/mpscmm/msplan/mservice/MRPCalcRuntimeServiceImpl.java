// Replacement for the outside MRP module's remote service IMRPCalcRuntimeService. startCalc runs the
// calculation of the runner key: the static method "class#method(log)" its run-mode metadata names
// under "calculation" (none: the engine itself is not rebuilt), then moves the log from "D" to "A",
// or to "B" when the calculation throws, with its end time.
package kd.mpscmm.msplan.mservice;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import host.Meta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcRuntimeServiceImpl {

    public Object startCalc(Object logId, Object ctx, Long orgId, String orgName, String runnerKey, String formName, String logEntity) {
        return startCalc(logId, ctx, orgId, orgName, runnerKey, formName, logEntity, Boolean.FALSE);
    }

    public Object startCalc(Object logId, Object ctx, Long orgId, String orgName, String runnerKey, String formName, String logEntity, Boolean async) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(logId)), logEntity);
        String status = "A";
        Meta runner = Meta.of(runnerKey);
        String calculation = runner == null ? null : runner.json.getString("calculation");
        try {
            if (calculation != null) {
                String[] cm = calculation.split("#");
                Class.forName(cm[0]).getMethod(cm[1], DynamicObject.class).invoke(null, log);
            }
        } catch (InvocationTargetException e) {
            LogFactory.getLog(MRPCalcRuntimeServiceImpl.class).error("calculation " + runnerKey + " failed", e.getCause());
            status = "B";
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run calculation " + calculation, e);
        }
        log.set("calculatestatus", status);
        if (log.getDynamicObjectType().getProperty("enddate") != null || !log.getDynamicObjectType().isStrict()) {
            log.set("enddate", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getPkValue();
    }
}
