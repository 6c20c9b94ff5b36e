// Stand-in machinery: value conversion and comparison shared by the store, filters and objects.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Converts loosely typed values into the type a field asks for, tests and compares them, and
 * renders them as short text. References are first reduced by key: a DynamicObject becomes its
 * primary key and a Map becomes its "id" entry, so isEmpty, compare and same all work on ids.
 * compare uses the first rule that either side matches: numbers compare as BigDecimal, falling
 * back to string order when a side cannot be read as a decimal; then dates; then booleans; then
 * string order. A null sorts before any value. Dates are parsed strictly against DATE_FORMATS in
 * order and written with the first pattern, and show drops a midnight time, so a date at 00:00:00
 * prints as its day alone.
 */
public final class Values {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    public static Object convert(Object v, Class<?> to) {
        if (v == null || to == null || to == Object.class || to.isInstance(v)) {
            return v;
        }
        if (to == BigDecimal.class) {
            return toDecimal(v);
        }
        if (to == Long.class) {
            return toLong(v);
        }
        if (to == Integer.class) {
            return (int) toLong(v);
        }
        if (to == Boolean.class) {
            return toBoolean(v);
        }
        if (to == Date.class) {
            return toDate(v);
        }
        if (to == String.class) {
            return v instanceof Date ? new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v) : String.valueOf(v);
        }
        if (to == LocaleString.class || to == kd.bos.dataentity.entity.ILocaleString.class) {
            return new LocaleString(String.valueOf(v));
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
        }
        if (v instanceof Map) {
            return toLong(((Map<?, ?>) v).get("id"));
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be cast to java.lang.Long");
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        throw new ClassCastException(v.getClass().getName() + " cannot be cast to java.math.BigDecimal");
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = String.valueOf(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The id of a reference, or the value itself. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).get("id");
        }
        return v;
    }

    public static boolean isEmpty(Object v) {
        v = key(v);
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() == 0;
        }
        return false;
    }

    /** Compares two values the way a database would: numbers as numbers, dates as dates. */
    public static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                return String.valueOf(a).compareTo(String.valueOf(b));
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    public static boolean same(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Short text of a value for the runner's output. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Date) {
            return new SimpleDateFormat(DATE_FORMATS[0]).format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.getValues().get("number");
            if (number == null) {
                number = o.getValues().get("name");
            }
            return number == null ? "#" + o.getPkValue() : number + "(#" + o.getPkValue() + ")";
        }
        if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
            return String.valueOf(((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue());
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(show(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof java.util.Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (java.util.Collection<?>) v) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(show(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid") ? ((DynamicObject) o).get("fbasedataid") : o));
            }
            return sb.append("]").toString();
        }
        return String.valueOf(v);
    }
}
