// Replacement for the outside MRP module's remote service IRunCPSService. startCPSUpdate starts a
// kitting calculation of the given plans under a strategy: the engine itself is not rebuilt; it
// writes the run's mrp_caculate_log (finished, status "A") and gives its id.
package kd.mmc.mrp.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RunCPSServiceImpl {
    public Long startCPSUpdate(Long planproId, String entity, List<Long[]> ids, Map<String, Object> params, Boolean async) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_caculate_log");
        log.set("number", CodeRuleServiceHelper.getNumber("mrp_caculate_log", log, null));
        log.set("calculatestatus", "A");
        if (log.getDynamicObjectType().getProperty("enddate") != null || !log.getDynamicObjectType().isStrict()) {
            log.set("enddate", new Date());
        }
        SaveServiceHelper.save(new DynamicObject[]{log});
        return (Long) log.getPkValue();
    }
}
