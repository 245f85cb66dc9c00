/*
 * Writes tagged messages to one named java.util.logging logger at SEVERE, WARNING or INFO level,
 * where INFO output is gated by the static debugEnabled flag or a per-call override.
 */
package logging2;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiLogger {

    private static boolean debugEnabled;

    public static void logSevere(String tag, String message) {
        Logger.getLogger("ApiInvoke1.5.60")
                .log(Level.SEVERE, tag + ": " + message);
    }

    public static void logInfo(String tag, String message) {
        // Passing false means this logs only when debugEnabled is true.
        logInfoIf(tag, message, /* enabled= */ false);
    }

    public static void logInfoIf(String tag, String message, boolean enabled) {
        if (debugEnabled || enabled)
            Logger.getLogger("ApiInvoke1.5.60")
                    .log(Level.INFO, tag + ": " + message);
    }

    public static void logWarning(String tag, String message) {
        Logger.getLogger("ApiInvoke1.5.60")
                .log(Level.WARNING, tag + ": " + message);
    }
}
