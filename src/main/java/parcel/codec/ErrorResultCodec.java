package parcel.codec;

import android.os.Parcel;

import app.channel2.ApiResult;
import app.channel2.TypedValue2;

import app.parcel.ParcelConverter;
import app.parcel.ParcelFactory;

public class ErrorResultCodec implements ParcelConverter<ApiResult> {
    @Override
    public ApiResult readValue(Parcel in, Class valueType) {
        return new ApiResult(in.readInt(), in.readString(), (TypedValue2)(in.readInt() > 0 ?
                ParcelFactory.getInstance().readValue(in, TypedValue2.class) : null));
    }

    @Override
    public void writeValue(Parcel out, Class valueType, ApiResult result,int flags) {
        out.writeInt(result.resultCode);
        out.writeString(result.errorMsg);
        TypedValue2<?> typedValue2 = result.getResultData();
        if(typedValue2 == null || typedValue2.getValue() == null) {
            out.writeInt(0);
            return;
        }

        out.writeInt(1);
        ParcelFactory.getInstance().writeValue(out, TypedValue2.class, result.getResultData(), flags);
    }
}
