package com.lge.lms.serviceapi;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lge.lms.serviceapi.ThingsInfo.ThingsAccount;
import com.lge.lms.serviceapi.ThingsInfo.ThingsDevice;
import com.lge.lms.serviceapi.ThingsInfo.ThingsFeature;
import com.lge.lms.serviceapi.ThingsInfo.ThingsGroup;
import com.lge.lms.serviceapi.ThingsInfo.ThingsStatus;

import java.util.List;

/** The things service of LmsService: its devices, groups, accounts and their control. */
public interface IThingsService extends IInterface {
    void active(int serviceType) throws RemoteException;

    void inactive(int serviceType) throws RemoteException;

    boolean isActive(int serviceType) throws RemoteException;

    void login(int serviceType) throws RemoteException;

    void logout(int serviceType) throws RemoteException;

    boolean isLogin(int serviceType) throws RemoteException;

    ThingsAccount getAccount(int serviceType) throws RemoteException;

    /**
     * The outcome of the control is not returned by this call. It arrives through listener.
     */
    void control(String deviceId, ThingsFeature controlFeature, ILmsResultListener listener) throws RemoteException;

    ThingsDevice getDevice(String deviceId) throws RemoteException;

    List<ThingsDevice> getDevices() throws RemoteException;

    List<ThingsDevice> getDevicesWithServices(int[] serviceTypes) throws RemoteException;

    /**
     * Returns nothing. Whether the registration worked is reported through listener with a reason
     * code.
     */
    void registerDevice(String deviceId, ComponentName serviceComponent, ILmsResultListener listener) throws RemoteException;

    void unregisterDevice(String deviceId, ILmsResultListener listener) throws RemoteException;

    void renameDevice(String deviceId, String alias, ILmsResultListener listener) throws RemoteException;

    ThingsGroup getGroup(String id) throws RemoteException;

    List<ThingsGroup> getGroups() throws RemoteException;

    /**
     * The group the service made is returned, so the caller learns its id from here.
     */
    ThingsGroup makeGroup(String name, String[] deviceIds) throws RemoteException;

    ThingsGroup updateGroup(ThingsGroup group) throws RemoteException;

    ThingsGroup removeGroup(String id) throws RemoteException;

    ThingsStatus getStatus() throws RemoteException;

    void setStatus(ThingsStatus thingsStatus) throws RemoteException;

    boolean setUserLanguage(String language, String script, String region) throws RemoteException;

    /**
     * The supported models come to listener, not as a return value. The two variants below do the
     * same, limited to the given types.
     */
    void getSupportedDevices(IThingsSupportedDeviceResultListener listener) throws RemoteException;

    void getSupportedDevicesWithDeviceTypes(int[] deviceTypes, IThingsSupportedDeviceResultListener listener) throws RemoteException;

    void getSupportedDevicesWithServices(int[] serviceTypes, IThingsSupportedDeviceResultListener listener) throws RemoteException;

    int[] isLocalDiscovery() throws RemoteException;

    boolean isLocalDiscoveryWithService(int serviceType) throws RemoteException;

    void startLocalDiscovery(int serviceType) throws RemoteException;

    void stopLocalDiscovery(int serviceType) throws RemoteException;

    /**
     * key names this registration. unregister takes only the key, so the client must keep the same
     * key to remove the listener later.
     */
    void register(int key, IThingsServiceListener listener) throws RemoteException;

    void unregister(int key) throws RemoteException;

    /** The service's side; asInterface gives the caller's side of a binder. */
    abstract class Stub extends Binder implements IThingsService {
        /**
         * Client and service must use this exact string: the stub registers under it, and
         * asInterface looks it up.
         */
        public static final String DESCRIPTOR = "com.lge.lms.serviceapi.IThingsService";

        public Stub() {
            // Makes queryLocalInterface in this process return the stub, which is what asInterface
            // checks for.
            attachInterface(this, DESCRIPTOR);
        }

        public static IThingsService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // In the same process the stub is used directly. Arguments and results are then passed
            // by reference and never copied through a Parcel, so a returned list or device is
            // shared with the service.
            if (local instanceof IThingsService) return (IThingsService) local;
            // In another process every call goes through a proxy, and each argument and result is
            // parceled and unparceled.
            return BinderCalls.proxy(IThingsService.class, DESCRIPTOR, binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction codes that BinderCalls does not take fall back to Binder's default
            // handling.
            if (BinderCalls.onTransact(this, IThingsService.class, DESCRIPTOR, code, data, reply)) return true;
            return super.onTransact(code, data, reply, flags);
        }
    }
}
