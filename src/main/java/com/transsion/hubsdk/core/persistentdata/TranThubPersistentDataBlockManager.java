/*
 * Reads the persistent data block size from the binder service named
 * "persistent_data_block_service". The proxy is resolved once at construction, and the call is
 * wrapped in TranTimeOutOrExceptionExecute under that same name.
 */
package com.transsion.hubsdk.core.persistentdata;

import com.transsion.hubsdk.TranServiceManager;
import com.transsion.hubsdk.common.bp.TranTimeOutOrExceptionExecute;
import com.transsion.hubsdk.interfaces.persistentdata.ITranPersistentDataBlockManagerAdapter;
import com.transsion.hubsdk.persistentdata.ITranPersistentDataBlockManager;

public class TranThubPersistentDataBlockManager implements ITranPersistentDataBlockManagerAdapter {
    private static final String TAG = TranThubPersistentDataBlockManager.class.getSimpleName();
    private ITranPersistentDataBlockManager mService;

    public TranThubPersistentDataBlockManager() {
        mService = ITranPersistentDataBlockManager.Stub.asInterface(TranServiceManager.getServiceIBinder("persistent_data_block_service"));
    }

    @Override
    public int getDataBlockSize() {
        return new TranTimeOutOrExceptionExecute<Integer>().timeOutAndExceptionRun(() -> {
            if (mService != null) {
                return mService.getDataBlockSize();
            }
            // -1 is what the lambda yields when no proxy was obtained at construction, in place of
            // a size from the service.
            return -1;
        }, "persistent_data_block_service");
    }
}
