/*
 * Thin static wrapper that reads a system property through TranSystemProperties, falling back to
 * defaultValue.
 */
package app.util;

import com.transsion.hubsdk.api.os.TranSystemProperties;

public class SystemPropertyUtil {
    public static String getSystemProperty(String key, String defaultValue) throws IllegalArgumentException {
        return TranSystemProperties.get(key, defaultValue);
    }
}
