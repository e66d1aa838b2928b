package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.database.NotificationDeviceDb;
import com.lge.lms.database.SettingsDb;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide singleton holding the notification flag bits and the set of disabled devices,
 * persisted through SettingsDb and NotificationDeviceDb. initialize must run before use, since
 * every database call passes mContext.
 */
public class NotificationSettings {
    public static final String TAG = "NotificationSettings";
    /**
     * Settings key for the persisted flag bits. Changing it makes previously stored values
     * unreadable.
     */
    private static final String THINGS_NOTIFICATION_FLAG = "things.notification.flag2";
    private static NotificationSettings sInstance = new NotificationSettings();

    public interface INotificationSettings {
        public void onUpdatedDevices();
        public void onUpdatedRegiDevices();
        public void onUpdatedFlag();
    }

    private Context mContext = null;
    /**
     * Listeners are keyed by hashCode, so two distinct listeners with equal hash codes replace
     * each other.
     */
    private Hashtable<Integer, INotificationSettings> mListenerTable = new Hashtable<Integer, INotificationSettings>();
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    /**
     * Bit 0x01 gates isUseNormal, 0x02 isUseRegistration and 0x04 isUseDevice. For example, 7
     * enables all three and 5 enables normal and device only.
     */
    private int mNotificationFlag = 0;
    private boolean mIsSmartSolnoliaStub = false;
    private ArrayList<String> mDisabledDevices = new ArrayList<String>();

