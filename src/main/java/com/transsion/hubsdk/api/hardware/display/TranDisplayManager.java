/*
 * Exposes dual-display and brightness controls by forwarding each call to an
 * ITranDisplayManagerAdapter chosen per call. Every public method hands getService a fixed core
 * version. When TranVersion treats that version as integrated, the shared TranThubDisplayManager
 * instance is used; otherwise a TranAospDisplayManager owned by this object is built lazily and
 * used. DualDisplayListener objects pass straight to the chosen adapter.
 */
package com.transsion.hubsdk.api.hardware.display;

import android.os.Handler;

import com.transsion.hubsdk.aosp.hardware.display.TranAospDisplayManager;
import com.transsion.hubsdk.common.exception.TranThubIncompatibleException;
import com.transsion.hubsdk.common.util.TranSdkLog;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.hardware.display.TranThubDisplayManager;
import com.transsion.hubsdk.interfaces.hardware.display.ITranDisplayManagerAdapter;

public class TranDisplayManager {
    private static final String TAG = TranDisplayManager.class.getSimpleName();
    private TranThubDisplayManager mThubService;
    private TranAospDisplayManager mAospService;

    /**
     * Callback for display additions and removals, each reported by the display's int id.
     */
    public interface DualDisplayListener{
        void onDisplayAdded(int display);

        void onDisplayRemoved(int display);
    }

    public void addShowInDualDisplay(String topActivityName, String packageName
    ) throws TranThubIncompatibleException {
        getService(TranVersion.Core.VERSION_33161).addShowInDualDisplay(topActivityName, packageName);
    }

    public void closeDualDisplay() {
        getService(TranVersion.Core.VERSION_33161).closeDualDisplay();
    }

    public int getForcedUsingDisplayMode() {
        return getService(TranVersion.Core.VERSION_33171).getForcedUsingDisplayMode();
    }

    protected ITranDisplayManagerAdapter getService(String coreVersion) {

        if (TranVersion.isIntegratedThubCore(coreVersion)) {
            if (mThubService == null) {
                // Takes the instance from TranThubDisplayManager.getInstance rather than
                // constructing one, and caches it for later calls.
                mThubService = TranThubDisplayManager.getInstance();
            }
            return mThubService;
        } else {
            // Logged on every call that takes the AOSP path, not only when the adapter is first
            // created.
            TranSdkLog.i(TAG, "TranAospDisplayManager");
            if (mAospService == null) {
                mAospService = new TranAospDisplayManager();
            }
            return mAospService;
        }
    }

    public int getSecondaryDisplayId() {
        return getService(TranVersion.Core.VERSION_33151).getSecondaryDisplayId();
    }

    public int getSourceConnectFlag(
    ) throws TranThubIncompatibleException {
        return getService(TranVersion.Core.VERSION_33181).getSourceConnectFlag();
    }

    public void openDualDisplay() {
        getService(TranVersion.Core.VERSION_33161).openDualDisplay();
    }

    /**
     * The handler is passed to the adapter unchanged; unregistering uses the same version as this
     * call, so both go to one adapter.
     */
    public void registerDualDisplayListener(DualDisplayListener listener, Handler handler) {
        getService(TranVersion.Core.VERSION_33161).registerDualDisplayListener(listener, handler);
    }

    public void setBrightness(int displayId, float level) {
        getService(TranVersion.Core.VERSION_33151).setBrightness(displayId, level);
    }

    public void setTemporaryBrightness(int displayId, float level) {
        getService(TranVersion.Core.VERSION_33131).setTemporaryBrightness(displayId, level);
    }

    public void unregisterDualDisplayListener(DualDisplayListener listener) {
        getService(TranVersion.Core.VERSION_33161).unregisterDualDisplayListener(listener);
    }

}
