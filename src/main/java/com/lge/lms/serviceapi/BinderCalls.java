package com.lge.lms.serviceapi;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The transactions of the binder interfaces of this package. A call is the number of its method
 * (the interface's methods in the order of their signatures) and its arguments, each written with
 * Parcel.writeValue; a listener argument travels as its binder. The answer is the result value.
 */
final class BinderCalls {

    private static final ClassLoader LOADER = BinderCalls.class.getClassLoader();

    private BinderCalls() {
    }

    private static Method[] methods(Class<?> iface) {
        List<Method> list = new ArrayList<>();
        for (Method method : iface.getMethods()) {
            // Only methods declared by the interface itself get a code, so inherited ones such as
            // asBinder get none.
            if (method.getDeclaringClass() == iface) list.add(method);
        }
        // getMethods has no fixed order, so the methods are sorted so that both processes number
        // them alike. Both sides need the same interface: adding a method shifts the codes of
        // those sorted after it. Methods a() and b() get codes 1 and 2 (FIRST_CALL_TRANSACTION is
        // 1).
        list.sort(Comparator.comparing(Method::toGenericString));
        return list.toArray(new Method[0]);
    }

    private static int code(Class<?> iface, Method method) {
        // The list is built and sorted again on every call.
        Method[] methods = methods(iface);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals(method)) return IBinder.FIRST_CALL_TRANSACTION + i;
        }
        throw new IllegalArgumentException(method.toString());
    }

    /** The caller's side of a remote object: each call is a transaction on the binder. */
    static <T extends IInterface> T proxy(Class<T> iface, String descriptor, IBinder remote) {
        return iface.cast(Proxy.newProxyInstance(LOADER, new Class<?>[] {iface}, (self, method, args) -> {
            // asBinder, equals and hashCode are answered locally without a transaction. equals
            // compares identity; hashCode is the binder's.
            if (method.getName().equals("asBinder")) return remote;
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return remote.hashCode();
                    default: return iface.getSimpleName() + ".Proxy[" + remote + "]";
                }
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(descriptor);
                if (args != null) {
                    for (Object arg : args) {
                        // A listener goes as its binder, and the receiving side wraps it back
                        // through the parameter type's Stub.
                        data.writeValue(arg instanceof IInterface ? ((IInterface) arg).asBinder() : arg);
                    }
                }
                // Flags 0 make the call synchronous: it waits for the reply.
                remote.transact(code(iface, method), data, reply, 0);
                // This rethrows an exception the service reported before any value is read.
                reply.readException();
                return reply.readValue(LOADER);
            } finally {
                // Both parcels are recycled even when the call throws.
                reply.recycle();
                data.recycle();
            }
        }));
    }

    /** The service's side: runs the call a transaction carries on the local object. */
    static boolean onTransact(Object local, Class<?> iface, String descriptor, int code, Parcel data,
            Parcel reply) throws RemoteException {
        Method[] methods = methods(iface);
        int index = code - IBinder.FIRST_CALL_TRANSACTION;
        // A code outside this interface's methods gets false, and nothing is read from data.
        if (index < 0 || index >= methods.length) return false;
        // A different interface token throws SecurityException before any argument is read.
        data.enforceInterface(descriptor);
        Method method = methods[index];
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = data.readValue(LOADER);
            // A binder meant for an interface parameter needs that type to have a nested Stub with
            // a static asInterface(IBinder).
            if (value instanceof IBinder && IInterface.class.isAssignableFrom(types[i])) {
                value = asInterface(types[i], (IBinder) value);
            }
            args[i] = value;
        }
        Object result;
        try {
            result = method.invoke(local, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The method's own exception is rethrown rather than the reflection wrapper. Other
            // checked exceptions become IllegalStateException.
            if (cause instanceof RemoteException) throw (RemoteException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The reply is null for one-way calls, and then nothing is written.
        if (reply != null) {
            reply.writeNoException();
            // The result must be a type Parcel.writeValue accepts. For a void method it is null.
            reply.writeValue(result);
        }
        return true;
    }

    private static Object asInterface(Class<?> type, IBinder binder) {
        try {
            Class<?> stub = Class.forName(type.getName() + "$Stub", true, LOADER);
            return stub.getMethod("asInterface", IBinder.class).invoke(null, binder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
