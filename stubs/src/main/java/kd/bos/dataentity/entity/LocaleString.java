// Stand-in for the host's multi-language text: a value per language, read in the current one.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString implements ILocaleString {
    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString text = new LocaleString();
        text.values.putAll(map);
        return text;
    }

    @Override
    public void setLocaleValue(String value) {
        values.put(RequestContext.get().getLang(), value);
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        values.put("zh_CN", value);
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        values.put("zh_TW", value);
    }

    @Override
    public void setLocaleValue_en(String value) {
        values.put("en_US", value);
    }

    /** The current language's value, else any value, else null. */
    @Override
    public String getLocaleValue() {
        String value = values.get(RequestContext.get().getLang());
        if (value == null && !values.isEmpty()) {
            value = values.values().iterator().next();
        }
        return value;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
