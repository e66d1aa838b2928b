package com.lge.lms.things.device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.database.DeviceManagementDb;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * In-memory cache of ThingsDevice keyed by device id and mirrored to DeviceManagementDb. The map
 * changes at once, under this object's monitor. Database writes are posted to mHandler and run
 * later.
 */
public class DeviceManager
{
    public static final String TAG = "DeviceManager";

    private static DeviceManager sInstance = new DeviceManager();

    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;
    private Hashtable<String, ThingsDevice> mDeviceTable = new Hashtable<String, ThingsDevice>();

    private DeviceManager() {
    }

    /**
     * Replaces any device with the same id. When there is no handler, before initialize or after
     * terminate, only the map changes.
     */
    private synchronized void add(final ThingsDevice device) {
        mDeviceTable.put(device.getDeviceId(), device);

        // Read once into a local, so terminate clearing the field cannot take effect between the
        // null check and post.
        final Context context = mContext;
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DeviceManagementDb.setValue(context, DeviceManager.thingsDeviceToData(device));
                }});
        }
    }

    /**
     * Each bundle entry becomes its own one-key JSON object whose value is type name plus text,
     * e.g. key "count" holding Integer 3 becomes {"count":"Integer3"}. Null values are skipped.
     * Returns null only for a null bundle and "[]" for an empty one.
     */
    private static String bundleToJsonString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        JsonArray jsonArray = new JsonArray();

        synchronized (bundle) {
            for (String key : bundle.keySet()) {
                bundle.get(key);
                try {
                    JsonObject jsonObject = new JsonObject();
                    String value = wrap(bundle.get(key));
                    if (value != null) {
                        jsonObject.addProperty(key, value);
                        jsonArray.add(jsonObject);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }

        return jsonArray.toString();
    }

    /**
     * Restored devices are marked registered, disconnected and in unknown detail state, because
     * live state is not stored.
     */
    private static ThingsDevice dataToThingsDevice(DeviceManagementDb.Data data) {
        if(data == null) {
            return null;
        }

        ThingsDevice thingsDevice = new ThingsDevice(
                ThingsModel.ServiceType.getInstance(data.serviceType),
                data.serviceId,
                ThingsModel.DeviceType.getInstance(data.deviceType),
                data.name,
                data.modelName,
                data.modelCode,
                data.nickName);

        thingsDevice.setIsSupportRegister(true);
        thingsDevice.setIsRegistered(true);
        thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
        thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

        Bundle bundle = jsonToBundle(data.jsonData);
        if (bundle != null) {
            thingsDevice.putAllData(bundle);
        }

        List<String> serviceIds = data.serviceIds;
        if (serviceIds != null) {
            for (String serviceId : serviceIds) {
                thingsDevice.addServiceIds(serviceId);
            }
        }

        return thingsDevice;
    }

    private synchronized List<DeviceManagementDb.Data> get() {
        return DeviceManagementDb.getValues(mContext);
    }

    public static DeviceManager getInstance() {
        return sInstance;
    }

    /**
     * Reverse of bundleToJsonString. Only the first property of each object is read, and an
     * element that fails to convert is logged and skipped. Always returns a bundle, which is empty
     * when the string is not a JSON array.
     */
    public static Bundle jsonToBundle(String jsonString) {
        Bundle bundle = new Bundle();

        JsonArray jsonArray = JsonHelper.parseJsonArray(jsonString);
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.size(); i++) {
                try {
                    JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                    if (jsonObject.entrySet().iterator().hasNext()) {
                        Map.Entry<String, JsonElement> entry =
                                jsonObject.entrySet().iterator().next();

                        wrap(bundle, entry.getKey(), entry.getValue().getAsString());
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }

        return bundle;
    }

    /**
     * Returns the removed device or null. The database delete is queued even when the id was not
     * in the map.
     */
    private synchronized ThingsDevice remove(final String deviceId) {
        ThingsDevice removed = mDeviceTable.remove(deviceId);

        final Context context = mContext;
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DeviceManagementDb.deleteValue(context, deviceId);
                }});
        }

        return removed;
    }

    /**
     * Replaces the whole cache with the stored rows. The read runs on the calling thread.
     */
    private synchronized void restoreDatabase() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDatabase");
        }

        mDeviceTable.clear();

        List<DeviceManagementDb.Data> list = get();
        if (list != null) {
            for (DeviceManagementDb.Data data : list) {
                mDeviceTable.put(data.deviceId, dataToThingsDevice(data));
            }
        }
    }

    private static DeviceManagementDb.Data thingsDeviceToData(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            return null;
        }

        DeviceManagementDb.Data data = new DeviceManagementDb.Data();

        data.deviceId = thingsDevice.getDeviceId();
        data.serviceType = thingsDevice.getServiceType().getValue();
        data.serviceId = thingsDevice.getServiceId();
        data.deviceType = thingsDevice.getDeviceType().getValue();
        data.modelName = thingsDevice.getModelName();
        data.modelCode = thingsDevice.getModelCode();
        data.name = thingsDevice.getName();
        data.nickName = thingsDevice.getAlias();
        data.countryCode = thingsDevice.getCountry();
        Bundle deviceData = thingsDevice.getData();
        // The bundle is locked while it is serialized, so a concurrent change cannot disturb the
        // key iteration.
        synchronized (deviceData) {
            data.jsonData = bundleToJsonString(deviceData);
        }
        data.serviceIds = thingsDevice.getServiceIds();

        return data;
    }

    private synchronized void update(final ThingsDevice device) {
        mDeviceTable.put(device.getDeviceId(), device);

        final Context context = mContext;
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DeviceManagementDb.setValue(context, DeviceManager.thingsDeviceToData(device));
                }});
        }
    }

    /**
     * Encodes the simple class name immediately followed by toString, with no separator. The
     * prefix checks in wrap(Bundle, String, String) depend on this exact form.
     */
    public static String wrap(Object object) {
        if (object == null) {
            return null;
        }
        return object.getClass().getSimpleName() + object.toString();
    }

    public void addDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.e(TAG, "addDevice invalid parameter");

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addDevice thingsDevice: " + thingsDevice);
        }

        add(thingsDevice);
    }

    public void clearDevices(ThingsModel.ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearDevices serviceType: " + serviceType);
        }

        remove(serviceType);
    }

    public ThingsDevice getDevice(String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        return mDeviceTable.get(deviceId);
    }

    /**
     * Returns the devices whose service type is among the arguments; an empty argument list gives
     * an empty list. The result is a new list filled at call time.
     */
    public List<ThingsDevice> getDevices(ThingsModel.ServiceType ...serviceType) {
        if (serviceType == null) {
            CLog.e(TAG, "getDevices invalid parameter");

            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices serviceTypes: " + serviceType);
        }

        List<ThingsModel.ServiceType> serviceTypes = Arrays.asList(serviceType);
        List<ThingsDevice> list = new ArrayList<ThingsDevice>();

        // Iterating over a Hashtable view is not covered by the table's own lock, so the manager's
        // monitor is held as in the mutators.
        synchronized (this) {
            for (ThingsDevice device : mDeviceTable.values()) {
                if (serviceTypes.contains(device.getServiceType())) {
                    list.add(device);
                }
            }
        }

        return list;
    }

    /**
     * The Handler binds to the calling thread's Looper, so that thread must have one; all database
     * writes run on it.
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mHandler = new Handler();

        restoreDatabase();
    }

    public ThingsDevice removeDevice(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "removeDevice invalid parameter");

            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        return remove(deviceId);
    }

    /**
     * Afterwards, changes still reach the map but are no longer written to the database.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        mContext = null;
        mHandler = null;
    }

    public void updateDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.e(TAG, "updateDevice invalid parameter");

            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDevice thingsDevice: " + thingsDevice);
        }

        add(thingsDevice);
    }

    private synchronized List<DeviceManagementDb.Data> get(ThingsModel.ServiceType serviceType) {
        return DeviceManagementDb.getValues(mContext, serviceType.getValue());
    }

    /**
     * Prefixes are tested in this order. The text after the prefix must parse as that type, or the
     * valueOf exception reaches the caller; jsonToBundle catches it. For Boolean, any text other
     * than "true" gives false. An unknown prefix is logged and the entry is dropped.
     */
    public static void wrap(Bundle bundle, String key, String value) {
        if (bundle != null && key != null && value != null) {
            if (value.startsWith(Boolean.class.getSimpleName())) {
                bundle.putBoolean(key,
                        Boolean.valueOf(value.replaceFirst(Boolean.class.getSimpleName(), "")));
            } else if (value.startsWith(Byte.class.getSimpleName())) {
                bundle.putByte(key,
                        Byte.valueOf(value.replaceFirst(Byte.class.getSimpleName(), "")));
            } else if (value.startsWith(Double.class.getSimpleName())) {
                bundle.putDouble(key,
                        Double.valueOf(value.replaceFirst(Double.class.getSimpleName(), "")));
            } else if (value.startsWith(Float.class.getSimpleName())) {
                bundle.putFloat(key,
                        Float.valueOf(value.replaceFirst(Float.class.getSimpleName(), "")));
            } else if (value.startsWith(Integer.class.getSimpleName())) {
                bundle.putInt(key,
                        Integer.valueOf(value.replaceFirst(Integer.class.getSimpleName(), "")));
            } else if (value.startsWith(Long.class.getSimpleName())) {
                bundle.putLong(key,
                        Long.valueOf(value.replaceFirst(Long.class.getSimpleName(), "")));
            } else if (value.startsWith(Short.class.getSimpleName())) {
                bundle.putShort(key,
                        Short.valueOf(value.replaceFirst(Short.class.getSimpleName(), "")));
            } else if (value.startsWith(String.class.getSimpleName())) {
                bundle.putString(key, value.replaceFirst(String.class.getSimpleName(), ""));
            } else {
                CLog.e(TAG, "wrap not support " + value);
            }
        }
    }

    private synchronized DeviceManagementDb.Data get(String deviceId) {
        return DeviceManagementDb.getValue(mContext, deviceId);
    }

    /**
     * Ids are collected first and removed afterwards, so the map is not changed while its values
     * are being iterated. The database delete goes by service type value, not by id.
     */
    private synchronized void remove(final ThingsModel.ServiceType serviceType) {
        ArrayList<String> deviceIds = new ArrayList<String>();

        for (ThingsDevice device : mDeviceTable.values()) {
            if (device.getServiceType() == serviceType) {
                deviceIds.add(device.getDeviceId());
            }
        }

        for (String deviceId : deviceIds) {
            mDeviceTable.remove(deviceId);
        }

        final Context context = mContext;

        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    DeviceManagementDb.deleteValue(context, serviceType.getValue());
                }});
        }
    }
}
