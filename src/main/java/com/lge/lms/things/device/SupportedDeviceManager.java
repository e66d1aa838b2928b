package com.lge.lms.things.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsSupportedDevice;
import com.lge.lms.util.JsonHelper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SupportedDeviceManager {
    public static final String TAG = "SupportedDeviceManager";
    private static final String SHARED_PATH = "data/shared/lgthings/";
    private static final String FILE_NAME = "lgthings_supported_device.xml";
    private static final String UPDATED_ACTION = "com.lge.lms.things.SUPPORTED_DEVICE_UPDATED";
    private static SupportedDeviceManager sInstance = new SupportedDeviceManager();
    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;
    private ArrayList<ThingsSupportedDevice> mDevices = new ArrayList<>();
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private int mCurrentVersion = -1;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null) {
                return;
            }

            try {
                String action = intent.getAction();
                if (action != null && UPDATED_ACTION.equals(action)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "BroadcastReceiver UPDATED_ACTION");
                    }

                    // The handler is null until the worker thread has prepared its looper and
                    // after terminate(), so a broadcast arriving then is dropped rather than
                    // queued.
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                restore();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };

    private SupportedDeviceManager() {
    }

    public static SupportedDeviceManager getInstance() {
        return sInstance;
    }

    /**
     * Inverse of getRegistrationDeviceId, e.g. "ThingsSupportedDevice_ABC" gives "ABC". Only the
     * first occurrence is removed, and an id without the prefix is returned unchanged.
     */
    public static String getModelName(String deviceId) {
        if (deviceId == null) {
            return null;
        }

        return deviceId.replaceFirst("ThingsSupportedDevice_", "");
    }

    /**
     * Returns -1 when "Info" or "Info.version" is absent, the same value as "no shared file", so
     * an unversioned file never beats the asset unless the asset is also unversioned.
     */
    private int getVersion(JsonObject jsonObject) {
        if (!JsonHelper.isNull(jsonObject, "Info")) {
            JsonObject infoObject = JsonHelper.getJsonObject(jsonObject, "Info");

            if (!JsonHelper.isNull(infoObject, "version")) {
                return JsonHelper.getInt(infoObject, "version");
            }
        }

        return -1;
    }

    public static boolean isSupportedDeviceId(String deviceId) {
        if (deviceId == null) {
            return false;
        }

        return deviceId.startsWith("ThingsSupportedDevice_");
    }

    private ThingsSupportedDevice parseDevice(JsonObject object) {
        String modelName = JsonHelper.getString(object, "model.name");
        String solnoLiaName = JsonHelper.getString(object, "solnolia.name");
        int serviceType = JsonHelper.getInt(object, "service.type");
        int deviceType = JsonHelper.getInt(object, "device.type");
        int registrationType = JsonHelper.getInt(object, "registration.type");
        return new ThingsSupportedDevice(modelName, solnoLiaName,
                ThingsModel.ServiceType.getInstance(serviceType), ThingsModel.DeviceType.getInstance(deviceType),
                ThingsModel.RegistrationType.getInstance(registrationType));
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UPDATED_ACTION);

        try {
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Picks the newer of the bundled asset and the shared-path file and rebuilds mDevices from its
     * "Data" array. Runs on the worker thread, both at start-up and on every update broadcast. Any
     * failure is logged, and the method continues to the end log.
     */
    private synchronized void restore() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restore start");
        }

        long start = System.currentTimeMillis();

        try {
            JsonObject defJsonObject = getJsonObject(mContext.getResources().getAssets()
                    .open(FILE_NAME));
            int defVersion = getVersion(defJsonObject);
            JsonObject updateJsonObject = null;
            int updateVersion = -1;

            if (CFile.exist(SHARED_PATH + FILE_NAME)) {
                updateJsonObject = getJsonObject(new FileInputStream(SHARED_PATH + FILE_NAME));
                updateVersion = getVersion(updateJsonObject);
            }

            // Ties go to the bundled asset: the shared file is used only when its version is
            // strictly higher. With no shared file, updateVersion stays -1, so the asset always
            // wins, e.g. asset 3 vs shared 3 picks the asset, asset 3 vs shared 4 picks the shared
            // file.
            boolean isDefaultVersion = defVersion >= updateVersion;
            int version = isDefaultVersion ? defVersion : updateVersion;
            JsonObject jsonObject = isDefaultVersion ? defJsonObject : updateJsonObject;

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "restore defaultVersion: " + defVersion + ", updateVersion: " +
                        updateVersion + ", before: " + mCurrentVersion + ", current: " + version);
            }

            // Skips reparsing when the chosen version equals the one already loaded, so a repeated
            // update broadcast with an unchanged file does nothing. If neither source yields a
            // version, both are -1, and after the first load this check also returns early.
            if (mCurrentVersion == version) {
                return;
            }

            // The version is recorded and the list cleared before parsing, so if an entry fails to
            // parse, the list keeps only the devices added so far and the same version will not be
            // retried.
            mCurrentVersion = version;
            synchronized (mDevices) {
                mDevices.clear();
                JsonArray jsonArray = JsonHelper.getJsonArray(jsonObject, "Data");

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject object = jsonArray.get(i).getAsJsonObject();
                        ThingsSupportedDevice device = parseDevice(object);

                        mDevices.add(device);
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restore end delay: " + (System.currentTimeMillis() - start));
        }
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterReceiver");
        }

        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    public ThingsSupportedDevice getDevice(String modelName) {
        if (modelName == null) {
            CLog.e(TAG, "getDevices invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices modelName: " + modelName);
        }

        synchronized (mDevices) {
            for (ThingsSupportedDevice device : mDevices) {
                if (modelName.equals(device.getModelName())) {
                    return device;
                }
            }
        }

        return null;
    }

    public ThingsSupportedDevice getDeviceFromPrefix(String prefixModelName) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceFromPrefix prefixModelName: " + prefixModelName);
        }

        synchronized (mDevices) {
            for (ThingsSupportedDevice device : mDevices) {
                // Returns the first entry in file order whose model name starts with the prefix. A
                // null prefix or an entry with a null model name throws here.
                if (device.getModelName().startsWith(prefixModelName)) {
                    return device;
                }
            }
        }

        return null;
    }

    public List<ThingsSupportedDevice> getDeviceWithDeviceTypes(List<ThingsModel.DeviceType> deviceTypes) {
        if (deviceTypes == null) {
            CLog.e(TAG, "getDeviceWithDeviceTypes invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceWithDeviceTypes deviceTypes: " + deviceTypes);
        }

        List<ThingsSupportedDevice> devices = new ArrayList<>();

        // Locks the list while copying matches, and restore() rebuilds mDevices under the same
        // lock, so the two exclude each other.
        synchronized (mDevices) {
            for (ThingsSupportedDevice device : mDevices) {
                if (deviceTypes.contains(device.getDeviceType())) {
                    devices.add(device);
                }
            }
        }

        return devices;
    }

    public List<ThingsSupportedDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }

        // Returns the live internal list, not a copy, and restore() clears and refills it in
        // place.
        return mDevices;
    }

    public List<ThingsSupportedDevice> getDevicesWithServiceTypes(List<ThingsModel.ServiceType> serviceTypes) {
        if (serviceTypes == null) {
            CLog.e(TAG, "getDevicesWithServiceTypes invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevicesWithServiceTypes serviceTypes: " + serviceTypes);
        }

        List<ThingsSupportedDevice> devices = new ArrayList<>();

        synchronized (mDevices) {
            for (ThingsSupportedDevice device : mDevices) {
                if (serviceTypes.contains(device.getServiceType())) {
                    devices.add(device);
                }
            }
        }

        return devices;
    }

    /**
     * Parses the whole stream as a single JSON object and always closes the given stream. Returns
     * null on a parse error or when the root is not an object.
     */
    public JsonObject getJsonObject(InputStream inputStream) {
        if (inputStream == null) {
            CLog.e(TAG, "getJsonObject invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getJsonObject inputStream: " + inputStream);
        }

        BufferedInputStream bis = null;
        InputStreamReader isr = null;

        try {
            bis = new BufferedInputStream(inputStream);
            isr = new InputStreamReader(bis);
            JsonParser parser = new JsonParser();
            return parser.parse(isr).getAsJsonObject();
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        } finally {
            // The reader is closed first, then the buffer, then the caller's stream. Closing the
            // outer wrappers closes the inner ones, and the repeated closes of an already-closed
            // stream are expected to be harmless.
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            try {
                inputStream.close();
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    public String getRegistrationDeviceId(String modelName) {
        if (modelName == null) {
            return null;
        }

        return "ThingsSupportedDevice_" + modelName;
    }

    public ThingsSupportedDevice getSolnoLiaDevice(String solnoLiaName) {
        if (solnoLiaName == null) {
            CLog.e(TAG, "getSolnoLiaDevice invalid parameter");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getSolnoLiaDevice solnoLiaName: " + solnoLiaName);
        }

        // An exact model-name match is checked before the solnoLia-name prefix match, but only per
        // entry: an earlier entry whose solnoLia name starts with the argument wins over a later
        // exact model match.
        synchronized (mDevices) {
            for (ThingsSupportedDevice device : mDevices) {
                if (solnoLiaName.equals(device.getModelName())) {
                    return device;
                } else if (device.getSolnoLiaName() != null &&
                        device.getSolnoLiaName().startsWith(solnoLiaName)) {
                    return device;
                }
            }
        }

        return null;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mCurrentVersion = -1;
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The worker thread gets its own looper so that restore() and later update
                // requests run one at a time off the caller's thread. mWorkerHandler is assigned
                // on this thread, so it may still be null briefly after initialize() returns.
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        restore();
                    }
                });
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
        // The receiver is registered right after start(), so an update broadcast can arrive before
        // the initial restore has been posted. In that case only the initial post runs, and
        // restore() is synchronized anyway.
        registerReceiver();
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        unregisterReceiver();

        // The looper is only quit when a handler exists, so a terminate() that runs before the
        // worker has set mWorkerHandler leaves that thread looping.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        mContext = null;
    }
}
