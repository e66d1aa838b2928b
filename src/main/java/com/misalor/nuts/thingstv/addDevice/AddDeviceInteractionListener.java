package com.misalor.nuts.thingstv.addDevice;

import com.misalor.nuts.thingstv.smarttv.Device;

/**
 * Implemented by the screen that hosts the device list: a tapped TV is to be connected.
 */
public interface AddDeviceInteractionListener {
    /**
     * Called with the device the user tapped in the list.
     */
    void onConnectDevice(Device device);
}
