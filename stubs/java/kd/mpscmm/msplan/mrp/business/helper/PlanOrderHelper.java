// Replacement for the outside MRP module's plan-order helper: the plan-order drop configurations
// (mrp_dropconfigure: org, entryentity of ordertype and targetbill) of an organization.
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanOrderHelper {
    public static Map<Object, DynamicObject> getDropConfigures(Long orgId) {
        return BusinessDataServiceHelper.loadFromCache("mrp_dropconfigure", new QFilter[]{new QFilter("org.id", "=", orgId)});
    }
}
