package com.misalor.nuts.thingstv.smarttv;

import com.lge.lms.common.ConnectionResult;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.model.ThingsStatus;

/**
 * Listener with empty default bodies for every service event; subclasses override only the
 * callbacks they need, and any not overridden are ignored.
 */
public class ServiceListenerCallback {
    public void onConnected(ApiClient apiClient) {
    }

    public void onDisconnected(ApiClient apiClient) {
    }

    public void onConnectionFailed(ApiClient apiClient, ConnectionResult result) {
    }

    public void onConnectionSuspended(ApiClient apiClient, int cause) {
    }

    public void onAccountStatusChanged(int serviceType, int accountStatus) {
    }

    public void onLoginStatusChanged(boolean login) {
    }

    public void onLocalDiscoveryStatusChanged(int serviceType) {
    }

    public void onActiveStatusChanged(int serviceType) {
    }

    public void onLanguageChanged() {
    }

    public void onControllerSettingChanged() {
    }

    public void onDeviceAdded(int serviceType, Device device) {
    }

    public void onDeviceUpdated(int serviceType, Device device) {
    }

    public void onDeviceRemoved(int serviceType, String deviceId) {
    }

    public void onDeviceChanged(int serviceType, String beforeDeviceId, String afterDeviceId) {
    }

    public void onDeviceFeatureUpdated(int serviceType, String deviceId, DeviceFeature.Feature feature) {
    }

    public void onStatusUpdated(ThingsStatus status) {
    }
}
