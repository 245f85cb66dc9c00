/*
 * Backs the "media" authority with an in-memory SQLite table, so code under test can insert,
 * query, update and delete audio and video rows through the content resolver. place() copies a
 * real file under external storage and inserts its row through the resolver, which reaches
 * insert() here. Each operation scopes rows by the media kind taken from the uri and, for an item
 * uri, by its id. Insert, update and delete each call notifyChange so that observers see the
 * change.
 */
package com.vellatro.soundrecorder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's MediaStore under Robolectric (authority "media"): audio and video rows of external
 * storage in one SQLite table, each row naming a real file under the shadow external storage.
 */
public class MediaStoreHost extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so all rows are lost when the provider goes
        // away.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media TEXT, _data TEXT, _size INTEGER,"
                + " title TEXT, _display_name TEXT, date_modified INTEGER, mime_type TEXT, duration INTEGER,"
                + " bookmark INTEGER, date_added INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " volume_name TEXT DEFAULT 'external_primary', bucket_display_name TEXT, composer TEXT)");
        return true;
    }

    /** Copies a file into the recorder's folder on external storage and adds its audio row. */
    public static Uri place(Context context, File source, String relativePath, long dateAdded) throws Exception {
        String name = source.getName();
        // relativePath is joined to the name as it is, so it must end in a separator.
        File target = new File(Environment.getExternalStorageDirectory(), relativePath + name);
        target.getParentFile().mkdirs();
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The extension after the last dot picks the MIME type: 3gp gives audio/3gpp, amr gives
        // audio/amr, and any other extension gives audio/aac. A name with no dot fails in the
        // title substring below.
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, target.getPath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Audio.Media.MIME_TYPE, ext.equals("3gp") ? "audio/3gpp" : ext.equals("amr") ? "audio/amr" : "audio/aac");
        values.put(MediaStore.Audio.Media.SIZE, target.length());
        values.put(MediaStore.Audio.Media.DURATION, 0);
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, dateAdded);
        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String media(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        // An item uri carries its id as a fourth segment, for example external/audio/media/5.
        return uri.getPathSegments().size() > 3;
    }

    /** The rows the uri and selection pick, as a WHERE clause and its arguments. */
    private static String where(Uri uri, String selection, String[] args, List<String> params) {
        // Placeholders and params are added in the same order: media, then the id, then the
        // caller's selection arguments, which line up because the selection is appended last.
        StringBuilder where = new StringBuilder("media = ?");
        params.add(media(uri));
        if (isItem(uri)) {
            where.append(" AND _id = ?");
            params.add(uri.getLastPathSegment());
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(")");
        }
        if (args != null) {
            params.addAll(Arrays.asList(args));
        }
        return where.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("media", media(uri));
        // The new row id is appended to the table uri; a failed insert yields -1, which then ends
        // up in the returned uri.
        Uri item = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> params = new ArrayList<>();
        // Rows still marked pending are hidden from queries only; update and delete still reach
        // them.
        String where = where(uri, selection, args, params) + " AND is_pending = 0";
        return db.query("files", projection, where, params.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> params = new ArrayList<>();
        int count = db.update("files", values, where(uri, selection, args, params), params.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> params = new ArrayList<>();
        int count = db.delete("files", where(uri, selection, args, params), params.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }
}
