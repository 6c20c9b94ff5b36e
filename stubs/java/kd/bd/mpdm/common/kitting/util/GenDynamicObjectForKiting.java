// Replacement for the outside master-data module's kitting helper: creates and saves an org's
// default stock supply policy (every inventory status and type of the store) and its default
// kitting strategy (number YS_POM_QTFX-001, demand source mps_schedulplan_s).
package kd.bd.mpdm.common.kitting.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GenDynamicObjectForKiting {
    public static DynamicObject genStockSupplyPolicyDyn(Long orgId) {
        DynamicObject policy = head("mrp_stocksupply_policy", orgId, CodeRuleServiceHelper.getNumber("mrp_stocksupply_policy", null, null));
        for (DynamicObject status : QueryServiceHelper.query("bd_invstatus", "id", new QFilter[0])) {
            policy.getDynamicObjectCollection("entryentity2").addNew().set("stocktype1", status.get("id"));
        }
        for (DynamicObject type : QueryServiceHelper.query("bd_invtype", "id", new QFilter[0])) {
            policy.getDynamicObjectCollection("stockstypeentity").addNew().set("stocktype", type.get("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{policy});
        return policy;
    }

    public static DynamicObject genCpsPlanProDyn(Long orgId, DynamicObject stockSupplyPolicy) {
        DynamicObject planpro = head("mrp_cps_planpro", orgId, "YS_POM_QTFX-001");
        planpro.set("mftorderdefault", Boolean.TRUE);
        DynamicObject demand = planpro.getDynamicObjectCollection("entryentity").addNew();
        demand.set("entrydemandsrc", "mps_schedulplan_s");
        demand.set("entryismrpoperat", Boolean.FALSE);
        DynamicObject orgEntry = planpro.getDynamicObjectCollection("orgentryentity").addNew();
        orgEntry.set("entryorg", orgId);
        orgEntry.set("entryinvstrategy", stockSupplyPolicy);
        SaveServiceHelper.save(new DynamicObject[]{planpro});
        return planpro;
    }

    private static DynamicObject head(String entity, Long orgId, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("createorg", orgId);
        obj.set("status", "C");
        obj.set("enable", "1");
        return obj;
    }
}
