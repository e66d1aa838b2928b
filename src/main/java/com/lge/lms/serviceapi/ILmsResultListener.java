package com.lge.lms.serviceapi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The answer to one request of IThingsService: whether it succeeded and its reason code. */
public interface ILmsResultListener extends IInterface {
    void onResult(boolean isResult, int reason, Bundle data) throws RemoteException;

    /** The service's side; asInterface gives the caller's side of a binder. */
    abstract class Stub extends Binder implements ILmsResultListener {
        /**
         * Client and service must use this exact string: the stub registers under it, and
         * asInterface looks it up.
         */
        public static final String DESCRIPTOR = "com.lge.lms.serviceapi.ILmsResultListener";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ILmsResultListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub itself is returned, so calls run directly without any
            // parceling.
            if (local instanceof ILmsResultListener) return (ILmsResultListener) local;
            return BinderCalls.proxy(ILmsResultListener.class, DESCRIPTOR, binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes that BinderCalls does not take fall back to Binder's own handling.
            if (BinderCalls.onTransact(this, ILmsResultListener.class, DESCRIPTOR, code, data, reply)) return true;
            return super.onTransact(code, data, reply, flags);
        }
    }
}
