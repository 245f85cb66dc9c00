package app.parcel;

import android.os.Parcel;

/**
 * Reads one type of value from a Parcel and writes it back, as ParcelFactory registers it.
 */
public interface ParcelConverter<T> {
    /**
     * Reads must consume the parcel in the same order that write produced it.
     */
    T read(Parcel source, Class type);

    void write(Parcel dest, Class type, T value, int flags);
}
