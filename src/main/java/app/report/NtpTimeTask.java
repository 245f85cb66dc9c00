/*
 * Tries up to three time servers in turn through ReportUtils.fetchTime. It posts the result as
 * message 503 at the front of the handler's queue, with 0L as the value if all attempts fail.
 */
package app.report;

import android.os.Message;

public class NtpTimeTask extends BaseTask {

    private static final String[] servers = {
            "https://time1.google.com",
            "https://time.cloudflare.com",
            "https://www.pool.ntp.org"
    };

    private int serverIndex = 0;

    @Override
    public Object execute() {
        Message message = handler.obtainMessage(503);
        message.obj = 0L;
        for (int i = 0; i < 3; i++) {
            ConfigResult result = ReportUtils.fetchTime(servers[serverIndex]);
            // A code of 0 counts as success; any other code moves on to the next server.
            if (result.code == 0) {
                message.obj = result.data;
                break;
            } else {
                // serverIndex is kept on the instance, so a later execute starts at the server
                // after the last one that failed.
                serverIndex = (serverIndex + 1) % 3;
            }
        }
        handler.sendMessageAtFrontOfQueue(message);
        return null;
    }

    @Override
    public String describe() {
        return "BaseTime";
    }
}
