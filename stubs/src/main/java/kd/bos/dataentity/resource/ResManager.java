// Stand-in for the host platform: localized text lookup, giving back the default text.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Gives the text itself, formatted with the args when there are any.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
