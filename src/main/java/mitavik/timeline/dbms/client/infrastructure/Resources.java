package mitavik.timeline.dbms.client.infrastructure;

import java.util.ResourceBundle;

/**
 * Reads the user-facing texts from the messages bundle in src/main/resources.
 */
final public class Resources {
    final private static ResourceBundle bundle = ResourceBundle.getBundle("messages");

    private Resources() {}

    public static String getResourceString(String key) {
        return bundle.getString(key);
    }
}
