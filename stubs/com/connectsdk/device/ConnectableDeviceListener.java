package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.List;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface ConnectableDeviceListener {
    void onDeviceReady(ConnectableDevice device);

    void onDeviceDisconnected(ConnectableDevice device);

    void onDeviceDisconnected(ConnectableDevice device, ServiceCommandError error);

    void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType);

    void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed);

    void onConnectionFailed(ConnectableDevice device, ServiceCommandError error);
}
