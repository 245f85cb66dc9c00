/*
 * Static MediaStore helpers for the recorder: creating a pending audio entry and later publishing
 * or dropping it, querying recordings from the audio and video tables with selections built per
 * item type, deleting and renaming recordings across MediaStore, the local record store and the
 * file system, and sharing through chooser intents. The pending flow expects createPendingUri
 * first, then updateMediaItem or deleteMediaItem on the returned uri. Media-store calls sit in try
 * blocks and report failure through null, an unchanged default, false or a RenameResult rather
 * than by throwing.
 */
package app.recording;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;

import app.util.RecorderUtils;
import com.transsion.soundrecorder.R;
import com.transsion.soundrecorder.StoragePaths;
import com.transsion.soundrecorder.database.AudioExtensionDao;

public class RecordingFileUtils {
    private static final String LOG_TAG = "c";

    /**
     * Column order matters: queryRecordings reads the cursor by index 0 to 9, so adding or
     * reordering a column here shifts every field it sets.
     */
    private static final java.lang.String[] PROJECTION;

    static {
        PROJECTION = new java.lang.String[] {
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.BOOKMARK,
                MediaStore.Audio.Media.DATE_ADDED
        };
    }


    /**
     * A null uri is a no-op. IS_PENDING is cleared first, then the row is deleted; any exception
     * is only printed.
     */
    public static void deleteMediaItem(Context context, Uri uri) {
        if (uri == null) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        try {
            context.getContentResolver().update(uri, values, null, null);
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes a pending entry in one update: IS_PENDING to 0, the given display name, and the
     * duration stored in the BOOKMARK column. A null uri is a no-op.
     */
    public static void updateMediaItem(Context context, String string, Uri uri, int duration) {
        if (uri == null) return;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, string);
        values.put(MediaStore.Audio.Media.BOOKMARK, duration);
        try {
            context.getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Inserts a pending row on the primary external volume under Music/SoundRecorder/ and returns
     * its content uri, or null when the insert throws or yields no uri.
     */
    public static Uri createPendingUri(Context context, String recordingName) {
        ContentValues values = new ContentValues();
        Uri audioCollection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, recordingName);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/SoundRecorder/");
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = context.getContentResolver().insert(audioCollection, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * Works in two steps: one MediaStore delete per table using an _ID IN list, then per-item
     * cleanup of the record store, the extension DAO entry and the file. A failing table delete
     * returns false before any record entry or file is touched.
     */
    public static boolean deleteItems(Context context, SparseArray<RecorderItem> selectItems) {
        Log.d(LOG_TAG, "deleteItems select item :" + selectItems.size());
        // 1: delete items
        for(int isVideo = 0; isVideo < 2; isVideo++) {
            // Pass 0 collects ids of non-video items for the audio table, pass 1 ids of video
            // items for the video table; e.g. audio ids 5 and 9 give _ID IN (5, 9).
            StringBuilder where = new StringBuilder();
            boolean notFirst = false;
            where.append(MediaStore.Audio.Media._ID + " IN (");
            for (int i = 0; i < selectItems.size(); i++) {
                RecorderItem item = selectItems.valueAt(i);
                if (isVideo == 0 ? !item.isVideo() : item.isVideo()) {
                    // notFirst puts a comma before every id except the first.
                    if (notFirst) {
                        where.append(", ");
                    } else {
                        notFirst = true;
                    }
                    where.append(item.getId());
                }
            }
            where.append(")");
            try {
                context.getContentResolver().delete(isVideo == 0
                        ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where.toString(), null);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Database or disk is full.");
                return false;
            }
        }

        // 2: remove the stored records and the files themselves
        for (int i = 0; i < selectItems.size(); i++) {
            // Runs only after both table deletes succeed; the file is deleted only if it still
            // exists on disk.
            RecorderItem item = selectItems.valueAt(i);
            RecordItemUtils.removeRecordItem(context, item.getData());
            File file = new File(item.getData());
            AudioExtensionDao.Companion.delete(item.getId());
            if (file.exists()) {
                file.delete();
            }
        }
        return true;
    }

    /**
     * Queries the audio table, then the video table, with the same projection, each ordered newest
     * first. It builds one RecorderItem per row, tagged with the pass and prevType, then re-sorts
     * the merged list. A failing pass is logged and skipped, so rows from the other table are
     * still returned.
     */
    public static ArrayList<RecorderItem> queryRecordings(Context context, RecorderItem.AppItemType prevType) {
        ArrayList<RecorderItem> result = new ArrayList<>();
        boolean isVideo = false;
        // first pass queries audio, second pass queries video
        for (int index = 0; index < 2; index++) {
            if (index > 0)  isVideo = true;
            // APPITEM_SOUNDRECORD uses the recorder-folder selection; every other type uses path
            // prefixes chosen by type.
            String where = prevType == RecorderItem.AppItemType.APPITEM_SOUNDRECORD ? buildMediaSelection(context, isVideo) : buildPathSelection(prevType, isVideo);
            Log.d(LOG_TAG, "the query where string is " + where);
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(index == 0
                                ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, where, null, MediaStore.Audio.Media.DATE_ADDED + " desc");
                if(cursor != null) {
                    Log.d(LOG_TAG, "query count:" + cursor.getCount());
                    // On an empty cursor, moveToFirst leaves it after the last row, so the loop
                    // runs zero times.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        RecorderItem item = new RecorderItem();
                        item.setId(cursor.getLong(0));
                        item.setData(cursor.getString(1));
                        item.setSize(cursor.getLong(2));
                        item.setTitle(cursor.getString(3));
                        item.setDisplayName(cursor.getString(4));
                        item.setDateModified(cursor.getLong(5));
                        item.setMimeType(cursor.getString(6));
                        item.setDuration(cursor.getInt(7));
                        item.setBookmark(cursor.getInt(8));
                        item.setDateAdded(cursor.getLong(9));
                        // Index 1 is the video pass.
                        item.setVideo(index > 0);
                        item.setAppItemType(prevType);
                        result.add(item);
                        cursor.moveToNext();
                    }
                }

            } catch (Exception e) {
                Log.v(LOG_TAG,
                        "RecordingFileListTabUtils.CursorRecorderAdapter failed; E: "
                                + e
                );
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // The two per-table orders are not merged, so this final sort is needed; e.g. audio added
        // at 300 and 100 with video at 200 ends as 300, 200, 100.
        result.sort((first, second) -> compareRecordingsDesc(first, second));
        return result;
    }

    private static int compareRecordingsDesc(RecorderItem a, RecorderItem b) {
        // Arguments are swapped in Long.compare to give descending order: the larger dateAdded
        // sorts first.
        return Long.compare(b.getDateAdded(), a.getDateAdded());
    }

    /**
     * Looks up the path of the "delete.ogg" sound in the internal media store.
     *
     */
    public static String queryDeleteSoundFilePath(Context context) {
        Cursor cursor = null;
        // Returned unchanged when no row matches or the query throws.
        String returnPath = "";
        String[] projection = new String[] {
                MediaStore.Audio.Media.DATA
        };
        String[] args = new String[] {
                "delete.ogg"
        };
        try {
            cursor = context.getContentResolver()
                .query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, projection,
                        MediaStore.Audio.Media.DISPLAY_NAME + "=?", args, null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToNext()) {
                returnPath = cursor.getString(0);
            }
        } catch (Exception e) {
            Log.v(LOG_TAG,
                    "loadDeleteSoundFile: "
                            + e.getMessage()
            );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return returnPath;
    }
    /**
     * Builds a SQL selection from a _data prefix match under the external storage root, AND'ed
     * with a MIME whitelist that depends on isVideo. For APPITEM_CALL audio it yields (_data like
     * '<root>PhoneRecord/%' or _data like '<root>Music/PhoneRecord/%') and (mime_type =
     * 'audio/3gpp' or ...).
     */
    private static String buildPathSelection(RecorderItem.AppItemType prevType, boolean isVideo) {
        StringBuilder where = new StringBuilder();
        where.append("(");
        String root = Environment.getExternalStorageDirectory().toString() + "/";
        String path = "";
        switch (prevType) {
            case APPITEM_CALL:
                path = "PhoneRecord/";
                break;
            default:
                break;
        }
        // Only APPITEM_CALL sets a path in the first switch, so only it gets this extra clause and
        // its trailing or.
        if (!TextUtils.isEmpty(path)) {
            where.append(MediaStore.Audio.Media.DATA);
            where.append(" like '");
            where.append(root);
            where.append(path);
            where.append("%'");
            where.append(" or ");
        }
        // path is reassigned here; for types other than CALL and WHATSAPP it stays empty, so the
        // clause matches everything under the root.
        switch (prevType) {
            case APPITEM_CALL:
                path = "Music/PhoneRecord/";
                break;
            case APPITEM_WHATSAPP:
                path = "Music/WhatsApp/";
                break;
            default:
                break;
        }
        where.append(MediaStore.Audio.Media.DATA);
        where.append(" like '");
        where.append(root);
        where.append(path);
        where.append("%'");
        where.append(")");

        where.append(" and ");

        where.append("(");
        // Video passes accept only video/3gpp; audio passes accept six audio MIME types.
        if (isVideo) {
            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("video/3gpp");
            where.append("'");
        } else {
            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/3gpp");
            where.append("'");
            where.append(" or ");

            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/amr");
            where.append("'");
            where.append(" or ");

            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/aac");
            where.append("'");
            where.append(" or ");

            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/aac-adts");
            where.append("'");
            where.append(" or ");

            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/mp3");
            where.append("'");
            where.append(" or ");

            where.append(MediaStore.Audio.Media.MIME_TYPE);
            where.append(" = '");
            where.append("audio/mpeg");
            where.append("'");
        }
        where.append(")");

        return where.toString();
    }
    /**
     * Picks one of two selection shapes by the board platform property. Values starting with sp
     * get bucket-name or composer matches plus _data prefixes from StoragePaths. Others get
     * RELATIVE_PATH equality on three folders, the primary external volume and a MIME whitelist.
     * isVideo is used only in the second branch.
     */
    private static String buildMediaSelection(Context context, boolean isVideo) {
        StringBuilder where = new StringBuilder();
        String platform = RecorderUtils.getSystemPropertyOrThrow("ro.board.platform", "");
        if (platform.startsWith("sp")) {
            where.append("((");
            where.append(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
            where.append("='");
            where.append("Sound Recorder");
            where.append("') or (");
            where.append(MediaStore.Audio.Media.BUCKET_DISPLAY_NAME);
            where.append(" = '");
            where.append("SoundRecorder");
            where.append("') or (");
            where.append(MediaStore.Audio.Media.COMPOSER);
            where.append("='");
            where.append("FMSoundRecorder");
            where.append("')) and (");

            String recordPath = StoragePaths.getRecordDirOnStorage(context);
            String defRecord = StoragePaths.getDefaultRecordDir();
            String oldRecord = StoragePaths.getDefaultRecordPath();
            // Each prefix present opens a like clause that the next clause, or the final %'),
            // closes. With both defaults and a mounted removable volume this gives like 'A%' or
            // like 'B%' or like 'C%').
            if (defRecord != null) {
                where.append(MediaStore.Audio.Media.DATA);
                where.append(" like '");
                where.append(defRecord);
            }
            if (oldRecord != null) {
                if (defRecord != null) {
                    where.append("%' or ");
                }
                where.append(MediaStore.Audio.Media.DATA);
                where.append(" like '");
                where.append(oldRecord);
            }
            // The removable-volume record dir is added only when such a volume is mounted and its
            // path is known.
            if (StoragePaths.hasRemovableVolumeMounted(context) && recordPath != null) {
                where.append("%' or ");
                where.append(MediaStore.Audio.Media.DATA);
                where.append(" like '");
                where.append(recordPath);
            }
            where.append("%')");
        } else {
            where.append("(");
            where.append(MediaStore.Audio.Media.RELATIVE_PATH);
            where.append(" = '");
            where.append("Recorder/Sound Recorder/");
            where.append("'");
            where.append(" or ");
            where.append(MediaStore.Audio.Media.RELATIVE_PATH);
            where.append(" = '");
            where.append("Recording/");
            where.append("'");
            where.append(" or ");
            where.append(MediaStore.Audio.Media.RELATIVE_PATH);
            where.append(" = '");
            where.append("Music/SoundRecorder/");
            where.append("'");
            where.append(")");
            where.append(" and ");

            where.append("(");
            where.append(MediaStore.Audio.Media.VOLUME_NAME);
            where.append(" = '");
            where.append(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            where.append("'");
            where.append(")");
            where.append(" and ");

            where.append("(");
            // This audio whitelist includes amr-wb but not mp3 or mpeg, unlike buildPathSelection.
            if (isVideo) {
                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("video/3gpp");
                where.append("'");
            } else {
                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("audio/3gpp");
                where.append("'");
                where.append(" or ");

                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("audio/amr");
                where.append("'");
                where.append(" or ");

                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("audio/amr-wb");
                where.append("'");
                where.append(" or ");

                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("audio/aac");
                where.append("'");
                where.append(" or ");

                where.append(MediaStore.Audio.Media.MIME_TYPE);
                where.append(" = '");
                where.append("audio/aac-adts");
                where.append("'");
            }
            where.append(")");
        }
        return where.toString();
    }

    /**
     * Renames the file within its own directory, keeping the old extension, then updates the
     * record store and the MediaStore row's DATA, TITLE and DISPLAY_NAME. For example, item a.m4a
     * renamed to b targets <dir>/b.m4a.
     */
    public static RenameResult renameRecording(Context context, RecorderItem item, String newName, boolean requestPermission) {
        String extName = item.getDisplayName();
        // The extension keeps its dot and is taken from the last dot in the display name.
        extName = extName.substring(extName.lastIndexOf("."), extName.length());
        String oldDataPath = item.getData();
        File file = new File(oldDataPath);
        if (!file.exists()) {
            return RenameResult.NO_FILE;
        }
        String newDataPath = file.getParent() + File.separator + newName + extName;
        File newFile = new File(newDataPath);

        newDataPath.split("/")[2].toLowerCase();

        // An existing file at the target returns SAME_NAME; a directory with that name does not
        // stop the attempt.
        if (newFile.exists() && !newFile.isDirectory()) {
            return RenameResult.SAME_NAME;
        }

        Log.d(LOG_TAG, "renameFile newDataPath is " + newDataPath);
        try {
            // The database updates run only when the rename succeeded.
            if (!file.renameTo(newFile)) {
                return RenameResult.OTHER;
            }
            Log.d(LOG_TAG, "renameFile sucuss");
            RecordItemUtils.updateRecordItemPath(context, oldDataPath, newDataPath);
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            Uri baseUri = RecorderUtils.getMediaUri(item.getId(), item.isVideo());
            values.put(MediaStore.Audio.Media.DATA, newDataPath);
            values.put(MediaStore.Audio.Media.TITLE, newName);
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, newName + extName);
            resolver.update(baseUri, values, null, null);
            return RenameResult.OK;
        } catch (Exception e) {
            // A SecurityException maps to NEED_PERMISSION only when requestPermission is set;
            // otherwise it returns OTHER like any other failure. Only non-security errors are
            // printed.
            if (e instanceof SecurityException) {
                if (requestPermission) {
                    return RenameResult.NEED_PERMISSION;
                }
            } else {
                e.printStackTrace();
            }
            return RenameResult.OTHER;
        }
    }
    /**
     * OTHER covers a failed renameTo as well as unexpected exceptions.
     */
    public enum RenameResult {
        OK,
        NO_FILE,
        SAME_NAME,
        OTHER,
        NEED_PERMISSION
    }
    /**
     * Shares the selected audio file.
     *
     * @param uris the content uris of selected audio files
     * @param multiple share multiple files or not
     */
    public static void shareAudio(Context context, ArrayList<Uri> uris, boolean multiple) {
        Intent shareIntent = new Intent(multiple ?
                Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        // Multiple mode sends the whole list; single mode reads only the first uri, so the list
        // must hold at least one.
        if (multiple) {
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                    uris);
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM,
                        uris.get(0));

        }
        Intent intent = Intent.createChooser(shareIntent,
                context.getString(R.string.menu_share));
        // SINGLE_TOP is OR'ed onto the chooser's existing flags instead of replacing them.
        intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
    /**
     * Shares plain text through a chooser.
     *
     * @param title the chooser title
     * @param text the text to share
     */
    public static void shareText(Context context, String title, String text) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, title));
    }

}
