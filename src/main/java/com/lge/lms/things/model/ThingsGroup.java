package com.lge.lms.things.model;

import android.os.Bundle;

import com.lge.lms.serviceapi.ThingsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of device ids. Generated ids start with the class name so isGroupId can tell them
 * from device ids.
 */
public class ThingsGroup {
    private static final String TAG = ThingsGroup.class.getSimpleName();

    private static final String KEY_CONTROL_FEATURES = "key.control.features";

    private static int sSequenceIndex = 1;

    private String mId;
    private String mName;
    private List<String> mDeviceIds; // deviceId list
    private Bundle mData = new Bundle();

    public ThingsGroup(String name, List<String> deviceIds) {
        // The timestamp plus a static counter keeps ids unique within a process. The counter is
        // not synchronized, and the two numbers are joined with no separator.
        mId = TAG + "_" + System.currentTimeMillis() + (sSequenceIndex++);
        mName = name;
        mDeviceIds = deviceIds;
    }

    public ThingsGroup(String groupId, String groupName, List<String> deviceIds) {
        mId = groupId;
        mName = groupName;
        mDeviceIds = deviceIds;
    }

    public static boolean isGroupId(String deviceId) {
        if (deviceId == null) {
            return false;
        }
        // Matches only the generated prefix; groups built with an explicit groupId are recognized
        // only if that id starts with it too.
        if (deviceId.startsWith(TAG)) {
            return true;
        }
        return false;
    }

    public List<ThingsFeature.Feature> getControlFeatures() {
        List<ThingsFeature.Feature> features = new ArrayList<ThingsFeature.Feature>();
        // The class loader must be set before unparceling, or the Bundle cannot recreate
        // ThingsInfo.ThingsFeature objects.
        mData.setClassLoader(ThingsInfo.ThingsFeature.class.getClassLoader());
        List<ThingsInfo.ThingsFeature> mControlFeatures = mData.getParcelableArrayList(KEY_CONTROL_FEATURES);
        if (mControlFeatures != null) {
            for (ThingsInfo.ThingsFeature each : mControlFeatures) {
                features.add(ThingsModelUtil.convertFeature(each));
            }
        }
        return features;
    }

    public Bundle getData() {
        return mData;
    }

    public List<String> getDeviceIds() {
        return mDeviceIds;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setControlFeatures(List<ThingsFeature.Feature> features) {
        ArrayList<ThingsInfo.ThingsFeature> mControlFeatures = new ArrayList<ThingsInfo.ThingsFeature>();
        if (features != null) {
            for (ThingsFeature.Feature each : features) {
                ThingsInfo.ThingsFeature element = ThingsModelUtil.convertFeature(each);
                // Features that fail conversion are skipped; a null or empty input stores an empty
                // list, replacing any previous one.
                if (element != null) {
                    mControlFeatures.add(element);
                }
            }
        }
        mData.putParcelableArrayList(KEY_CONTROL_FEATURES, mControlFeatures);
    }

    public void setData(Bundle data) {
        // Replaces the whole Bundle, including stored control features; a null here makes
        // getControlFeatures throw.
        mData = data;
    }

    public void setDeviceIds(List<String> deviceIds) {
        mDeviceIds = deviceIds;
    }

    public void setName(String name) {
        mName = name;
    }

    public String toString() {
        return "ThingsGroup[" + "Id: " + mId + ", Name: " + mName + ", DeviceIds: " + mDeviceIds + "]";
    }

}
