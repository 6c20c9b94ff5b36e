// Stand-in for the host platform: which base-data rows an org may use. A row is usable by an org
// when its createorg/useorg/org is that org, or when it names no org.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import host.Query;
import host.Store;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private static final String[] ORG_FIELDS = {"createorg", "useorg", "org"};

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, List.of(orgId == null ? 0L : orgId), false);
    }

    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSub) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows(entity)) {
            boolean named = false;
            boolean usable = false;
            for (String f : ORG_FIELDS) {
                Object org = row.get(f);
                if (org == null || Values.isEmpty(org)) {
                    continue;
                }
                named = true;
                for (Object o : org instanceof Collection ? (Collection<?>) org : List.of(org)) {
                    for (Long id : orgIds) {
                        usable |= Values.same(o, id);
                    }
                }
            }
            if (!named || usable) {
                ids.add(row.get("id"));
            }
        }
        return new QFilter("id", "in", ids);
    }

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[]{getBaseDataFilter(entity, orgId), filter});
    }

    /**
     * Does nothing in this stub, which keeps no cache of base data, unlike the platform, whose
     * call clears the cached base data of the given object.
     */
    public static void clearCache(DynamicObject obj) {
    }

    /** The units a material may be measured in: its base unit and the units of its conversion rows. */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String type, Boolean onlyAssist) {
        List<Long> units = new ArrayList<>();
        if (!Boolean.TRUE.equals(onlyAssist) && baseUnitId != null && baseUnitId != 0L) {
            units.add(baseUnitId);
        }
        for (Map<String, Object> r : Query.select("bd_multimeasureunit", "measureunitid.id unit", new QFilter[]{new QFilter("materialid.id", "=", materialId)}, null, -1)) {
            Long u = Values.toLong(r.get("unit"));
            if (!units.contains(u)) {
                units.add(u);
            }
        }
        return units;
    }
}
