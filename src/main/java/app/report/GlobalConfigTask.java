/*
 * Fetches the global config through the parent's loadConfig and posts the result as a
 * GlobalConfigCallback at the front of the handler queue, ahead of other waiting messages. handler
 * comes from bind, so bind must come first.
 */
package app.report;

import common.DeviceUtils;
import common.NetworkUtils;
import common.RetryPolicy;
import android.os.Message;

class GlobalConfigTask extends ConfigTask {
    final ConfigManager manager;
    final RetryPolicy scheduler;
    final RecognizerManager listener;

    GlobalConfigTask(ConfigManager manager, String timestamp,  long delayTime, RetryPolicy scheduler, RecognizerManager listener) {
        super(timestamp, delayTime);
        this.manager = manager;
        this.scheduler = scheduler;
        this.listener = listener;
    }

    @Override
    public Object execute() {
        ConfigResult<String> response = super.loadConfig();
        // A -1 status is deferred when the network is available and the device is ready. Message
        // 298 is sent 300000 ms later unless one is already queued, so retries never stack. The
        // pending count is decremented here because no callback runs.
        if (response.status == -1 && NetworkUtils.isAvailable(scheduler.getContext()) && DeviceUtils.isReady() && !handler.hasMessages(298)) {
            // schedule a retry in five minutes instead of handling the failure now
            Message message = handler.obtainMessage(298);
            message.arg1 = 1;
            handler.sendMessageDelayed(message, 5 * 60 * 1000);
            manager.pendingCount.decrementAndGet();
            return response;
        }
        handler.postAtFrontOfQueue(new GlobalConfigCallback(this, response));
        return response;
    }
}
