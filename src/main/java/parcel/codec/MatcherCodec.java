/*
 * Serializes a PublishData as a flag, then the publisher's host channel, api name and matcher
 * strings, then a second flag and the data as a Java Serializable; read mirrors that order.
 */
package parcel.codec;

import android.os.Parcel;

import app.parcel.ParcelConverter;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;

public class MatcherCodec implements ParcelConverter<PublishData> {
    @Override
    public PublishData read(Parcel in, Class valueType) {
        // Read always returns a PublishData; when the first flag is zero, its publisher and data
        // are left unset.
        PublishData value = new PublishData<>();
        if(in.readInt() != 0) {
            Publisher publisher = new Publisher();
            publisher.host = new Publisher.Host(in.readString(), in.readString());
            publisher.matcher = in.readString();
            value.setPublisher(publisher);
            if(in.readInt() != 0) {
                value.setData(in.readSerializable());
            }
        }
        return value;
    }

    @Override
    public void write(Parcel out, Class valueType, PublishData value,int flags) {
        Publisher publisher = value.getPublisher();
        if(publisher == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        // Host is dereferenced without a null check, so any publisher passed here needs a host.
        out.writeString(publisher.host.channel);
        out.writeString(publisher.host.apiName);
        out.writeString(publisher.matcher);
        Object data = value.getData();
        if(data != null) {
            out.writeInt(1);
            out.writeSerializable(value.getData());
        } else {
            out.writeInt(0);
        }
    }
}
