// Replaces the OS cover-screen SDK's launcher that carries a screen request from the cover screen
// to the main screen: here the request is started as an ordinary activity intent.
package jump;

import android.app.Activity;
import android.content.Intent;

public final class JumpLauncher {

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static final class Builder {
        private String action;

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Intent build() {
            return new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    }
}
