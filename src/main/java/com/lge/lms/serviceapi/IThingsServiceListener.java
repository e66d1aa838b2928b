package com.lge.lms.serviceapi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The events that IThingsService sends to a registered client. */
public interface IThingsServiceListener extends IInterface {
    void onStatusUpdated(ThingsInfo.ThingsStatus thingsStatus) throws RemoteException;

    void onLocalDiscoveryStatusChanged(int serviceType) throws RemoteException;

    void onDeviceAdded(int serviceType, ThingsInfo.ThingsDevice device) throws RemoteException;

    void onDeviceUpdated(int serviceType, ThingsInfo.ThingsDevice device) throws RemoteException;

    /**
     * Only the one changed feature is sent, named by device id, rather than the whole device.
     */
    void onDeviceFeatureUpdated(int serviceType, String deviceId, ThingsInfo.ThingsFeature feature) throws RemoteException;

    /**
     * A removal carries only the id, so clients must find the device they hold by that id.
     */
    void onDeviceRemoved(int serviceType, String deviceId) throws RemoteException;

    void onDeviceChanged(int serviceType, String deviceId, String value) throws RemoteException;

    void onAccountStatusChanged(int serviceType, int status) throws RemoteException;

    void onActiveStatusChanged(int serviceType) throws RemoteException;

    void onGroupAdded(ThingsInfo.ThingsGroup group) throws RemoteException;

    void onGroupUpdated(ThingsInfo.ThingsGroup group) throws RemoteException;

    /**
     * As with devices, only the id of the removed group is sent.
     */
    void onGroupRemoved(String groupId) throws RemoteException;

    /** The service's side; asInterface gives the caller's side of a binder. */
    abstract class Stub extends Binder implements IThingsServiceListener {
        /**
         * Client and service must use this exact string: the stub registers under it, and
         * asInterface looks it up.
         */
        public static final String DESCRIPTOR = "com.lge.lms.serviceapi.IThingsServiceListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IThingsServiceListener asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process events are delivered directly to the stub, and the sent objects
            // are shared rather than copied.
            if (local instanceof IThingsServiceListener) return (IThingsServiceListener) local;
            return BinderCalls.proxy(IThingsServiceListener.class, DESCRIPTOR, binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes that BinderCalls does not take fall back to Binder's own handling.
            if (BinderCalls.onTransact(this, IThingsServiceListener.class, DESCRIPTOR, code, data, reply)) return true;
            return super.onTransact(code, data, reply, flags);
        }
    }
}
