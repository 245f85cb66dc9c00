/*
 * Uploads one event file. execute reads its text, posts it with the line count and timestamp, and
 * deletes the file only when the response code is 0, so a failed post leaves the file in place.
 */
package app.report;

import common.UploadParams;
import android.text.TextUtils;

import java.io.File;

public class EventFileUploadTask extends BaseTask {

    private long timestamp;
    private File file;
    private UploadParams uploadParams;

    public EventFileUploadTask(long timestamp, File file, UploadParams uploadParams) {
        this.timestamp = timestamp;
        this.file = file;
        this.uploadParams = uploadParams;
    }

    @Override
    public Object execute() {
        int lines = 0;
        String content = null;

        // Only existing regular files whose name contains "upload" are read; otherwise content
        // stays null and nothing is posted.
        if (file != null && file.exists() && file.isFile() && file.getName().contains("upload")) {
            content = ReportUtils.readEvents(file);
            // Counts newline-separated pieces, and split drops trailing empty ones, so "a\nb\n"
            // gives 2.
            lines = content.split("\n").length;
        }

        if (!TextUtils.isEmpty(content) && lines > 0) {
            // post the content if exists
            RespEntity res = ReportUtils.requestByPost(timestamp, content.getBytes(), lines, uploadParams);
            if (res.code != 0) {
                Logger.instance.error("PostEventFileTask requestByPost error");
            } else if (file != null) {
                // delete the file
                final boolean deleteResult = ReportUtils.deleteFile(file);
                Logger.instance.debug(timestamp + " PostEventFileTask lines:" + lines + ", deleteFile:" + deleteResult);
            }
        }
        return null;
    }

    @Override
    public String describe() {
        return timestamp + "-" + file.getPath();
    }

    /**
     * Two tasks are equal when they hold the same file, whatever their timestamps. A task with a
     * null file equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof EventFileUploadTask) {
            if (file != null) {
                return file.equals(((EventFileUploadTask) obj).file);
            }
        }
        return false;
    }
}
