/*
 * The organizations of the planning organization view.
 */
package kd.mmc.mps.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PlanViewOrgHelper {

    /**
     * 计划组织视图下的组织ID。
     */
    public static Set<Long> getOrgIdsByPlanView() {
        // The set removes duplicate ids, and it is empty when no org has isplan set.
        Set<Long> orgIds = new HashSet<>();
        // Each call queries the database afresh, and only the id is selected.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("isplan", "=", Boolean.TRUE)})) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
