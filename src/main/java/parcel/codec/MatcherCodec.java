package parcel.codec;

import android.os.Parcel;

import app.parcel.ParcelConverter;
import subscribe.PublishedData;
import subscribe.Publisher;

public class MatcherCodec implements ParcelConverter<PublishedData> {
    @Override
    public PublishedData readValue(Parcel in, Class valueType) {
        PublishedData value = new PublishedData<>();
        if(in.readInt() != 0) {
            Publisher publisher = new Publisher();
            publisher.host = new Publisher.Channel(in.readString(), in.readString());
            publisher.matcher = in.readString();
            value.setPublisher(publisher);
            if(in.readInt() != 0) {
                value.setData(in.readSerializable());
            }
        }
        return value;
    }

    @Override
    public void writeValue(Parcel out, Class valueType, PublishedData value,int flags) {
        Publisher publisher = value.getPublisher();
        if(publisher == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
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
