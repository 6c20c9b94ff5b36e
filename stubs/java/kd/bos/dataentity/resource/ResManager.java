// Stand-in for the host platform: user texts by resource key; the stand-in has one language, the given text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args != null && args.length > 0 && text.contains("{0}")) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return text;
        }
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
