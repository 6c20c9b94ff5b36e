// Replacement for the outside MRP module's data-source fetch: builds the query of a registered
// resource (mrp_resource_dataconfig) from its config in the store, and shapes the queried rows into
// demand columns: the standard demand fields keep their name, any other mapped field becomes an
// "entryentity.<field>" column.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.mservice.planengine.enums.DefaultField;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {
    /**
     * The config names the source bill (billfieldtransfer.srcbill), its field mapping
     * (billfieldtransfer.entryentity: srcfield -> targetfield) and its conditions
     * (filterentry: field, compare, value). The variables are those a runtime calculation gives;
     * forms give none.
     */
    public static FetchDataQueryModule getQueryModuleByModel(long resId, Map<String, Object> variables) {
        return getQueryModuleByModel(resId, variables, null);
    }

    public static FetchDataQueryModule getQueryModuleByModel(long resId, Map<String, Object> variables, QFilter filter) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(resId, "mrp_resource_dataconfig");
        DynamicObject transfer = config.getDynamicObject("billfieldtransfer");
        List<String> selFields = new ArrayList<>();
        for (DynamicObject map : transfer.getDynamicObjectCollection("entryentity")) {
            selFields.add("(" + map.getString("srcfield") + ") " + map.getString("targetfield").toLowerCase(Locale.ENGLISH));
        }
        List<QFilter> filters = new ArrayList<>();
        DynamicObjectCollection conditions = config.getDynamicObjectCollection("filterentry");
        if (conditions != null) {
            for (DynamicObject c : conditions) {
                filters.add(new QFilter(c.getString("field"), c.getString("compare"), c.get("value")));
            }
        }
        if (filter != null) {
            filters.add(filter);
        }
        return new FetchDataQueryModule(transfer.getString("srcbill"), selFields, filters.toArray(new QFilter[0]));
    }

    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet raw) {
        Set<String> standard = new HashSet<>();
        for (DefaultField.RequireField f : DefaultField.RequireField.values()) {
            standard.add(f.getName().toLowerCase(Locale.ENGLISH));
        }
        List<String> names = new ArrayList<>();
        for (String n : raw.getRowMeta().getFieldNames()) {
            String col = n.toLowerCase(Locale.ENGLISH);
            names.add(standard.contains(col) ? col : "entryentity." + col);
        }
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = raw) {
            while (ds.hasNext()) {
                Row r = ds.next();
                Object[] values = new Object[names.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = r.get(i);
                }
                rows.add(values);
            }
        }
        return new host.Rows(names, rows);
    }
}
