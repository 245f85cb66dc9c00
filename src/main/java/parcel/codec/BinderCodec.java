/*
 * Writes an IBinder as an int presence flag followed, when non-null, by the strong binder, and
 * reads the same layout back, so a null written comes back as null.
 */
package parcel.codec;

import android.os.IBinder;
import android.os.Parcel;

import app.parcel.ParcelConverter;

/**
 * Android IBinder对象类型序列化
 */
public class BinderCodec implements ParcelConverter<IBinder> {

    @Override
    public IBinder read(Parcel in, Class type) {
        if(in.readInt() != 0) {
            return in.readStrongBinder();
        }
        return null;
    }

    @Override
    public void write(Parcel out, Class type, IBinder value, int flags) {
        if(value != null) {
            out.writeInt(1);
            out.writeStrongBinder(value);
        } else {
            out.writeInt(0);
        }
    }
}
