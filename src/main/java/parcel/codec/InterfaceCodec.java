/*
 * Sends an IInterface across a Parcel as a presence flag, the class used to rebuild it, and its
 * strong binder. Read rebuilds the interface by calling that class's static asInterface method
 * through reflection. The class written comes from the declared type argument, not from the
 * runtime class of the value.
 */
package parcel.codec;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.parcel.ParcelConverter;
import com.transsion.apiinvoke.common.ApiInvokeLog;

/**
 * IInterface 对象序列化
 */
public class InterfaceCodec implements  ParcelConverter<IInterface> {

    /**
     * Walks up the superclass chain until a class name ends in $Stub. Returns null on reaching
     * IBinder or IInterface, or on running past the top of the chain, where getSuperclass gives
     * null.
     */
    private static Class<?> findStubClass(Class<?> cls) {
        if (cls != null) {
            if (!cls.getName().endsWith("$Stub")) {
                if (cls.getName().equals(IBinder.class.getName()) || cls.getName().equals(IInterface.class.getName())) {
                    return null;
                }
                return findStubClass(cls.getSuperclass());
            }
        }
        return cls;
    }

    private static IInterface createStubInterface(Class<?> stubClass, IBinder binder) {
        try {
            ApiInvokeLog.logInfo("IInterfaceTypeParcel", "getStubInterface " + stubClass);
            Method method = stubClass.getDeclaredMethod("asInterface", new Class[]{IBinder.class});
            // asInterface is static, so it is invoked with a null receiver; any reflection failure
            // is printed and yields null.
            return (IInterface) method.invoke(null, new Object[]{binder});
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 写出继承链中以$Stub结尾的类，找不到时写出传入的类本身
     */
    private static void writeInterfaceClass(Parcel out, Class<?> cls) {
        Class<?> findStubClass = findStubClass(cls);
        if (findStubClass == null) {
            out.writeSerializable(cls);
        } else {
            out.writeSerializable(findStubClass);
        }
    }

    @Override
    public IInterface read(Parcel in, Class type) {
        if(in.readInt() != 0) {
            Class<?> stubClass = (Class) in.readSerializable();
            IBinder binder = in.readStrongBinder();
            return createStubInterface(stubClass, binder);
        }
        return null;
    }

    @Override
    public void write(Parcel out, Class type, IInterface value,int flags) {
        if(value != null) {
            out.writeInt(1);
            writeInterfaceClass(out, type);
            out.writeStrongBinder(value.asBinder());
        } else {
            out.writeInt(0);
        }
    }

}
