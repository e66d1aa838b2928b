package com.lge.lms.serviceapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** The answer to a request for the supported device models. */
public interface IThingsSupportedDeviceResultListener extends IInterface {
    void onResult(List<ThingsInfo.ThingsSupportedDevice> devices) throws RemoteException;

    /** The service's side; asInterface gives the caller's side of a binder. */
    abstract class Stub extends Binder implements IThingsSupportedDeviceResultListener {
        /**
         * Client and service must use this exact string: the stub registers under it, and
         * asInterface looks it up.
         */
        public static final String DESCRIPTOR = "com.lge.lms.serviceapi.IThingsSupportedDeviceResultListener";

        public Stub() {
            // Makes queryLocalInterface in this process return the stub instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IThingsSupportedDeviceResultListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the list is handed over by reference, without parceling.
            if (local instanceof IThingsSupportedDeviceResultListener) return (IThingsSupportedDeviceResultListener) local;
            return BinderCalls.proxy(IThingsSupportedDeviceResultListener.class, DESCRIPTOR, binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes that BinderCalls does not take fall back to Binder's own handling.
            if (BinderCalls.onTransact(this, IThingsSupportedDeviceResultListener.class, DESCRIPTOR, code, data, reply)) return true;
            return super.onTransact(code, data, reply, flags);
        }
    }
}
