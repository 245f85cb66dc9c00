package serializer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flattens a stub-method parameter holder into bytes for a Bundle (the host reads them back as a Parcel).
 */
public final class ParamSerializer {
    public static byte[] serialize(Object value) {
        Parcel parcel = Parcel.obtain();
        try {
            ((Parcelable) value).writeToParcel(parcel, 0);
            // Marshalled bytes are meant only for Parcel.unmarshall, not for storage.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
