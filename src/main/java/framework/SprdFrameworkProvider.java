/*
 * Overrides both provider methods to pass their arguments straight to RecorderUtils: key and
 * default go to getSystemProperty, and the int goes to isAudioSourceActive.
 */
package framework;

import app.util.RecorderUtils;

public class SprdFrameworkProvider extends FrameworkProvider {
    @Override // framework.FrameworkProvider
    public String mapString(String key, String defaultValue) {
        return RecorderUtils.getSystemProperty(key, defaultValue);
    }

    @Override // framework.FrameworkProvider
    public boolean isSupported(int i) {
        return RecorderUtils.isAudioSourceActive(i);
    }
}
