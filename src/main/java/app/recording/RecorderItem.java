/*
 * Serializable holder for one recording row, filled through its setters, with helpers that derive
 * a file name, a deleted check and display texts. Identity is the row id plus the video flag, so
 * two rows that share an id but differ in that flag stay distinct in sets and maps.
 */
package app.recording;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.io.Serializable;

/**
 * One recording as read from MediaStore by RecordingFileUtils.queryRecordings.
 */
public class RecorderItem implements Serializable {

    /** The list tabs; ordinals are tab positions. */
    public enum AppItemType {
        APPITEM_SOUNDRECORD,
        APPITEM_CALL,
        APPITEM_WHATSAPP
    }

    private long id;
    private String data;
    private long size;
    private String title;
    private String displayName;
    private long dateModified;
    private String mimeType;
    /**
     * Milliseconds, as getDurationText reads it.
     */
    private int duration;
    private int bookmark;
    private long dateAdded;
    private boolean video;
    private AppItemType appItemType;
    // 1 selected, 2 unselected
    private int selectState = 2;
    private String summary;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public long getDateModified() { return dateModified; }
    public void setDateModified(long dateModified) { this.dateModified = dateModified; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getBookmark() { return bookmark; }
    public void setBookmark(int bookmark) { this.bookmark = bookmark; }
    /** Seconds since the epoch, as MediaStore stores it. */
    public long getDateAdded() { return dateAdded; }
    public void setDateAdded(long dateAdded) { this.dateAdded = dateAdded; }
    public boolean isVideo() { return video; }
    public void setVideo(boolean video) { this.video = video; }
    public AppItemType getAppItemType() { return appItemType; }
    public void setAppItemType(AppItemType appItemType) { this.appItemType = appItemType; }
    public int getSelectState() { return selectState; }
    public void setSelectState(int selectState) { this.selectState = selectState; }
    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    /**
     * Last segment of data, so "/x/a.m4a" gives "a.m4a"; displayName is used only when data is
     * null.
     */
    public String getFileName() {
        return data == null ? displayName : new File(data).getName();
    }

    /** True once the file behind the row is gone. */
    public boolean isDeleted() {
        // A null path counts as deleted, and every call checks the file system.
        return data == null || !new File(data).exists();
    }

    public String getDateText(Context context) {
        // dateAdded is seconds and DateUtils takes milliseconds, hence the factor of 1000.
        return DateUtils.formatDateTime(context, dateAdded * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public String getDurationText(Context context) {
        // Rounded to whole seconds: 65400 ms becomes 65.4, rounds to 65 and formats as "01:05".
        return DateUtils.formatElapsedTime(Math.round(duration / 1000f));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecorderItem)) return false;
        RecorderItem other = (RecorderItem) o;
        // selectState and the remaining fields are ignored, so changing the selection never
        // changes equality.
        return id == other.id && video == other.video;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; id 5 on a video row gives 5 * 31 + 1 = 156.
        return Long.hashCode(id) * 31 + (video ? 1 : 0);
    }

    @Override
    public String toString() {
        // Only id, path and the video flag are shown.
        return "RecorderItem{id=" + id + ", data=" + data + ", video=" + video + "}";
    }
}
