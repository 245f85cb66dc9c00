/*
 * Puts the athena.db event database and the app's event and temp file directories behind one
 * object. Most methods forward to the matching database call on a fixed table. On a DbException
 * they report the error and return a default (-1, 0, null or false) instead of throwing. The file
 * methods work under the app's files directory. Pending event files are renamed with an upload
 * marker and handed to a callback as upload tasks. Cleanup deletes files by the tid in their names
 * and then removes rows from the database.
 */
package app.report;

import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.transsion.athena.data.AppIdData;

import app.ContextHolder;
import config.AppIdConfig;
import config.DeviceUtils;
import config.TidConfig;
import errors.DbException;
import errors.ErrorReporter;
import startup.Initializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EventStore {

    /**
     * Called once for each upload task that collectPendingFiles builds.
     */
    public interface TaskCallback {
        void onResult(BaseTask task);
    }

    private tracing.EventDatabase database;
    private String dirPath;

    /**
     * Initialization and logger setup run before the database is opened. Both the database and
     * dirPath come from the context held by ContextHolder.
     */
    public EventStore() {
        Initializer.ensureInit();
        Logger2.init();
        database = new tracing.EventDatabase(ContextHolder.getContext(), "athena.db");
        dirPath = ContextHolder.getContext().getFilesDir().getPath();
    }

    /**
     * Returns -1 if the read throws DbException, otherwise the code from the database. cb goes
     * unchanged to the database read.
     */
    public int readEvents(int sqlMask, tracing.ResultCallback<String> cb) {
        int code = -1;
        try {
            code = database.readEvents(tracing.EventDatabase.Table.EVENTS, sqlMask, cb);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return code;
    }

    /**
     * A DbException makes this return 0 rather than a row id.
     */
    public int insertEvent(long tid, long appId, String data) {
        int id = 0;
        try {
            id = database.insertEvent(tracing.EventDatabase.Table.EVENTS, tid, appId, data);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return id;
    }

    public int saveEvent(tracing.TrackEvent env) {
        // Event types 1 and 2 are stored with eventType 1 and all other types with 0. For example,
        // type 2 gives 1 and type 3 gives 0.
        int eventType = (env.getType() == 1 || env.getType() == 2) ? 1 : 0;
        int eventId = 0;
        try {
            eventId = database.saveEvent(tracing.EventDatabase.Table.EVENTS, env, eventType);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return eventId;
    }

    /**
     * Returns 0 if counting throws, otherwise the database's code. Counts are delivered through
     * cb.
     */
    public int queryEventCounts(ArrayList<tracing.TrackEvent> targets, tracing.ResultCallback<LongSparseArray<Integer>> cb) {
        int code = 0;
        try {
            code = database.countEvents(tracing.EventDatabase.Table.EVENTS, targets, cb);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return code;
    }

    /**
     * Returns null when the query throws, so callers must check the chunk before using it.
     */
    public tracing.TraceChunk queryEvents(long appId, long maxLength, String columns, int start, int limit) {
        tracing.TraceChunk chunk = null;
        try {
            chunk = database.queryEvents(tracing.EventDatabase.Table.EVENTS, appId, maxLength, columns, start, limit);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return chunk;
    }

    /**
     * clearAll sits outside the try block, so an exception from it propagates before either
     * directory is touched. Failures while deleting the directories are only logged.
     */
    public void clearStorage() {
        database.clearAll();
        try {
            ReportUtils.deleteDir(dirPath + File.separator + DeviceUtils.EVENT_DIR);
            ReportUtils.deleteDir(dirPath + File.separator + DeviceUtils.TEMP_DIR);
        } catch (Exception e) {
            Logger2.log.error(Log.getStackTraceString(e));
        }
    }

    /**
     * Walks the files that ReportUtils.listFiles returns for the event directory and maxLength,
     * and turns qualifying files into upload tasks. It then deletes the temp directory if it
     * exists.
     */
    public void collectPendingFiles(long maxLength, TaskCallback cb) {
        String path = dirPath + File.separator + DeviceUtils.EVENT_DIR;
        File mdir = new File(path);
        if (mdir.exists()) {
            for (File file : ReportUtils.listFiles(path, maxLength)) {
                EventFileUploadTask task = null;
                // A name without "upload" is claimed only if it starts with f_ or r_. The file is
                // renamed to its path plus "upload" plus the current millis, so f_12-a becomes
                // f_12-aupload followed by the millis. A name that already contains "upload" is
                // used as it is, so a file renamed by an earlier call gets a new task again.
                if (!file.getName().contains("upload")) {
                    if (file.getName().startsWith("f_") || file.getName().startsWith("r_")) {
                        File newFile = new File(file.getPath() + "upload" + System.currentTimeMillis());
                        // If the rename fails, no task is made and the file keeps its old name, to
                        // be tried again on the next pass.
                        task = file.renameTo(newFile) ? new EventFileUploadTask(maxLength, newFile, ConfigManager.getInstance().getTidConfig(maxLength)) : null;
                    }
                } else {
                    task = new EventFileUploadTask(maxLength, file, ConfigManager.getInstance().getTidConfig(maxLength));
                }
                if (task != null) {
                    cb.onResult(task);
                }
            }
        }
        // clear tmp dir
        String tmpPath = dirPath + File.separator + DeviceUtils.TEMP_DIR;
        if (new File(tmpPath).exists()) {
            try {
                ReportUtils.deleteDir(tmpPath);
            } catch (Exception e) {
                Logger2.log.error(Log.getStackTraceString(e));
            }
        }
    }

    public void saveTidConfig(TidConfig env) {
        try {
            database.saveTidConfig(tracing.EventDatabase.Table.TID_CONFIG, env);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void saveAppIdConfig(AppIdConfig target, boolean singleMode) {
        try {
            database.saveAppIdConfig(tracing.EventDatabase.Table.APPID_CONFIG, target, singleMode);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Unlike the other forwards, no table is passed here; results come back through cb.
     */
    public void queryAppIdConfigs(tracing.ResultCallback<SparseArray<AppIdConfig>> cb) {
        try {
            database.queryAppIdConfigs(cb);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void insertAppId(AppIdData appId) {
        try {
            database.insertAppId(tracing.EventDatabase.Table.APPID_CONFIG, appId);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void removeEvent(String path, long tid) {
        try {
            database.removeEvent(tracing.EventDatabase.Table.EVENTS, path, tid);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void insertAppIds(List<AppIdData> list) {
        try {
            database.insertAppIds(tracing.EventDatabase.Table.APPID_CONFIG, list);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void deleteAppIds(List<AppIdData> list, int count) {
        try {
            database.deleteAppIds(tracing.EventDatabase.Table.APPID_CONFIG, list, count);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void queryEventStats(List<AppIdData> envList, long maxLength, String version, tracing.ResultCallback<SparseArray<tracing.EventStats>> cb) {
        try {
            database.queryEventStats(tracing.EventDatabase.Table.EVENTS, envList, maxLength, version, cb);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    public void removeEventsFor(List<AppIdData> envList, String version) {
        try {
            database.removeEventsFor(tracing.EventDatabase.Table.EVENTS, envList, version);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * With clearFiles set, files in the event directory that do not start with f_ or r_ are
     * deleted. Event files whose tid is in exceptedTids are deleted too, and the temp directory is
     * removed. The database cleanup runs whether or not clearFiles is set.
     */
    public void cleanupEvents(List<Long> exceptedTids, boolean clearFiles, tracing.ResultCallback<String> cb) {
        if (clearFiles) {
            // clean file events
            String path = dirPath + File.separator + DeviceUtils.EVENT_DIR;
            File mdir = new File(path);
            if (mdir.exists()) {
                for (File file : ReportUtils.listAllFiles(path)) {
                    String fileName = file.getName();
                    // delete files that are not event files
                    if (!fileName.startsWith("f_") && !fileName.startsWith("r_")) {
                        boolean success = ReportUtils.deleteFile(file);
                        Logger2.log.info("cleanupEvents deleteFile " + fileName + " " + success);
                        continue;
                    }
                    // The tid is the text between the two-character prefix and the first '-', so
                    // f_1024-3 gives 1024. A name with no '-' makes substring throw, and a
                    // non-numeric tid makes parseLong throw; either one leaves this method before
                    // the database cleanup.
                    int pos = fileName.indexOf('-');
                    long tid = Long.parseLong(fileName.substring(2, pos));
                    // exceptedTids holds boxed Longs, so contains matches the autoboxed tid by
                    // value.
                    if (exceptedTids.contains(tid)) {
                        boolean success = ReportUtils.deleteFile(file);
                        Logger2.log.info("cleanupEvents deleteFile " + fileName + " " + success);
                    }
                }
            }

            // clear tmp dir
            String tmpPath = dirPath + File.separator + DeviceUtils.TEMP_DIR;
            if (new File(tmpPath).exists()) {
                try {
                    ReportUtils.deleteDir(tmpPath);
                } catch (Exception e) {
                    Logger2.log.error(Log.getStackTraceString(e));
                }
            }
        }
        try {
            database.cleanupEvents(tracing.EventDatabase.Table.EVENTS, exceptedTids, cb);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Returns true only when the database delete up to maxId finished without a DbException.
     */
    public boolean removeEvents(int maxId) {
        try {
            database.removeEvents(tracing.EventDatabase.Table.EVENTS, maxId);
            return true;
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return false;
    }

    public void enableWal() {
        // Turns on write-ahead logging for the database. This call is not wrapped in a DbException
        // handler.
        database.setWalEnabled(true);
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<AppIdData> queryAppIds() {
        List<AppIdData> list = null;
        try {
            list = database.queryAppIds(tracing.EventDatabase.Table.APPID_CONFIG);
        } catch (DbException e) {
            ErrorReporter.getInstance().report(e);
        }
        return list;
    }
}
