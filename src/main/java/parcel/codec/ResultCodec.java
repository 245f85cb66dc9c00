/*
 * Serializes an ApiRequest as four strings (channel, api name, method and package name), then a
 * parameter count and each parameter as a TypeValuePair through the shared ParcelFactory. Read
 * rebuilds the request with ApiRequest.Builder in the same order.
 */
package parcel.codec;

import android.os.Parcel;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.TypeValuePair;

import app.parcel.ParcelConverter;
import app.parcel.ParcelFactory;

public class ResultCodec implements ParcelConverter<ApiRequest> {

    @Override
    public ApiRequest read(Parcel in, Class valueType) {
        ApiRequest.Builder requestBuilder = new ApiRequest.Builder();
        requestBuilder.channel(in.readString())
                .apiName(in.readString())
                .apiMethod(in.readString())
                .packageName(in.readString());
        // The count sets how many pairs are read; a request with two parameters is written as 2
        // followed by two encoded pairs.
        int c = in.readInt();
        TypeValuePair[] paras = new TypeValuePair[c];
        for(int i=0; i<c; i++) {
            TypeValuePair value = (TypeValuePair) ParcelFactory.getInstance().readValue(in, TypeValuePair.class);
            paras[i] = value;
        }
        requestBuilder.setParameters(paras);
        return requestBuilder.build();
    }

    @Override
    public void write(Parcel out, Class valueType, ApiRequest result,int flags) {
        out.writeString(result.getChannelName());
        out.writeString(result.getApiName());
        out.writeString(result.getApiMethod());
        out.writeString(result.packageName());
        TypeValuePair[] paras = result.getRequestParameter();
        // Null and empty parameter arrays both write a count of 0, so either one reads back as a
        // zero-length array.
        if(paras == null || paras.length == 0) {
            out.writeInt(0);
        } else {
            out.writeInt(paras.length);
            for(TypeValuePair value : paras) {
                ParcelFactory.getInstance().writeValue(out, TypeValuePair.class, value, flags);
            }
        }
    }
}
