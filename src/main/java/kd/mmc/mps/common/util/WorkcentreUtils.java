/*
 * Work centres and the combined (合班) work centres they belong to: a work centre whose
 * totalworkcenter names another centre is scheduled under that combined centre.
 */
package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WorkcentreUtils {
    /**
     * The work centre entity queried and loaded by this class.
     */
    private static final String WORKCENTRE = "mpdm_workcentre";

    /**
     * 组织 -> 合班工作中心 -> 其成员工作中心。
     */
    public static Map<Long, Map<Long, Set<Long>>> getOrgWorkcenter() {
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = new HashMap<>(16);
        // Only centres with totalworkcenter set are read, so a combined centre that is not itself
        // a member appears only as a key.
        for (DynamicObject centre : QueryServiceHelper.query(WORKCENTRE, "id,createorg,totalworkcenter",
                new QFilter[]{new QFilter("totalworkcenter", "is not null", null)})) {
            // Members are grouped by the org that created them and then by their combined centre.
            orgWorkcenter.computeIfAbsent(centre.getLong("createorg"), k -> new HashMap<>(16))
                    .computeIfAbsent(centre.getLong("totalworkcenter"), k -> new HashSet<>(16)).add(centre.getLong("id"));
        }
        return orgWorkcenter;
    }

    /**
     * 工作中心在组织下所属的合班工作中心，不属于合班时为null。
     */
    public static Long getTotalWorkcenter(Map<Long, Map<Long, Set<Long>>> orgWorkcenter, long workcentreId, long orgId) {
        // An org missing from the map falls back to an empty map, which gives null. Each centre is
        // read with one totalworkcenter, so at most one set holds it.
        for (Map.Entry<Long, Set<Long>> total : orgWorkcenter.getOrDefault(orgId, new HashMap<>(0)).entrySet()) {
            if (total.getValue().contains(workcentreId)) {
                return total.getKey();
            }
        }
        return null;
    }

    /**
     * 工作中心，不存在时为null。
     */
    public static DynamicObject getWorkCenter(Long workcentreId) {
        // Loaded through the platform cache by id, so repeated calls may skip the database.
        return BusinessDataServiceHelper.loadFromCache(new Object[]{workcentreId}, WORKCENTRE).get(workcentreId);
    }
}
