// Replaces the notes program that serves channel RecordSummaryChannel, API SummaryApiService
// (not available). A plain stand-in: it registers its channel with the bus and, for
// generateSummaryNote(path), reads the summary file the recorder wrote and keeps it as a note; the
// answer is the note's number (the same recording's uuid keeps its number), or an error when the
// file cannot be read.
package com.transsion.notes;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.ipc.ICommonServiceInterface;
import com.transsion.apiinvoke.ipc.IRemoteCallback;
import com.transsion.apiinvoke.ipc.IServiceSession;
import com.transsion.apiinvoke.ipc.ParcelInvokeChain;
import com.transsion.apiinvoke.ipc.ParcelRequest;
import com.transsion.apiinvoke.ipc.ParcelResponse;
import com.transsion.kolun.ralrarix.IRalraRixServer;
import com.transsion.kolun.ralrarix.RalraRixService;
import com.transsion.kolun.ralrarix.common.BinderCursor;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SummaryApiService extends Service {
    public static final String CHANNEL = "RecordSummaryChannel";
    public static final String API = "SummaryApiService";
    private static final List<JSONObject> NOTES = new ArrayList<>();

    /** The notes kept so far. */
    public static synchronized List<JSONObject> notes() {
        return new ArrayList<>(NOTES);
    }

    private static synchronized int keep(JSONObject note) {
        for (int i = 0; i < NOTES.size(); i++) {
            if (NOTES.get(i).optString("uuid").equals(note.optString("uuid"))) {
                NOTES.set(i, note);
                return i + 1;
            }
        }
        NOTES.add(note);
        return NOTES.size();
    }

    private final ICommonServiceInterface.Stub binder = new ICommonServiceInterface.Stub() {
        @Override
        public boolean serviceCall(ParcelRequest parcelRequest, IRemoteCallback callback) throws RemoteException {
            ApiRequest request = parcelRequest.getRequest();
            ApiResponse response;
            if (!API.equals(request.getApiName()) || !"generateSummaryNote".equals(request.getApiMethod())) {
                response = ApiResponse.onServiceMethodNotFound(request.getApiName(), request.getApiMethod());
            } else {
                String path = (String) request.getRequestParameter()[0].getValue();
                try {
                    JSONObject note = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                            StandardCharsets.UTF_8));
                    response = ApiResponse.success(keep(note));
                } catch (Exception e) {
                    response = ApiResponse.onError(400, "cannot read " + path);
                }
            }
            callback.response(new ParcelResponse<>(response));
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

    @Override
    public void onCreate() {
        super.onCreate();
        try (Cursor cursor = getContentResolver().query(RalraRixService.CONTENT_URI, null, null,
                new String[]{"ralraRixService"}, null)) {
            if (cursor == null) {
                return;
            }
            Bundle extras = cursor.getExtras();
            extras.setClassLoader(BinderCursor.BinderParcelable.class.getClassLoader());
            BinderCursor.BinderParcelable parcelable = extras.getParcelable("binder");
            IRalraRixServer bus = IRalraRixServer.Stub.asInterface(parcelable != null ? parcelable.mBinder : null);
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
