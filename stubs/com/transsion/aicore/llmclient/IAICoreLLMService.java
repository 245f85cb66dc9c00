// Replaces the IAICoreLLMService binder interface of the on-device language model service
// (com.transsion.aicore.llm, not available): the calls LLMClient makes on it. The transaction
// numbers are this replacement's own.
package com.transsion.aicore.llmclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAICoreLLMService extends IInterface {
    boolean initModel(int limitSize, IResponseCallback callback) throws RemoteException;

    boolean initBaseModel(int limitSize, int sceneTag, int initTimeout, IResponseCallback callback) throws RemoteException;

    String pushQueryAsync(String content, int priority, String language) throws RemoteException;

    String sendData(int sceneTag, int timeout, String content, int priority, String language) throws RemoteException;

    String pushQueryStream(String content, int priority, int limitSize, String language) throws RemoteException;

    String sendDataByStream(int sceneTag, int timeout, String content, int priority, int limitSize, String language)
            throws RemoteException;

    void cancelTask(String taskId) throws RemoteException;

    void cancelGenerate(int sceneTag, String taskId) throws RemoteException;

    void destroyModel() throws RemoteException;

    void destroyLLM(int sceneTag) throws RemoteException;

    boolean destroyLLMService() throws RemoteException;

    LanguageList getSupportLanguage() throws RemoteException;

    abstract class Stub extends Binder implements IAICoreLLMService {
        private static final String DESCRIPTOR = "com.transsion.aicore.llmclient.IAICoreLLMService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAICoreLLMService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAICoreLLMService) {
                return (IAICoreLLMService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel d, Parcel reply, int flags) throws RemoteException {
            if (code < 1 || code > 12) {
                return super.onTransact(code, d, reply, flags);
            }
            d.enforceInterface(DESCRIPTOR);
            Object result = null;
            switch (code) {
                case 1: result = initModel(d.readInt(), IResponseCallback.Stub.asInterface(d.readStrongBinder())); break;
                case 2: result = initBaseModel(d.readInt(), d.readInt(), d.readInt(),
                        IResponseCallback.Stub.asInterface(d.readStrongBinder())); break;
                case 3: result = pushQueryAsync(d.readString(), d.readInt(), d.readString()); break;
                case 4: result = sendData(d.readInt(), d.readInt(), d.readString(), d.readInt(), d.readString()); break;
                case 5: result = pushQueryStream(d.readString(), d.readInt(), d.readInt(), d.readString()); break;
                case 6: result = sendDataByStream(d.readInt(), d.readInt(), d.readString(), d.readInt(), d.readInt(),
                        d.readString()); break;
                case 7: cancelTask(d.readString()); break;
                case 8: cancelGenerate(d.readInt(), d.readString()); break;
                case 9: destroyModel(); break;
                case 10: destroyLLM(d.readInt()); break;
                case 11: result = destroyLLMService(); break;
                default: result = getSupportLanguage(); break;
            }
            reply.writeNoException();
            if (result instanceof Boolean) {
                reply.writeInt((Boolean) result ? 1 : 0);
            } else if (code == 12) {
                reply.writeInt(result != null ? 1 : 0);
                if (result != null) {
                    ((LanguageList) result).writeToParcel(reply, 0);
                }
            } else if (result != null || code <= 6) {
                reply.writeString((String) result);
            }
            return true;
        }

        private static class Proxy implements IAICoreLLMService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Writes the arguments in order (int, String or binder), calls, and returns the reply. */
            private Parcel call(int code, Object... args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        if (arg instanceof Integer) {
                            data.writeInt((Integer) arg);
                        } else if (arg instanceof IInterface) {
                            data.writeStrongBinder(((IInterface) arg).asBinder());
                        } else {
                            data.writeString((String) arg);
                        }
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private boolean callBoolean(int code, Object... args) throws RemoteException {
                Parcel reply = call(code, args);
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            private String callString(int code, Object... args) throws RemoteException {
                Parcel reply = call(code, args);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean initModel(int limitSize, IResponseCallback callback) throws RemoteException {
                return callBoolean(1, limitSize, callback);
            }

            @Override
            public boolean initBaseModel(int limitSize, int sceneTag, int initTimeout, IResponseCallback callback)
                    throws RemoteException {
                return callBoolean(2, limitSize, sceneTag, initTimeout, callback);
            }

            @Override
            public String pushQueryAsync(String content, int priority, String language) throws RemoteException {
                return callString(3, content, priority, language);
            }

            @Override
            public String sendData(int sceneTag, int timeout, String content, int priority, String language)
                    throws RemoteException {
                return callString(4, sceneTag, timeout, content, priority, language);
            }

            @Override
            public String pushQueryStream(String content, int priority, int limitSize, String language)
                    throws RemoteException {
                return callString(5, content, priority, limitSize, language);
            }

            @Override
            public String sendDataByStream(int sceneTag, int timeout, String content, int priority, int limitSize,
                                           String language) throws RemoteException {
                return callString(6, sceneTag, timeout, content, priority, limitSize, language);
            }

            @Override
            public void cancelTask(String taskId) throws RemoteException {
                call(7, taskId).recycle();
            }

            @Override
            public void cancelGenerate(int sceneTag, String taskId) throws RemoteException {
                call(8, sceneTag, taskId).recycle();
            }

            @Override
            public void destroyModel() throws RemoteException {
                call(9).recycle();
            }

            @Override
            public void destroyLLM(int sceneTag) throws RemoteException {
                call(10, sceneTag).recycle();
            }

            @Override
            public boolean destroyLLMService() throws RemoteException {
                return callBoolean(11);
            }

            @Override
            public LanguageList getSupportLanguage() throws RemoteException {
                Parcel reply = call(12);
                LanguageList list = reply.readInt() != 0 ? LanguageList.CREATOR.createFromParcel(reply) : null;
                reply.recycle();
                return list;
            }
        }
    }
}
