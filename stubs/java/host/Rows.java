// Stand-in machinery: the in-memory DataSet over a list of rows.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class Rows implements DataSet {
    private final List<String> names;
    private final List<Object[]> data;
    private int pos;

    public Rows(List<String> names, List<Object[]> data) {
        this.names = names;
        this.data = data;
    }

    /** From flat query rows: column name to value. */
    public static Rows of(List<String> names, List<Map<String, Object>> maps) {
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = m.get(names.get(i));
            }
            data.add(r);
        }
        return new Rows(names, data);
    }

    @Override
    public RowMeta getRowMeta() {
        return new RowMeta(names);
    }

    @Override
    public DataSet copy() {
        return new Rows(names, new ArrayList<>(data.subList(pos, data.size())));
    }

    @Override
    public boolean hasNext() {
        return pos < data.size();
    }

    @Override
    public Row next() {
        return new R(data.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        pos = data.size();
    }

    private int index(String field) {
        return getRowMeta().getFieldIndex(field);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> keys = fields == null ? new ArrayList<>() : List.of(fields);
        List<String[]> aggs = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                aggs.add(new String[]{"sum", field});
                return this;
            }

            @Override
            public GroupbyDataSet min(String field) {
                aggs.add(new String[]{"min", field});
                return this;
            }

            @Override
            public DataSet finish() {
                Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
                while (hasNext()) {
                    Object[] r = data.get(pos++);
                    List<Object> key = new ArrayList<>();
                    for (String k : keys) {
                        key.add(r[index(k)]);
                    }
                    Object[] g = groups.get(key);
                    if (g == null) {
                        g = new Object[keys.size() + aggs.size()];
                        for (int i = 0; i < keys.size(); i++) {
                            g[i] = key.get(i);
                        }
                        for (int i = 0; i < aggs.size(); i++) {
                            g[keys.size() + i] = r[index(aggs.get(i)[1])];
                        }
                        groups.put(key, g);
                        continue;
                    }
                    for (int i = 0; i < aggs.size(); i++) {
                        Object v = r[index(aggs.get(i)[1])];
                        Object cur = g[keys.size() + i];
                        if ("sum".equals(aggs.get(i)[0])) {
                            BigDecimal a = cur == null ? BigDecimal.ZERO : Values.toDecimal(cur);
                            g[keys.size() + i] = v == null ? a : a.add(Values.toDecimal(v));
                        } else if (v != null && (cur == null || Values.compare(v, cur) < 0)) {
                            g[keys.size() + i] = v;
                        }
                    }
                }
                List<String> outNames = new ArrayList<>(keys);
                for (String[] a : aggs) {
                    outNames.add(a[1]);
                }
                return new Rows(outNames, new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        // Only another Rows can be joined here: any other DataSet fails this cast, though the
        // DataSet interface's leftJoin takes any DataSet.
        Rows right = (Rows) other;
        List<String[]> on = new ArrayList<>();
        List<String> picked = new ArrayList<>();
        List<String> pickedRight = new ArrayList<>();
        return new JoinDataSet() {
            @Override
            public JoinDataSet on(String leftField, String rightField) {
                on.add(new String[]{leftField, rightField});
                return this;
            }

            @Override
            public JoinDataSet select(String[] leftFields, String[] rightFields) {
                picked.addAll(List.of(leftFields));
                pickedRight.addAll(List.of(rightFields));
                return this;
            }

            @Override
            public DataSet finish() {
                List<String> outNames = new ArrayList<>(picked);
                outNames.addAll(pickedRight);
                List<Object[]> rightRows = new ArrayList<>(right.data.subList(right.pos, right.data.size()));
                List<Object[]> out = new ArrayList<>();
                while (hasNext()) {
                    Object[] l = data.get(pos++);
                    boolean matched = false;
                    for (Object[] r : rightRows) {
                        boolean ok = true;
                        for (String[] o : on) {
                            ok &= Values.same(l[index(o[0])], r[right.index(o[1])]);
                        }
                        if (ok) {
                            matched = true;
                            out.add(join(l, r));
                        }
                    }
                    if (!matched) {
                        out.add(join(l, null));
                    }
                }
                return new Rows(outNames, out);
            }

            private Object[] join(Object[] l, Object[] r) {
                Object[] j = new Object[picked.size() + pickedRight.size()];
                for (int i = 0; i < picked.size(); i++) {
                    j[i] = l[index(picked.get(i))];
                }
                for (int i = 0; i < pickedRight.size(); i++) {
                    j[picked.size() + i] = r == null ? null : r[right.index(pickedRight.get(i))];
                }
                return j;
            }
        };
    }

    private class R implements Row {
        private final Object[] values;

        R(Object[] values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[index(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public String getString(int index) {
            Object v = values[index];
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(int index) {
            Object v = values[index];
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : Values.toLong(v);
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : (int) Values.toLong(v);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : Values.toBoolean(v);
        }
    }
}
