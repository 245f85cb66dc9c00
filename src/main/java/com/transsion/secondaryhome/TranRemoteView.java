/*
 * Extends RemoteViews with two reflective actions aimed at the host's stub view: a named method
 * call with packed arguments, and the stub class name, which is also kept in viewStubClass.
 */
package com.transsion.secondaryhome;

import android.os.Bundle;
import android.widget.RemoteViews;

public class TranRemoteView extends RemoteViews {

    public String viewStubClass = "";

    public TranRemoteView(String packageName, int layoutId) {
        super(packageName, layoutId);
    }

    /**
     * 调用远程视图stub对象的方法, 参数必须可序列化(Serializable或Parcelable), 否则会被忽略
     */
    public void invokeStubMethod(int viewId, String methodName, Object... args) {
        TranParam param = new TranParam();
        if (args != null && args.length > 0) {
            for (Object obj : args) {
                param.addItem(obj);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", methodName);
        param.writeToBundle("param", bundle);
        // The bundle carries the method name under "name" and the packed arguments under "param".
        setBundle(viewId, "invokeStubMethod", bundle);
    }


    public void setStubClass(int viewId, String stubClass) {
        setString(viewId, "setViewStubClass", stubClass);
        this.viewStubClass = stubClass;
    }

}
