// Replaces the one-id SDK's helpers (not to be had): the members the built one-id data
// (OneBaseInfo, PackageInfo) call: its logger and the app's signing-certificate digest.
package oneid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public final class OneIdUtils {
    public static final Logger logger = new Logger();

    private OneIdUtils() {
    }

    /** Lower-case hex digest (by the named algorithm) of the app's first signing certificate; "" when unreadable. */
    public static String getSignatureDigest(Context context, String algorithm) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray())) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            logger.logException(e);
            return "";
        }
    }

    public static final class Logger {
        public void logException(Throwable e) {
            Log.e("OneId", Log.getStackTraceString(e));
        }
    }
}
