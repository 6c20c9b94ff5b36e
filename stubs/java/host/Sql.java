// Stand-in machinery: applies the plain SQL the plug-ins give (update ... set ... where ..., delete
// from ... where ...) to the store. A table is found through the "table" of an entity or entry in
// the metadata; a column is the field key with "f" in front, fid/fentryid being the row's id.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

/**
 * Runs a narrow subset of SQL against the in-memory store: an update with comma-separated column
 * assignments, or a delete, each with a where clause of "column = value" or "column in (...)"
 * conditions joined by and. Any other statement or condition throws IllegalArgumentException,
 * whereas a database would accept it.
 */
public final class Sql {
    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(.+?)\\s*;?\\s*");

    private Sql() {
    }

    public static int execute(String sql, Object[] params) {
        List<Object> args = new ArrayList<>(List.of(params == null ? new Object[0] : params));
        Matcher m = UPDATE.matcher(sql);
        if (m.matches()) {
            Map<String, Object> sets = new LinkedHashMap<>();
            for (String assign : m.group(2).split(",")) {
                String[] kv = assign.split("=");
                sets.put(field(kv[0].trim()), "?".equals(kv[1].trim()) ? args.remove(0) : literal(kv[1].trim()));
            }
            int n = 0;
            for (Map<String, Object> row : rows(m.group(1), m.group(3), args)) {
                row.putAll(sets);
                n++;
            }
            return n;
        }
        m = DELETE.matcher(sql);
        if (m.matches()) {
            int n = 0;
            for (Map<String, Object> row : rows(m.group(1), m.group(2), args)) {
                n += remove(m.group(1), row) ? 1 : 0;
            }
            return n;
        }
        throw new IllegalArgumentException("the host stand-in cannot run: " + sql);
    }

    private static String field(String column) {
        String c = column.toLowerCase();
        if ("fid".equals(c) || "fentryid".equals(c) || "fdetailid".equals(c)) {
            return "id";
        }
        return c.startsWith("f") ? c.substring(1) : c;
    }

    /**
     * Unlike SQL, a value that is neither a quoted string nor a whole number, such as another
     * column or null, makes Long.parseLong throw. A quoted string only loses its first and last
     * character, so doubled quotes inside it stay doubled.
     */
    private static Object literal(String text) {
        if (text.startsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        return Long.parseLong(text);
    }

    /** The rows of a table (entity or entry rows) matching "col = ?" / "col in (?,..)" joined by and. */
    private static List<Map<String, Object>> rows(String table, String where, List<Object> args) {
        List<Map<String, Object>> candidates = tableRows(table);
        for (String cond : where.split("(?i)\\s+and\\s+")) {
            Matcher in = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*").matcher(cond);
            Matcher eq = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*(\\S+)\\s*").matcher(cond);
            List<Object> wanted = new ArrayList<>();
            String col;
            if (in.matches()) {
                col = field(in.group(1));
                for (String p : in.group(2).split(",")) {
                    wanted.add("?".equals(p.trim()) ? args.remove(0) : literal(p.trim()));
                }
            } else if (eq.matches()) {
                col = field(eq.group(1));
                wanted.add("?".equals(eq.group(2)) ? args.remove(0) : literal(eq.group(2)));
            } else {
                throw new IllegalArgumentException("the host stand-in cannot read the condition: " + cond);
            }
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> row : candidates) {
                for (Object w : wanted) {
                    if (Values.same(row.get(col), w)) {
                        kept.add(row);
                        break;
                    }
                }
            }
            candidates = kept;
        }
        return candidates;
    }

    /** Entity rows when the table is an entity's, entry rows when it is an entry's. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> tableRows(String table) {
        String[] owner = owner(table);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : Store.get().rows(owner[0])) {
            if (owner[1] == null) {
                out.add(row);
            } else if (row.get(owner[1]) instanceof List) {
                out.addAll((List<Map<String, Object>>) row.get(owner[1]));
            }
        }
        return out;
    }

    private static boolean remove(String table, Map<String, Object> target) {
        String[] owner = owner(table);
        if (owner[1] == null) {
            return Store.get().remove(owner[0], target.get("id"));
        }
        for (Map<String, Object> row : Store.get().rows(owner[0])) {
            if (row.get(owner[1]) instanceof List && ((List<?>) row.get(owner[1])).remove(target)) {
                return true;
            }
        }
        return false;
    }

    /** [entity, entry or null] whose metadata names this table. */
    private static String[] owner(String table) {
        for (String id : Meta.all()) {
            Meta m = Meta.of(id);
            if (m == null) {
                continue;
            }
            if (table.equalsIgnoreCase(m.table)) {
                return new String[]{m.entity, null};
            }
            JSONObject entries = m.json.getJSONObject("entries");
            if (entries != null) {
                for (String e : entries.keySet()) {
                    if (table.equalsIgnoreCase(entries.getJSONObject(e).getString("table"))) {
                        return new String[]{m.entity, e};
                    }
                }
            }
        }
        throw new IllegalArgumentException("no metadata names the table " + table);
    }
}
