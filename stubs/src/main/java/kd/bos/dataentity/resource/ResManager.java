// Stand-in for the host's resource manager: it has no translations, so the text is the resource.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
