// Replacement for the outside MRP module's data-source query model: the entity a registered
// resource reads, its select fields ("(path) column") and its filters.
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {
    private final String mt;
    private final List<String> selFields;
    private final QFilter[] qFilters;

    public FetchDataQueryModule(String mt, List<String> selFields, QFilter[] qFilters) {
        this.mt = mt;
        this.selFields = selFields;
        this.qFilters = qFilters;
    }

    public String getMt() {
        return mt;
    }

    public List<String> getSelFields() {
        return selFields;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    /** The select fields as one query field list. */
    public String getOql() {
        return String.join(",", selFields);
    }
}
