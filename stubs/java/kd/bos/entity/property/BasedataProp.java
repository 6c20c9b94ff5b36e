// Stand-in for the host platform: a base-data (reference) field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {
    /** Filter the field's own metadata adds to its picker (empty in the stand-in). */
    private kd.bos.orm.query.QFilter filter;

    /** The filters the field's metadata sets on its picker (none in the stand-in). */
    public java.util.List<kd.bos.orm.query.QFilter> buildCoreFilterByString(kd.bos.entity.datamodel.IDataModel model) {
        java.util.List<kd.bos.orm.query.QFilter> list = new java.util.ArrayList<>();
        if (filter != null) {
            list.add(filter);
        }
        return list;
    }

    public kd.bos.orm.query.QFilter getFilter() {
        return filter;
    }

    public void setFilter(kd.bos.orm.query.QFilter filter) {
        this.filter = filter;
    }
}
