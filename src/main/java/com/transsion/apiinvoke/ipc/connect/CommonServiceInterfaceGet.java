/*
 * Supplies the ICommonServiceInterface of a remote connection on request.
 */
package com.transsion.apiinvoke.ipc.connect;

import com.transsion.apiinvoke.ipc.ICommonServiceInterface;

public interface CommonServiceInterfaceGet {
    ICommonServiceInterface getInterface();
}
