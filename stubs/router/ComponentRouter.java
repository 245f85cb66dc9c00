// Replaces the secondary-home SDK's router (not in the project): delivers a Bundle to a view the cover-screen
// launcher shows for a provider; here that launcher is the stand-in CoverScreenHost.
package router;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.transsion.secondaryhome.CoverScreenHost;

public final class ComponentRouter {
    private static final ComponentRouter INSTANCE = new ComponentRouter();

    public static ComponentRouter getInstance() {
        return INSTANCE;
    }

    public void notifyView(Context context, int viewId, int stubViewId, ComponentName provider, Bundle bundle) {
        CoverScreenHost.notifyView(provider, stubViewId, bundle);
    }
}
