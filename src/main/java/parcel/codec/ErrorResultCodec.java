/*
 * Serializes an ApiResponse as a result code, an error message, a presence flag and, when present,
 * its TypeValuePair result data encoded through the shared ParcelFactory; read consumes the fields
 * in that same order.
 */
package parcel.codec;

import android.os.Parcel;

import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TypeValuePair;

import app.parcel.ParcelConverter;
import app.parcel.ParcelFactory;

public class ErrorResultCodec implements ParcelConverter<ApiResponse> {
    @Override
    public ApiResponse read(Parcel in, Class valueType) {
        return new ApiResponse(in.readInt(), in.readString(), (TypeValuePair)(in.readInt() > 0 ?
                ParcelFactory.getInstance().readValue(in, TypeValuePair.class) : null));
    }

    @Override
    public void write(Parcel out, Class valueType, ApiResponse result,int flags) {
        out.writeInt(result.resultCode);
        out.writeString(result.errorMsg);
        TypeValuePair<?> typedValue2 = result.getResultData();
        // A pair whose value is null is written as absent, so it reads back as null result data
        // rather than as a pair holding null.
        if(typedValue2 == null || typedValue2.getValue() == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(1);
        ParcelFactory.getInstance().writeValue(out, TypeValuePair.class, result.getResultData(), flags);
    }
}
