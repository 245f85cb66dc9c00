// Replaces the ResponseData parcelable of the on-device language model SDK (not available): one
// piece of a model answer, as LLMClient and ExcerptService read it.
package com.transsion.aicore.llmclient;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseData implements Parcelable {
    private final int code;
    private final String taskId;
    private final String title;
    private final String content;
    private final int responseType;
    private final boolean done;
    private final boolean cutOffStatus;
    private final int errorCode;
    private final String errorMsg;
    private final String extra;
    private final int progress;

    public ResponseData(int code, String taskId, String title, String content, int responseType, boolean done,
                        boolean cutOffStatus, int errorCode, String errorMsg, String extra, int progress) {
        this.code = code;
        this.taskId = taskId;
        this.title = title;
        this.content = content;
        this.responseType = responseType;
        this.done = done;
        this.cutOffStatus = cutOffStatus;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.extra = extra;
        this.progress = progress;
    }

    protected ResponseData(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() != 0,
                in.readInt() != 0, in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public boolean getDone() {
        return done;
    }

    public boolean getCutOffStatus() {
        return cutOffStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(taskId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(responseType);
        dest.writeInt(done ? 1 : 0);
        dest.writeInt(cutOffStatus ? 1 : 0);
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
        dest.writeString(extra);
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ResponseData> CREATOR = new Creator<ResponseData>() {
        @Override
        public ResponseData createFromParcel(Parcel in) {
            return new ResponseData(in);
        }

        @Override
        public ResponseData[] newArray(int size) {
            return new ResponseData[size];
        }
    };
}
