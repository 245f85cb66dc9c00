// Replaces the speech model program that serves channel AICoreSpeechChannel, API
// RecordSummaryService (not available). A plain stand-in: it registers its channel with the bus,
// takes the app's calls startAsr / startAsrToSummary, publishes progress to SUMMARY_WATCHER, and
// answers with the transcript its recognizer makes of the audio it receives and, for
// startAsrToSummary, a summary computed from that transcript. No speech recognizer exists on this
// machine: whoever runs the stand-in sets one (without one, every call answers an error state).
package com.transsion.aicore.speech;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.transsion.aicore.llm.AICoreLLMService;
import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelPublishData;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.apiinvoke.subscribe.PublishData;
import com.transsion.apiinvoke.subscribe.Publisher;
import com.transsion.kolun.ralrarix.IRalraRixServer;
import com.transsion.kolun.ralrarix.ISubscribeBusServer;
import com.transsion.kolun.ralrarix.RalraRixService;
import com.transsion.kolun.ralrarix.common.BinderCursor;

public class RecordSummaryService extends Service {
    public static final String CHANNEL = "AICoreSpeechChannel";
    public static final String API = "RecordSummaryService";

    /** Turns the audio it is given into text; null when it cannot. */
    public interface Recognizer {
        String recognize(ParcelFileDescriptor audio, String language);
    }

    public static volatile Recognizer recognizer;

    private final ICommonServiceInterface.Stub binder = new ICommonServiceInterface.Stub() {
        @Override
        public boolean serviceCall(ParcelRequest parcelRequest, IRemoteCallback callback) throws RemoteException {
            ApiRequest request = parcelRequest.getRequest();
            if (!API.equals(request.getApiName())) {
                callback.response(new ParcelResponse<>(ApiResponse.serviceNotFound(request.getApiName())));
                return true;
            }
            Bundle params = (Bundle) request.getRequestParameter()[0].getValue();
            String method = request.getApiMethod();
            if (!"startAsr".equals(method) && !"startAsrToSummary".equals(method)) {
                callback.response(new ParcelResponse<>(ApiResponse.onServiceMethodNotFound(API, method)));
                return true;
            }
            new Thread(() -> {
                Bundle result = run(params, "startAsrToSummary".equals(method));
                try {
                    callback.response(new ParcelResponse<>(ApiResponse.success(result)));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }).start();
            return true;
        }

        @Override
        public boolean serviceCallWithChain(ParcelRequest request, ParcelInvokeChain chain, IRemoteCallback callback)
                throws RemoteException {
            return serviceCall(request, callback);
        }

        @Override
        public IServiceSession getSession(String clientId) {
            return null;
        }

        @Override
        public String getServiceVersion() {
            return "1.5.141";
        }

        @Override
        public void updateApiSwitchConfig(String config) {
        }
    };

    private Bundle run(Bundle params, boolean summary) {
        Bundle result = new Bundle();
        publish(50);
        Recognizer current = recognizer;
        ParcelFileDescriptor audio = params.getParcelable("fileDescriptor");
        String text = current != null && audio != null ? current.recognize(audio, params.getString("from_lang")) : null;
        if (text == null) {
            result.putInt("state", 0);
            result.putInt("error_code", -1);
            result.putString("error_msg", "speech not recognised");
            return result;
        }
        publish(100);
        result.putInt("state", 1);
        result.putString("asr_result", text);
        if (summary) {
            String[] made = AICoreLLMService.summarize(text);
            result.putString("summary_title", made[0]);
            result.putString("summary_content", made[1]);
            result.putBoolean("cutOffStatus", Boolean.parseBoolean(made[2]));
        }
        return result;
    }

    private IBinder busBinder(String name) {
        try (Cursor cursor = getContentResolver().query(RalraRixService.CONTENT_URI, null, null, new String[]{name}, null)) {
            if (cursor == null) {
                return null;
            }
            Bundle extras = cursor.getExtras();
            extras.setClassLoader(BinderCursor.BinderParcelable.class.getClassLoader());
            BinderCursor.BinderParcelable parcelable = extras.getParcelable("binder");
            return parcelable != null ? parcelable.mBinder : null;
        }
    }

    /** Tells the app's SUMMARY_WATCHER subscribers how far the work is. */
    private void publish(int progress) {
        try {
            ISubscribeBusServer bus = ISubscribeBusServer.Stub.asInterface(busBinder("subscribeService"));
            if (bus != null) {
                bus.getSubscribeCenter().onPublishData(new ParcelPublishData(
                        PublishData.create(Publisher.create(CHANNEL, API, "SUMMARY_WATCHER"), progress)));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            IRalraRixServer bus = IRalraRixServer.Stub.asInterface(busBinder("ralraRixService"));
            if (bus != null) {
                bus.registerService(CHANNEL, new String[]{API}, new ComponentName(this, getClass()));
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
