// Stand-in for the host platform: a query condition, evaluated in memory by the store.
// and/or change the receiver and return it; a null argument is skipped.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    /** Fields a full-text match looks in; null for a plain condition. */
    private String[] ftFields;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /**
     * In this stub, matchAll is ignored and only the first value is searched for, whereas the
     * platform's full-text condition uses every value given, with matchAll deciding whether all of
     * them or any of them must match.
     */
    public static QFilter ftlike(boolean matchAll, String[] values, String[] fields) {
        QFilter f = new QFilter(fields.length > 0 ? fields[0] : "", "ftlike", values.length > 0 ? values[0] : "");
        f.ftFields = fields;
        return f;
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** Every field path this condition and its nested ones read. */
    public List<String> properties() {
        List<String> list = new ArrayList<>();
        if (ftFields != null) {
            for (String f : ftFields) {
                list.add(f);
            }
        } else {
            list.add(property);
        }
        for (Object[] n : nests) {
            list.addAll(((QFilter) n[1]).properties());
        }
        return list;
    }

    /** True when a row passes, reading each field path through the resolver (a path may give several values). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean ok = testSelf(resolver);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            ok = "and".equals(n[0]) ? ok && f.test(resolver) : ok || f.test(resolver);
        }
        return ok;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if (ftFields != null) {
            String needle = String.valueOf(value).toLowerCase();
            for (String f : ftFields) {
                for (Object v : resolver.apply(f)) {
                    if (v != null && String.valueOf(Values.key(v)).toLowerCase().contains(needle)) {
                        return true;
                    }
                }
            }
            return false;
        }
        List<Object> found = property.matches("\\d+") ? List.of(Long.parseLong(property)) : resolver.apply(property);
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.stream().allMatch(Values::isEmpty);
            case "is not null":
                return !found.isEmpty() && found.stream().anyMatch(v -> !Values.isEmpty(v));
            case "not in":
                return found.stream().noneMatch(v -> in(v, value));
            case "!=":
            case "<>":
                return found.isEmpty() ? value != null : found.stream().noneMatch(v -> Values.same(v, value));
            default:
                for (Object v : found.isEmpty() ? java.util.Collections.singletonList(null) : found) {
                    if (matches(v)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                // an empty number or reference column holds 0 in the database
                return Values.same(v, value) || v == null && value instanceof Number && ((Number) value).doubleValue() == 0;
            case "in":
                return in(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "like":
            case "ftlike":
                return v != null && like(String.valueOf(Values.key(v)), String.valueOf(value));
            case "not like":
                return v == null || !like(String.valueOf(Values.key(v)), String.valueOf(value));
            default:
                throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return s.contains(pattern);
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(re.toString());
    }

    public static List<Object> list(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }

    private static boolean in(Object v, Object values) {
        for (Object o : list(values)) {
            if (Values.same(v, o)) {
                return true;
            }
        }
        return false;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject j = new JSONObject();
        j.put("p", property);
        j.put("cp", cp);
        Object v = value;
        if (v instanceof java.util.Date) {
            j.put("d", ((java.util.Date) v).getTime());
        } else {
            j.put("v", v != null && v.getClass().isArray() ? list(v) : v);
        }
        if (ftFields != null) {
            j.put("ft", ftFields);
        }
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            JSONObject nj = ((QFilter) n[1]).toJson();
            nj.put("op", n[0]);
            ns.add(nj);
        }
        j.put("n", ns);
        return j;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject j) {
        Object v = j.containsKey("d") ? new java.util.Date(j.getLongValue("d")) : j.get("v");
        QFilter f = new QFilter(j.getString("p"), j.getString("cp"), v);
        if (j.containsKey("ft")) {
            f.ftFields = j.getJSONArray("ft").toJavaList(String.class).toArray(new String[0]);
        }
        for (Object o : j.getJSONArray("n")) {
            JSONObject nj = (JSONObject) o;
            f.nests.add(new Object[]{nj.getString("op"), fromJson(nj)});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (ftFields != null) {
            sb.append(String.join("|", ftFields)).append(" ftlike ").append(value);
        } else {
            sb.append(property).append(' ').append(cp);
            if (!cp.startsWith("is ")) {
                sb.append(' ').append(value != null && value.getClass().isArray() ? list(value) : (value instanceof String ? "'" + value + "'" : Values.show(value)));
            }
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
