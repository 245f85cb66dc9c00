/*
 * Checks that an API call and its answers keep their content after a round trip through a Parcel,
 * and how the session layer delivers data when a client fails or no client exists. The parceling
 * tests share across(), which writes a wrapper into a Parcel and rebuilds it with the wrapper's
 * CREATOR. The session tests use client(), an in-process stub that either records its own name or
 * throws RemoteException. The shared received list then shows which clients the acceptor actually
 * reached.
 */
package com.transsion.apiinvoke.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.transsion.apiinvoke.invoke.ApiRequest;
import com.transsion.apiinvoke.invoke.ApiResponse;
import com.transsion.apiinvoke.invoke.TransformData;
import com.transsion.apiinvoke.ipc.session.server.CommonServiceSessionAcceptor;
import com.transsion.apiinvoke.ipc.session.server.SessionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A call and its answer as they cross to another process: written into a Parcel and read back. */
@RunWith(RobolectricTestRunner.class)
public class ParcelRequestTest {
    /**
     * Writes the value, rewinds to position 0 and rebuilds it. Without the rewind,
     * createFromParcel would start reading at the end of the written data. The finally block
     * returns the parcel to its pool even when reading throws.
     */
    private static <T> T across(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void requestAndAnswersCrossAParcel() {
        Bundle params = new Bundle();
        params.putString("from_lang", "en");
        params.putInt("audio_count", 2);
        // The call carries two parameters of different kinds, a Bundle and then a String. The
        // assertions below check that each keeps its position, its value and its recorded type.
        ApiRequest request = new ApiRequest.Builder().channel("AICoreSpeechChannel").apiName("RecordSummaryService")
                .apiMethod("startAsr").addParameter(params).addParameter("/a/b.txt").build();

        ApiRequest read = (ApiRequest) across(new ParcelRequest<>(request), ParcelRequest.CREATOR).getRequest();
        assertEquals("AICoreSpeechChannel", read.getChannelName());
        // The router uri is the api name and the api method joined by '#'.
        assertEquals("RecordSummaryService#startAsr", read.getRouterUri());
        assertEquals(2, read.getRequestParameter().length);
        Bundle back = (Bundle) read.getRequestParameter()[0].getValue();
        assertEquals("en", back.getString("from_lang"));
        assertEquals(2, back.getInt("audio_count"));
        // The declared type crosses along with the value, so the String parameter is still typed
        // String.class on the far side.
        assertEquals(String.class, read.getRequestParameter()[1].getValueType());

        ApiResponse ok = (ApiResponse) across(new ParcelResponse<>(ApiResponse.success(7)), ParcelResponse.CREATOR)
                .getResponse();
        assertTrue(ok.isSuccess());
        // The content comes back boxed; the cast to int unboxes it before the comparison with 7.
        assertEquals(7, (int) ok.content());
        ApiResponse error = (ApiResponse) across(new ParcelResponse<>(ApiResponse.serviceNotFound("X")),
                ParcelResponse.CREATOR).getResponse();
        // The expected code comes from a fresh serviceNotFound call rather than a literal. The
        // error answer carries no result data after the trip.
        assertEquals(ApiResponse.serviceNotFound("X").resultCode, error.resultCode);
        assertNull(error.getResultData());
    }

    @Test
    public void arrayParameterCrossesAsItsOwnType() {
        ApiRequest request = new ApiRequest.Builder().channel("AICoreSpeechChannel").apiName("RecordSummaryService")
                .apiMethod("startAsr").addParameter(new String[]{"en", "zh"}).build();

        ApiRequest read = (ApiRequest) across(new ParcelRequest<>(request), ParcelRequest.CREATOR).getRequest();
        // The cast to String[] only passes if the array comes back with its own element type; an
        // Object[] would throw ClassCastException here.
        assertArrayEquals(new String[]{"en", "zh"}, (String[]) read.getRequestParameter()[0].getValue());
    }

    @Test
    public void arrayParameterKeepsANullElement() {
        ApiRequest request = new ApiRequest.Builder().channel("AICoreSpeechChannel").apiName("RecordSummaryService")
                .apiMethod("startAsr").addParameter(new String[]{"en", null}).build();

        ApiRequest read = (ApiRequest) across(new ParcelRequest<>(request), ParcelRequest.CREATOR).getRequest();
        // Both the length of 2 and the null at index 1 must survive the trip.
        assertArrayEquals(new String[]{"en", null}, (String[]) read.getRequestParameter()[0].getValue());
    }

    private static IServiceClient client(List<String> received, String name, boolean fails) {
        return new IServiceClient.Stub() {
            @Override
            public void onReceiveData(ParcelTransformData data, IRemoteCallback callback) throws RemoteException {
                // A failing client throws before adding its name, so it never appears in received.
                if (fails) throw new RemoteException("died");
                received.add(name);
            }

            @Override
            public void disconnect() {
            }
        };
    }

    @Test
    public void sessionDataReachesTheClientsAfterOneThatFails() {
        List<String> received = new ArrayList<>();
        CommonServiceSessionAcceptor acceptor = new CommonServiceSessionAcceptor();
        // Client "a" throws on delivery. sendData must still return true, and "b" must still get
        // the data, so one RemoteException does not end delivery to the other clients.
        acceptor.registerClient(client(received, "a", true), "a");
        acceptor.registerClient(client(received, "b", false), "b");

        assertTrue(acceptor.sendData(new TransformData(), null));
        assertEquals(List.of("b"), received);
    }

    @Test
    public void sessionSendThatReachesNoClientAnswersWithAnError() {
        List<ApiResponse> answers = new ArrayList<>();
        // No client is registered under this package name. The callback must still be answered
        // exactly once, and with a failure response.
        SessionServer.getInstance().sendClient(new TransformData(), answers::add, "com.example.absent");

        assertEquals(1, answers.size());
        assertFalse(answers.get(0).isSuccess());
    }
}
