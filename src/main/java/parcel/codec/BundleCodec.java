/*
 * Writes a Bundle behind an int presence flag and reads it back in the same order.
 */
package parcel.codec;

import android.os.Bundle;
import android.os.Parcel;

import app.parcel.ParcelConverter;

public class BundleCodec implements ParcelConverter<Bundle> {

    @Override
    public Bundle read(Parcel in, Class type) {
        Bundle bundle;
        // A zero flag yields a new empty Bundle rather than null, so a null passed to write reads
        // back as an empty Bundle.
        if( in.readInt() != 0) {
            bundle = in.readBundle();
        } else {
           bundle = new Bundle();
        }
        return bundle;
    }

    @Override
    public void write(Parcel out, Class type, Bundle value,int flags) {
        if(value != null) {
            out.writeInt(1);
            out.writeBundle(value);
        } else {
            out.writeInt(0);
        }
    }

}