    private PackageChecker.ICheckPackageChanged mICheckPackageChanged = new PackageChecker.ICheckPackageChanged() {
        @Override
        public void onDataClearedPackage(String packageName) {

        }

        @Override
        public void onChangedPackage(String packageName) {
            if (packageName == null || mContext == null) {
                return;
            }

            // The match ignores case, while PackageChecker looks up listeners by the exact
            // registered name.
            if ("com.misalor.nuts".equalsIgnoreCase(packageName)) {
                int installed = LmsUtil.checkPackage(mContext, "com.misalor.nuts");
                boolean isSmartSolnoliaStub = false;

                // An installed package with version code 0 is the stub
                if (installed == 1) {
                    int versionCode = LmsUtil.getVersionCode(mContext, "com.misalor.nuts");

                    if (versionCode == 0) {
                        isSmartSolnoliaStub = true;
                    }
                }

                // Only a real change of stub state goes on to notify listeners, so repeated
                // package broadcasts stay silent.
                if (mIsSmartSolnoliaStub == isSmartSolnoliaStub) {
                    return;
                }

                mIsSmartSolnoliaStub = isSmartSolnoliaStub;

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "ICheckPackageChanged mIsSmartSolnoliaStub: " + mIsSmartSolnoliaStub);
                }

                // Leaving stub state drops every registration entry and reloads the stored flag.
                // Entering stub state leaves mNotificationFlag at its current value.
                if (mIsSmartSolnoliaStub == false) {
                    clearDisableRegister();
                    mNotificationFlag = SettingsDb.getInteger(mContext, THINGS_NOTIFICATION_FLAG, 0);
                }

                // This runs on the PackageChecker worker thread, so listeners receive
                // onUpdatedFlag there, not on this class's worker.
                synchronized(mListenerTable) {
                    for (INotificationSettings value : mListenerTable.values()) {
                        value.onUpdatedFlag();
                    }
                }
            }
        }
    };

    private NotificationSettings() {
    }

    /**
     * Writes the database first, then the in-memory list. Callers hold the mDisabledDevices lock,
     * and duplicates are not checked here.
     */
    private void addDisableDevice(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "addDisableDevice invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addDisableDevice deviceId: " + deviceId);
        }

        NotificationDeviceDb.setValue(mContext, NotificationDeviceDb.getDeviceUri(), deviceId);

        mDisabledDevices.add(deviceId);
    }

    /**
     * Clears only the registration table. The disabled-device table is left intact.
     */
    private void clearDisableRegister() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearDisableRegister");
        }

        NotificationDeviceDb.clear(mContext, NotificationDeviceDb.getRegisterUri());
    }

    /**
     * Reads straight from the database on the calling thread. An absent result yields an empty
     * list, never null.
     */
    private List<String> getDisableDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDisableDevices");
        }

        List<NotificationDeviceDb.Data> values = NotificationDeviceDb.getValues(mContext, NotificationDeviceDb.getDeviceUri());
        ArrayList<String> devices = new ArrayList<String>();

        if (values != null) {
            for (NotificationDeviceDb.Data data : values) {
                devices.add(data.deviceId);
            }
        }

        return devices;
    }

    public static NotificationSettings getInstance() {
        return sInstance;
    }

    /**
     * Does nothing if the worker thread has not yet created its handler. In initialize, it is
     * called from inside that thread after the handler exists.
     */
    private void initializeSettings() {
        if (mWorkerHandler == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                // The stub forces all three flag bits on, 0x01|0x02|0x04 = 7, without touching the
                // stored value.
                if (mIsSmartSolnoliaStub == true) {
                    mNotificationFlag = 7;
                } else {
                    mNotificationFlag = SettingsDb.getInteger(mContext, THINGS_NOTIFICATION_FLAG, 0);
                }

                // Replaces the in-memory list with the database contents under the same lock used
                // by readers.
                synchronized(mDisabledDevices) {
                    mDisabledDevices.clear();
                    mDisabledDevices.addAll(getDisableDevices());
                }
            }
        });
    }

    /**
     * Deletes from the database first, then from memory. Removing an absent id changes nothing in
     * memory.
     */
    private void removeDisableDevice(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "removeDisableDevice invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDisableDevice deviceId: " + deviceId);
        }

        NotificationDeviceDb.deleteValue(mContext, NotificationDeviceDb.getDeviceUri(), deviceId);

        mDisabledDevices.remove(deviceId);
    }

    private void terminateSettings() {
        synchronized(mDisabledDevices) {
            mDisabledDevices.clear();
        }
    }

    /**
     * Registration entries live only in the database, with no in-memory copy. Each query hits
     * storage.
     */
    public void addDisableRegister(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "addDisableRegister invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addDisableRegister deviceId: " + deviceId);
        }

        NotificationDeviceDb.setValue(mContext, NotificationDeviceDb.getRegisterUri(), deviceId);
    }

    public List<String> getDisableRegisters() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDisableRegisters");
        }

        List<NotificationDeviceDb.Data> values = NotificationDeviceDb.getValues(mContext, NotificationDeviceDb.getRegisterUri());
        ArrayList<String> devices = new ArrayList<String>();

        if (values != null) {
            for (NotificationDeviceDb.Data data : values) {
                devices.add(data.deviceId);
            }
        }

        return devices;
    }

    /**
     * Returns a snapshot copy, so callers may iterate or modify it without holding the lock.
     */
    public List<String> getDisabledDevices() {
        ArrayList<String> devices = new ArrayList<String>();

        synchronized(mDisabledDevices) {
            devices.addAll(mDisabledDevices);
        }

        return devices;
    }

    /**
     * Unsynchronized read. A change posted through setNotificationFlag appears only after the
     * worker runs it.
     */
    public int getNotificationFlag() {
        return mNotificationFlag;
    }

    /**
     * Stub detection must precede the worker start, because initializeSettings on that thread
     * reads mIsSmartSolnoliaStub to pick the flag. A version code of 0 on an installed package marks
     * the stub.
     */
    public void initialize(Context context) {
        mContext = context;
        mIsSmartSolnoliaStub = false;

        if (LmsUtil.checkPackage(mContext, "com.misalor.nuts") == 1) {
            int versionCode = LmsUtil.getVersionCode(mContext, "com.misalor.nuts");

            if (versionCode == 0) {
                mIsSmartSolnoliaStub = true;
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context + ", mIsSmartSolnoliaStub: " + mIsSmartSolnoliaStub);
        }

        // The looper thread owns flag writes and the initial load. mWorkerHandler stays null until
        // it runs, so an early setNotificationFlag returns false.
        Thread notificationSettings = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                initializeSettings();

                Looper.loop();
            }
        };

        notificationSettings.setName(TAG + "Thread");
        notificationSettings.start();

        // Registered after the worker starts, so stub changes can reload settings. terminate
        // unregisters it.
        PackageChecker.getInstance().registerListener("com.misalor.nuts", mICheckPackageChanged);
    }

    public boolean isDisableDevice(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "isDisableDevice invalid parameter");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isDisableDevice deviceId: " + deviceId);
        }

        // Reads the list without taking its lock.
        return mDisabledDevices.contains(deviceId);
    }

    /**
     * True when a row for this id exists in the registration table. This is a database lookup on
     * each call.
     */
    public boolean isDisableRegister(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "isDisableRegister invalid parameter");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isDisableRegister deviceId: " + deviceId);
        }

        NotificationDeviceDb.Data data = NotificationDeviceDb.getValue(mContext,
                NotificationDeviceDb.getRegisterUri(), deviceId);

        if (data != null) {
            return true;
        }
        return false;
    }

    public boolean isSmartSolnoliaStub() {
        return mIsSmartSolnoliaStub;
    }

    public boolean isUseDevice() {
        return ((mNotificationFlag & 0x04) != 0);
    }

    public boolean isUseNormal() {
        return ((mNotificationFlag & 0x01) != 0);
    }

    public boolean isUseRegistration() {
        return ((mNotificationFlag & 0x02) != 0);
    }

    public void registerListener(INotificationSettings listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        synchronized(mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void removeDisableRegister(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "removeDisableRegister invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDisableRegister deviceId: " + deviceId);
        }

        NotificationDeviceDb.deleteValue(mContext, NotificationDeviceDb.getRegisterUri(), deviceId);
    }

    /**
     * Makes the disabled set equal to devices, removing extras first and then adding missing ones,
     * under one lock. Listeners are told only if something changed. For example, an existing [a,b]
     * with input [b,c] removes a, adds c and returns true.
     */
    public boolean setDisableDevices(List<String> devices) {
        if (devices == null) {
            CLog.e(TAG, "setDisableDevices invalid parameter");
            return false;
        }

        boolean isUpdated = false;

        synchronized(mDisabledDevices) {
            ArrayList<String> removeDevices = new ArrayList<String>();

            for (String device : mDisabledDevices) {
                if (!devices.contains(device)) {
                    removeDevices.add(device);
                    isUpdated = true;
                }
            }

            for (String device : removeDevices) {
                removeDisableDevice(device);
            }

            // Duplicates within the input are added only once, because the contains check sees
            // earlier additions.
            for (String device : devices) {
                if (!mDisabledDevices.contains(device)) {
                    addDisableDevice(device);
                    isUpdated = true;
                }
            }
        }

        if (isUpdated == true) {
            synchronized(mListenerTable) {
                for (INotificationSettings value : mListenerTable.values()) {
                    value.onUpdatedDevices();
                }
            }
        }

        return isUpdated;
    }

    /**
     * Returns true when a change was queued, not when it was applied. The worker compares again
     * because another queued set may already have stored the same value.
     */
    public boolean setNotificationFlag(int notificationFlag) {
        if (mWorkerHandler != null && getNotificationFlag() != notificationFlag) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Memory, storage and listener notification all happen on the worker thread,
                    // in that order.
                    if (getNotificationFlag() != notificationFlag) {
                        mNotificationFlag = notificationFlag;

                        SettingsDb.setIntegerValue(mContext, THINGS_NOTIFICATION_FLAG, notificationFlag);

                        synchronized(mListenerTable) {
                            for (INotificationSettings value : mListenerTable.values()) {
                                value.onUpdatedFlag();
                            }
                        }
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * The listener is removed first so no package callback reloads state mid-teardown. Quitting
     * the looper drops any queued settings tasks.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        PackageChecker.getInstance().unregisterListener("com.misalor.nuts", mICheckPackageChanged);

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        terminateSettings();

        mContext = null;
    }

    /**
     * Removal is by hashCode, so any object with an equal hash removes the stored listener.
     */
    public void unregisterListener(INotificationSettings listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized(mListenerTable) {
            INotificationSettings notificationSettings = mListenerTable.remove(listener.hashCode());

            if (notificationSettings == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }
}
