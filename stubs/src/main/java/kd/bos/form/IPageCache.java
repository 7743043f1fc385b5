// Stand-in for the host's page cache of a form.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
