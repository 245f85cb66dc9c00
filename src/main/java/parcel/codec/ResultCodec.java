package parcel.codec;

import android.os.Parcel;

import app.channel2.ApiRequest;
import app.channel2.TypedValue2;

import app.parcel.ParcelConverter;
import app.parcel.ParcelFactory;

public class ResultCodec implements ParcelConverter<ApiRequest> {

    @Override
    public ApiRequest readValue(Parcel in, Class valueType) {
        ApiRequest.ApiRequestBuilder requestBuilder = new ApiRequest.ApiRequestBuilder();
        requestBuilder.setChannel(in.readString())
                .setApiName(in.readString())
                .setApiMethod(in.readString())
                .setPackageName(in.readString());
        int c = in.readInt();
        TypedValue2[] paras = new TypedValue2[c];
        for(int i=0; i<c; i++) {
            TypedValue2 value = (TypedValue2) ParcelFactory.getInstance().readValue(in, TypedValue2.class);
            paras[i] = value;
        }
        requestBuilder.addParameters(paras);
        return requestBuilder.build();
    }

    @Override
    public void writeValue(Parcel out, Class valueType, ApiRequest result,int flags) {
        out.writeString(result.getChannel());
        out.writeString(result.getApiMethod());
        out.writeString(result.getApiName());
        out.writeString(result.getPackageName());
        TypedValue2[] paras = result.getParameters();
        if(paras == null || paras.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(paras.length);
            for(TypedValue2 value : paras) {
                ParcelFactory.getInstance().writeValue(out, TypedValue2.class, value, flags);
            }
        }
    }
}
