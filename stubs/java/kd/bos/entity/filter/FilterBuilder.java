// Stand-in for the host platform: turns a FilterCondition into a QFilter on an entity. A compare
// type is a QFilter operator, or the code "67" the callers use for equality.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        String logic = "0";
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = "67".equals(row.getCompareType()) ? "=" : row.getCompareType();
            List<Object> values = new ArrayList<>();
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            Object value = "in".equals(cp) || "not in".equals(cp) ? values : (values.isEmpty() ? null : values.get(0));
            QFilter f = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(logic)) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
            logic = row.getLogic();
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
