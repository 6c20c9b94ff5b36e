/*
 * Value conversion for the plan engine: a raw value read from a data set is turned into the type
 * of a default value or of an entity property.
 */
package kd.mmc.mps.mservice.planengine.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MPSUtil {

    /**
     * 按默认值的类型转换，值为空时返回默认值。
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, T defaultValue) {
        // A null value gives the default; a null default returns the value cast unchecked, so a
        // wrong type only fails where the caller uses it.
        if (value == null || defaultValue == null) {
            return value == null ? defaultValue : (T) value;
        }
        // The target type is the default's runtime class, e.g. convert("12", 0L) gives 12L.
        return (T) to(value, defaultValue.getClass());
    }

    /**
     * 按属性类型转换，值为空时返回属性的默认值。
     */
    public static Object convert(Object value, IDataEntityProperty prop) {
        if (value == null) {
            return prop.getDefaultValue();
        }
        return to(value, prop.getPropertyType());
    }

    private static Object to(Object value, Class<?> type) {
        // A referenced object is reduced to its primary key before conversion.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // A null type, or a value already of that type, is returned unchanged.
        if (type == null || type.isInstance(value)) {
            return value;
        }
        String text = String.valueOf(value).trim();
        if (type == Long.class || type == long.class) {
            // Text is parsed through BigDecimal, so "12.7" becomes 12 by truncation, and blank
            // text becomes 0.
            return value instanceof Number ? ((Number) value).longValue() : (text.isEmpty() ? 0L : new BigDecimal(text).longValue());
        } else if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : (text.isEmpty() ? 0 : new BigDecimal(text).intValue());
        } else if (type == BigDecimal.class) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } else if (type == Boolean.class || type == boolean.class) {
            // Only "1" or "true" in any case give true; any other text gives false.
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        } else if (type == String.class) {
            return String.valueOf(value);
        }
        // Types not handled above come back unconverted.
        return value;
    }
}
