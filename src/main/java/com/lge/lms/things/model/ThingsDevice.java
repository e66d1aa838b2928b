package com.lge.lms.things.model;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Device model keyed by service type plus service id; equals and hashCode use only those two, so
 * feature, data and state changes never affect identity in a hash set or map.
 */
public class ThingsDevice {
    public static final String TAG = ThingsDevice.class.getSimpleName();

    private String mServiceId = null;
    private ThingsModel.ServiceType mServiceType = ThingsModel.ServiceType.UNKNOWN;
    private ThingsModel.DeviceType mDeviceType = ThingsModel.DeviceType.UNKNOWN;
    private String mName = null;
    private String mModelName = null;
    private String mModelCode = null;
    private String mAlias = null;
    private boolean mIsLocal = false;
    private boolean mIsRemote = false;
    private boolean mIsOnline = false;
    private boolean mIsSupportRegister = false;
    private boolean mIsRegistered = false;
    private ThingsModel.ConnectionState mConnectionState = ThingsModel.ConnectionState.DISCONNECTED;
    private ThingsModel.DetailState mDetailState = ThingsModel.DetailState.UNKNOWN;
    private Bundle mDatas = new Bundle();
    private Hashtable<String, ThingsFeature.Feature> mFeatures = new Hashtable<String, ThingsFeature.Feature>();
    private List<ThingsSubDevice> mThingsSubDevices = new ArrayList<ThingsSubDevice>();
    private List<ThingsFeature.Feature> mSupportedFeatures = new ArrayList<ThingsFeature.Feature>();
    private Object mTag = null;
    private List<String> mServiceIds = new ArrayList<String>();

    public ThingsDevice(ThingsModel.ServiceType serviceType, String serviceId, ThingsModel.DeviceType deviceType,
            String name, String modelName, String modelCode, String alias) {
        // A null type or id still yields an object, with a timestamped "invalid..." id so it will
        // not equal a real device; every other field stays at its default.
        if (serviceType == null || serviceId == null) {
            CLog.e(TAG, "ThingsDevice invalid object");
            mServiceId = "invalid" + System.currentTimeMillis();
            return;
        }
        mServiceType = serviceType;
        // MAC-style ids are lowercased so the same hardware reported in different cases compares
        // equal; other ids keep their case.
        if (NetworkUtil.isMacAddress(serviceId)) {
            mServiceId = serviceId.toLowerCase();
        } else {
            mServiceId = serviceId;
        }
        mDeviceType = deviceType;
        mName = name;
        mModelName = modelName;
        mModelCode = modelCode;
        mAlias = alias;
    }

    public void addFeature(ThingsFeature.Feature feature) {
        mFeatures.put(feature.getId(), feature);
    }

    public void addServiceIds(String serviceId) {
        if (serviceId == null) {
            return;
        }
        mServiceIds.add(serviceId.toLowerCase());
    }

    public void addSupportedFeature(ThingsFeature.Feature feature) {
        mSupportedFeatures.add(feature);
    }

    public void addThingsSubDevice(ThingsSubDevice subDevice) {
        mThingsSubDevices.add(subDevice);
    }

    public void clearData() {
        synchronized (mDatas) {
            mDatas.clear();
        }
    }

    public void clearFeature() {
        mFeatures.clear();
    }

    public void clearServiceIds() {
        mServiceIds.clear();
    }

    public void clearSupportedFeature() {
        mSupportedFeatures.clear();
    }

    public void clearThingsSubDevices() {
        mThingsSubDevices.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check, not instanceof, so a subclass instance never equals a ThingsDevice.
        if (o == null || o.getClass() != ThingsDevice.class) {
            return false;
        }
        ThingsDevice that = (ThingsDevice) o;
        // Throws if mServiceId is null, which setServiceId(null) allows.
        if (!this.mServiceId.equals(that.mServiceId)) {
            return false;
        }
        if (this.mServiceType != that.mServiceType) {
            return false;
        }
        return true;
    }

    public String getAlias() {
        return mAlias;
    }

