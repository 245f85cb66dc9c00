/*
 * Stores each recording's marks in a private SharedPreferences file, one comma-joined string of
 * integers per file path, and renames the MediaStore rows that point at a path. getTags and
 * saveTags are the read and write pair, while removeRecordItem and updateRecordItemPath keep the
 * key in step with a deleted or moved file. updateMatchingNames takes row ids such as those
 * getMatchingIds finds by the DATA column.
 */
package app.recording;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the app keeps per recording file (the marks, in ms), keyed by the file path, and the media
 * rows that share a path.
 */
public class RecordItemUtils {
    private static final String PREFS = "record_item_tags";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<Integer> getTags(Context context, String path) {
        List<Integer> tags = new ArrayList<>();
        // A null path, a missing key and an empty value all give an empty list; "1200,5400" gives
        // [1200, 5400], and a non-numeric part throws NumberFormatException.
        String stored = path == null ? null : prefs(context).getString(path, null);
        if (!TextUtils.isEmpty(stored)) {
            for (String tag : stored.split(",")) {
                tags.add(Integer.parseInt(tag));
            }
        }
        return tags;
    }

    /** An empty list forgets the file's marks. */
    public static void saveTags(Context context, String path, ArrayList<Integer> tags) {
        if (path == null) return;
        if (tags == null || tags.isEmpty()) {
            removeRecordItem(context, path);
        } else {
            prefs(context).edit().putString(path, TextUtils.join(",", tags)).apply();
        }
    }

    public static void removeRecordItem(Context context, String path) {
        prefs(context).edit().remove(path).apply();
    }

    public static void updateRecordItemPath(Context context, String oldPath, String newPath) {
        String stored = prefs(context).getString(oldPath, null);
        if (stored != null) {
            // One editor removes and puts, so the marks move in a single apply; with nothing under
            // oldPath nothing is written.
            prefs(context).edit().remove(oldPath).putString(newPath, stored).apply();
        }
    }

    /** Ids of every media row (any collection) whose file is at this path. */
    public static ArrayList<Long> getMatchingIds(Activity activity, String path) {
        ArrayList<Long> ids = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(files(), new String[] {MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=?", new String[] {path}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // Failures are logged, not thrown, and the ids read so far are returned.
            e.printStackTrace();
        }
        return ids;
    }

    /** Gives those rows the new name (a file name or path: its last part counts). */
    public static void updateMatchingNames(Activity activity, String newName, ArrayList<Long> ids) {
        String name = new File(newName).getName();
        int dot = name.lastIndexOf('.');
        ContentValues values = new ContentValues();
        // "/x/Memo 3.m4a" gives the title "Memo 3" and the display name "Memo 3.m4a"; with no dot,
        // or only a leading one as in ".tmp", the whole name is the title and DISPLAY_NAME is not
        // changed.
        values.put(MediaStore.Files.FileColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
        if (dot > 0) values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, name);
        for (long id : ids) {
            try {
                activity.getContentResolver().update(Uri.withAppendedPath(files(), String.valueOf(id)), values, null, null);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static Uri files() {
        // The Files table of the external volume holds rows of every media type, so one query or
        // update covers them all.
        return MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
    }
}
