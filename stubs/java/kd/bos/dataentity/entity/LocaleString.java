// Stand-in for the host platform: a text held per language; the stand-in knows one language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(LANG, value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(LANG);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(LANG, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
