package com.lge.lms.external.util;

import android.content.Context;

import com.lge.common.CLog;

/**
 * Stand-in for LG's Wi-Fi P2P extension (a device platform that no registry serves). Its callers
 * use it only when SystemFeature.isSupportLGP2P() is true, which it never is in this build, so it
 * finds no fixed device.
 */
public class LgP2pManager {
    public static final String TAG = LgP2pManager.class.getSimpleName();

    private static LgP2pManager sInstance = new LgP2pManager();

    private LgP2pManager() {
    }

    public static LgP2pManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        // Nothing is set up here beyond the log line, and terminate likewise only logs.
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
    }

    /**
     * Asks the framework to find the peer with this P2P address on its listen channel; false when
     * the request could not be made.
     */
    public boolean findFixedDevice(String name, String p2pAddress, int listenChannel, boolean isGroupOwner) {
        if (CLog.sIsEnabled) CLog.d(TAG, "findFixedDevice name: " + name + ", p2pAddress: " + p2pAddress + ", channel: " + listenChannel);
        // Returns false for every input; the arguments are only logged.
        return false;
    }
}
