/*
 * Binder interface through which a caller registers a progress callback, stops recording, and
 * reads the recorder's state, elapsed time and recording flag. RecordStub is the receiving side:
 * it attaches its descriptor to itself, and onTransact checks that descriptor on each incoming
 * call. It then dispatches codes 1 to 5 to the abstract methods and writes a no-exception header
 * before any result.
 */
package com.transsion.soundrecorder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRecord extends IInterface {

    void registerCallback(RecordCallback callback) throws RemoteException;

    void stop() throws RemoteException;

    int getState() throws RemoteException;

    long getRecordingTime() throws RemoteException;

    boolean isRecording() throws RemoteException;

    abstract class RecordStub extends Binder implements IRecord {

        public RecordStub() {
            // Registering under the descriptor makes queryLocalInterface with the same string
            // return this object, so in-process callers reach it without parceling.
            this.attachInterface(this, "com.transsion.soundrecorder.IRecord");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries are answered with the same string that enforceInterface
                // checks below.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.transsion.soundrecorder.IRecord");
                    return true;

                case 1:
                    data.enforceInterface("com.transsion.soundrecorder.IRecord");
                    // The incoming binder is wrapped by RecordCallback's asInterface, so a null
                    // binder reaches registerCallback as a null callback.
                    registerCallback(RecordCallback.CallbackStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;

                case 2:
                    data.enforceInterface("com.transsion.soundrecorder.IRecord");
                    stop();
                    reply.writeNoException();
                    return true;

                case 3:
                    data.enforceInterface("com.transsion.soundrecorder.IRecord");
                    int state = getState();
                    // The header goes before the result because the caller reads the reply in that
                    // order.
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;

                case 4:
                    data.enforceInterface("com.transsion.soundrecorder.IRecord");
                    long recordTime = getRecordingTime();
                    reply.writeNoException();
                    reply.writeLong(recordTime);
                    return true;

                case 5:
                    data.enforceInterface("com.transsion.soundrecorder.IRecord");
                    boolean result = isRecording();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;

                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
