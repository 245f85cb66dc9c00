package com.transsion.apiinvoke.ipc;

import android.os.Parcel;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.invoke.TypeValuePair;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;

import java.io.Serializable;

/**
 * Writes the call framework's values into a Parcel and reads them back. Typed values go through
 * Parcel.writeValue, so Bundles, file descriptors and binders among the parameters cross processes.
 */
final class ParcelValues {
    private ParcelValues() {
    }

    static void writeValue(Parcel out, Class type, Object value, int flags) {
        if (value instanceof ApiRequest) {
            ApiRequest request = (ApiRequest) value;
            out.writeString(request.getChannelName());
            out.writeString(request.getApiName());
            out.writeString(request.getApiMethod());
            out.writeString(request.packageName());
            out.writeInt(request.retryOnReConnect() ? 1 : 0);
            out.writeLong(request.livingTime());
            writePairs(out, request.getRequestParameter());
        } else if (value instanceof ApiResponse) {
            ApiResponse response = (ApiResponse) value;
            out.writeInt(response.resultCode);
            out.writeString(response.errorMsg);
            writePair(out, response.getResultData());
        } else if (value instanceof TransformData) {
            writePairs(out, ((TransformData) value).getDataList().toArray(new TypeValuePair[0]));
        } else if (value instanceof PublishData) {
            out.writeSerializable(((PublishData) value).getPublisher());
            out.writeValue(((PublishData) value).getData());
        } else {
            out.writeValue(value);
        }
    }

    static Object readValue(Parcel in, Class type) {
        ClassLoader loader = ParcelValues.class.getClassLoader();
        if (type != null && ApiRequest.class.isAssignableFrom(type)) {
            ApiRequest.Builder builder = new ApiRequest.Builder().channel(in.readString())
                    .apiName(in.readString()).apiMethod(in.readString()).packageName(in.readString())
                    .retryOnReConnect(in.readInt() != 0).livingTime(in.readLong());
            return builder.setParameters(readPairs(in)).build();
        } else if (type != null && ApiResponse.class.isAssignableFrom(type)) {
            int code = in.readInt();
            String msg = in.readString();
            return new ApiResponse(code, msg, readPair(in));
        } else if (type != null && TransformData.class.isAssignableFrom(type)) {
            TransformData data = new TransformData();
            for (TypeValuePair pair : readPairs(in)) {
                data.getDataList().add(pair);
            }
            return data;
        } else if (type != null && PublishData.class.isAssignableFrom(type)) {
            Publisher publisher = (Publisher) in.readSerializable();
            return PublishData.create(publisher, (Serializable) in.readValue(loader));
        }
        return in.readValue(loader);
    }

    private static void writePairs(Parcel out, TypeValuePair[] pairs) {
        out.writeInt(pairs == null ? 0 : pairs.length);
        if (pairs != null) {
            for (TypeValuePair pair : pairs) {
                writePair(out, pair);
            }
        }
    }

    private static TypeValuePair[] readPairs(Parcel in) {
        TypeValuePair[] pairs = new TypeValuePair[in.readInt()];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = readPair(in);
        }
        return pairs;
    }

    private static void writePair(Parcel out, TypeValuePair pair) {
        if (pair == null) {
            out.writeInt(0);
            return;
        }
        out.writeInt(1);
        out.writeString(pair.getName());
        out.writeSerializable(pair.getValueType());
        out.writeValue(pair.getValue());
    }

    private static TypeValuePair readPair(Parcel in) {
        if (in.readInt() == 0) {
            return null;
        }
        String name = in.readString();
        Class type = (Class) in.readSerializable();
        Object value = in.readValue(ParcelValues.class.getClassLoader());
        if (type == null && value == null) {
            return TypeValuePair.empty();
        }
        return TypeValuePair.create(type, value, name);
    }
}
