// Stand-in for the host platform: builds an SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        for (Object a : args) {
            params.add(a);
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(field).append(" in (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        sql.append(")");
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
