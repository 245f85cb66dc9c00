/*
 * Handles a global config fetch result on the handler thread. Status 0 applies the data, flushes
 * the SDK, schedules the next run and notifies the listener. Status 1 only schedules the next run.
 * Any other status raises the retry count.
 */
package app.report;

import core.SdkManager;

class GlobalConfigCallback implements Runnable {
    final GlobalConfigTask owner;
    final ConfigResult response;

    GlobalConfigCallback(GlobalConfigTask owner, ConfigResult response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run() {
        switch (response.status) {
            case 0:
                Logger.instance.info("globalConfig success");
                ConfigManager.apply(owner.manager, (String) response.data);
                SdkManager.flush();
                // The next run is one interval after now; with an interval of 3600000 ms that is
                // one hour later.
                owner.scheduler.setNextRunTime(System.currentTimeMillis() + owner.scheduler.getInterval());
                if (owner.listener != null) {
                    owner.listener.onResult(0, false);
                }
                break;

            case 1:
                owner.scheduler.setNextRunTime(System.currentTimeMillis() + owner.scheduler.getInterval());
                break;

            default:
                owner.scheduler.setRetryCount(owner.scheduler.getRetryCount() + 1);
                break;
        }
        // Every status reaches these steps, so the pending count drops once per handled result.
        owner.manager.cache.put(owner.manager.store.getKey());
        owner.manager.pendingCount.decrementAndGet();
    }
}
