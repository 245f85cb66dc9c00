// Replaces the OS SDK's audio-system wrapper (com.transsion.hubsdk, not available): asks the platform AudioSystem.
package com.transsion.hubsdk.api.media;

public class TranAudioSystem {
    /** Whether a capture from this audio source is active; false where the platform does not answer. */
    public boolean isSourceActive(int source) {
        try {
            return (Boolean) Class.forName("android.media.AudioSystem")
                    .getMethod("isSourceActive", int.class).invoke(null, source);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
