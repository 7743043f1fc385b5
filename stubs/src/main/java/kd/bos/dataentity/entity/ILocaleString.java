// Stand-in for the host's multi-language text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    void setLocaleValue(String value);

    void setLocaleValue_zh_CN(String value);

    void setLocaleValue_zh_TW(String value);

    void setLocaleValue_en(String value);

    String getLocaleValue();
}