    public boolean getBoolean(String apiKey, boolean defaultValue) {
        // An empty key returns false, not defaultValue, so callers passing true as the default
        // still get false.
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "getBoolean invalid parameter key: " + apiKey + ", defaultData: " + defaultValue);
            return false;
        }
        synchronized (mDatas) {
            return mDatas.getBoolean(apiKey, defaultValue);
        }
    }

    public ThingsModel.ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public String getCountry() {
        synchronized (mDatas) {
            return mDatas.getString("country");
        }
    }

    public Bundle getData() {
        return mDatas;
    }

    public ThingsModel.DetailState getDetailState() {
        return mDetailState;
    }

    public String getDeviceId() { // lowercase
        // Example: a service type with value 3 and id "AA:BB" gives "3_aa:bb". Always lowercase,
        // unlike getServiceId, which keeps the stored case.
        return mServiceType.getValue() + "_" + mServiceId.toLowerCase();
    }

    public ThingsModel.DeviceType getDeviceType() {
        return mDeviceType;
    }

    public Hashtable<String, ThingsFeature.Feature> getFeatures() {
        return mFeatures;
    }

    public Float getFloat(String apiKey, float defaultValue) {
        // An empty key returns 0, ignoring defaultValue; the other typed getters behave the same
        // way.
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "getFloat invalid parameter key: " + apiKey + ", defaultData: " + defaultValue);
            return (float) 0;
        }
        synchronized (mDatas) {
            return mDatas.getFloat(apiKey, defaultValue);
        }
    }

    public int getInt(String apiKey, int defaultValue) {
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "getInt invalid parameter key: " + apiKey + ", defaultData: " + defaultValue);
            return 0;
        }
        synchronized (mDatas) {
            return mDatas.getInt(apiKey, defaultValue);
        }
    }

    public String getModelCode() {
        return mModelCode;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getName() {
        return mName;
    }

    public Parcelable getParcelable(String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "getParcelable invalid parameter key: " + apiKey);
            return null;
        }
        synchronized (mDatas) {
            return mDatas.getParcelable(apiKey);
        }
    }

    public String getServiceId() {
        return mServiceId;
    }

    public List<String> getServiceIds() {
        return mServiceIds;
    }

    public ThingsModel.ServiceType getServiceType() {
        return mServiceType;
    }

    public String getString(String apiKey, String defaultValue) {
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "getData invalid parameter key: " + apiKey + ", defaultData: " + defaultValue);
            return null;
        }
        synchronized (mDatas) {
            return mDatas.getString(apiKey, defaultValue);
        }
    }

    public List<ThingsFeature.Feature> getSupportedFeatures() {
        return mSupportedFeatures;
    }

    public Object getTag() {
        return mTag;
    }

    public List<ThingsSubDevice> getThingsSubDevices() {
        return mThingsSubDevices;
    }

    @Override
    public int hashCode() {
        // Combines exactly the two fields equals compares, keeping hash and equality consistent.
        return 31 * this.mServiceId.hashCode() + this.mServiceType.hashCode();
    }

    public boolean isLocal() {
        return mIsLocal;
    }

    public boolean isOnline() {
        return mIsOnline;
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    public boolean isRemote() {
        return mIsRemote;
    }

    public boolean isSupportRegister() {
        return mIsSupportRegister;
    }

    public void putAllData(Bundle datas) {
        if (datas == null) {
            CLog.e(TAG, "putAllData invalid parameter");
            return;
        }
        synchronized (mDatas) {
            mDatas.putAll(datas);
        }
    }

    public void putData(String apiKey, Object value) {
        // Null values are rejected, so putData cannot clear a key; use removeData for that.
        if (TextUtils.isEmpty(apiKey) || value == null) {
            CLog.e(TAG, "putData invalid parameter key: " + apiKey + ", data: " + value);
            return;
        }
        synchronized (mDatas) {
            // String is tested before CharSequence so plain strings are stored with putString and
            // read back by getString.
            if (value instanceof String) {
                mDatas.putString(apiKey, (String) value);
            } else if (value instanceof Boolean) {
                mDatas.putBoolean(apiKey, (Boolean) value);
            } else if (value instanceof Integer) {
                mDatas.putInt(apiKey, (Integer) value);
            } else if (value instanceof Float) {
                mDatas.putFloat(apiKey, (Float) value);
            } else if (value instanceof CharSequence) {
                mDatas.putCharSequence(apiKey, (CharSequence) value);
            } else if (value instanceof Parcelable) {
                mDatas.putParcelable(apiKey, (Parcelable) value);
            } else {
                CLog.e(TAG, "putData not support key: " + apiKey + ", data: " + value);
            }
        }
    }

    public void removeData(String apiKey) {
        if (TextUtils.isEmpty(apiKey)) {
            CLog.e(TAG, "removeData invalid parameter key: " + apiKey);
            return;
        }
        synchronized (mDatas) {
            mDatas.remove(apiKey);
        }
    }

    public void removeFeature(String featureId) {
        mFeatures.remove(featureId);
    }

    public void removeServiceIds(String serviceId) {
        if (serviceId == null) {
            return;
        }
        mServiceIds.remove(serviceId.toLowerCase());
    }

    public void removeSupportedFeature(ThingsFeature.Feature feature) {
        mSupportedFeatures.remove(feature);
    }

    public void removeThingsSubDevice(ThingsSubDevice subDevice) {
        mThingsSubDevices.remove(subDevice);
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setConnectionState(ThingsModel.ConnectionState connectionState) {
        mConnectionState = connectionState;
    }

    public void setDetailState(ThingsModel.DetailState detailState) {
        mDetailState = detailState;
    }

    public void setDeviceType(ThingsModel.DeviceType deviceType) {
        mDeviceType = deviceType;
    }

    public void setFeatures(Hashtable<String, ThingsFeature.Feature> features) {
        // Clears first, so passing null leaves the map empty rather than unchanged. Entries are
        // copied into the existing map, so a map obtained earlier from getFeatures stays live.
        mFeatures.clear();
        if (features == null) {
            return;
        }
        mFeatures.putAll(features);
    }

    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    public void setIsOnline(boolean isOnline) {
        mIsOnline = isOnline;
    }

    public void setIsRegistered(boolean isRegistered) {
        mIsRegistered = isRegistered;
    }

    public void setIsRemote(boolean isRemote) {
        mIsRemote = isRemote;
    }

    public void setIsSupportRegister(boolean isSupportRegister) {
        mIsSupportRegister = isSupportRegister;
    }

    public void setModelCode(String modelCode) {
        mModelCode = modelCode;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    public void setServiceIds(List<String> serviceIds) {
        mServiceIds.clear();
        if (serviceIds != null) {
            for (String serviceId : serviceIds) {
                // Each id is lowercased to match addServiceIds and removeServiceIds; a null
                // element throws.
                mServiceIds.add(serviceId.toLowerCase());
            }
        }
    }

    public void setSupportedFeatures(List<ThingsFeature.Feature> supportedFeatures) {
        // Stores the caller's list by reference, unlike setFeatures, which copies.
        mSupportedFeatures = supportedFeatures;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void setThingsSubDevices(List<ThingsSubDevice> thingsSubDevices) {
        mThingsSubDevices = thingsSubDevices;
    }

    /**
     * Same format as the instance getDeviceId; a null id becomes "<type>_unknown" instead of
     * throwing.
     */
    public static String getDeviceId(ThingsModel.ServiceType serviceType, String serviceId) { // lowercase
        if (serviceId == null) {
            return serviceType.getValue() + "_" + "unknown";
        }
        return serviceType.getValue() + "_" + serviceId.toLowerCase();
    }

    public static String getServiceId(String deviceId) {
        if (deviceId == null) {
            return null;
        }
        try {
            // Everything after the first "_". With no "_", indexOf gives -1, so the whole string
            // is returned.
            return deviceId.substring(deviceId.indexOf("_") + 1);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    public static ThingsModel.ServiceType getServiceType(String deviceId) {
        if (deviceId == null) {
            return ThingsModel.ServiceType.UNKNOWN;
        }
        try {
            // Sub-device ids start with "Sub_", so they are handed to the sub-device parser before
            // the leading-number parse. Any parse failure yields UNKNOWN.
            if (ThingsSubDevice.isSubDeviceId(deviceId)) {
                return ThingsSubDevice.getServiceType(deviceId);
            }
            return ThingsModel.ServiceType.getInstance(Integer.parseInt(deviceId.substring(0, deviceId.indexOf("_"))));
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return ThingsModel.ServiceType.UNKNOWN;
    }

    public ThingsSubDevice getThingsSubDevices(String subDeviceId) {
        for (ThingsSubDevice thingsSubDevice : mThingsSubDevices) {
            // Compares against the composite "Sub_<deviceId>/<subId>" form, not the bare sub id.
            if (thingsSubDevice.getDeviceId().equals(subDeviceId)) {
                return thingsSubDevice;
            }
        }
        return null;
    }

    /**
     * A child of a device. Its id is either passed in as is, or built as "Sub_<parent
     * deviceId>/<subId>" by the second constructor.
     */
    public static class ThingsSubDevice {
        private static final String SUB_PREFIX = "Sub_";

        private String mDeviceId;
        private ThingsModel.SubDeviceType mSubDeviceType = ThingsModel.SubDeviceType.UNKNOWN;
        private String mName;
        private Hashtable<String, ThingsFeature.Feature> mFeatures = new Hashtable<String, ThingsFeature.Feature>();

        public ThingsSubDevice(String deviceId, String name, ThingsModel.SubDeviceType subDeviceType) {
            mDeviceId = deviceId;
            mName = name;
            mSubDeviceType = subDeviceType;
        }

        public ThingsSubDevice(String deviceId, String subDeviceId, String name, ThingsModel.SubDeviceType subDeviceType,
                Hashtable<String, ThingsFeature.Feature> features) {
            mDeviceId = getSubDeviceId(deviceId, subDeviceId);
            mName = name;
            mSubDeviceType = subDeviceType;
            // putAll throws on a null features table.
            mFeatures.putAll(features);
        }

        public void addFeature(ThingsFeature.Feature feature) {
            mFeatures.put(feature.getId(), feature);
        }

        public void clearFeature() {
            mFeatures.clear();
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        public Hashtable<String, ThingsFeature.Feature> getFeatures() {
            return mFeatures;
        }

        public String getName() {
            return mName;
        }

        public ThingsModel.SubDeviceType getSubDeviceType() {
            return mSubDeviceType;
        }

        public void removeFeature(String featureId) {
            mFeatures.remove(featureId);
        }

        /**
         * Replaces the table by reference, unlike the parent's setFeatures, which copies.
         */
        public void setFeatures(Hashtable<String, ThingsFeature.Feature> features) {
            mFeatures = features;
        }

        public static String getSubDeviceId(String deviceId, String subDeviceId) { // Sub_deviceId/subDeviceId
            // Invalid input is only logged; a null subDeviceId then throws at contains, and a '/'
            // inside subDeviceId makes getSubId and getThingsDeviceId split at the wrong place.
            if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(subDeviceId)) {
                CLog.e(TAG, "getSubDeviceId invalid deviceId: " + deviceId + ", subId: " + subDeviceId);
            }
            if (subDeviceId.contains("/")) {
                CLog.e(TAG, "getSubDeviceId invalid subId: " + subDeviceId);
            }

            // Example: "3_aa:bb" and "x1" give "Sub_3_aa:bb/x1".
            return SUB_PREFIX + deviceId + "/" + subDeviceId;
        }

        public static String getSubId(String subDeviceId) {
            if (subDeviceId == null) {
                return null;
            }
            try {
                int position = subDeviceId.indexOf("/");
                if (position < 0) {
                    return null;
                }
                return subDeviceId.substring(position + 1);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return null;
        }

        public static String getThingsDeviceId(String subDeviceId) {
            if (subDeviceId == null) {
                return null;
            }
            try {
                int position = subDeviceId.indexOf("/");
                if (position < 0) {
                    return subDeviceId;
                }
                // Skips the 4-character "Sub_" prefix; an id without "/" is treated as a plain
                // device id and returned unchanged.
                return subDeviceId.substring(4, position);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return null;
        }

        public static ThingsModel.ServiceType getServiceType(String subDeviceId) {
            if (subDeviceId == null) {
                return ThingsModel.ServiceType.UNKNOWN;
            }
            try {
                // Takes the text between "Sub_" and the next "_", which is the parent's service
                // type value; a parse failure falls back to UNKNOWN.
                return ThingsModel.ServiceType.getInstance(Integer.parseInt(subDeviceId.substring(4, subDeviceId.indexOf("_", 4))));
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return ThingsModel.ServiceType.UNKNOWN;
        }

        public static boolean isSubDeviceId(String subDeviceId) {
            if (subDeviceId == null) {
                return false;
            }
            return subDeviceId.startsWith(SUB_PREFIX);
        }
    }
}
