/*
 * Stand-in for the phone maker's DLNA media server library (com.lge.dlna.server, not served by any
 * registry). A media server engine is not rebuilt: this keeps its state (0 idle, 1 starting, 2 sharing,
 * 3 stopping, 4 stopped) and answers start and stop through the listener; it serves no media and sends
 * no announcements, so no transfer is ever running.
 */
package com.lge.dlna.server;

import android.content.Context;
import android.graphics.Bitmap;

import com.lge.dlna.server.util.DlnaServerData;

import java.util.List;

public class DlnaServer {

    private static final DlnaServer sInstance = new DlnaServer();

    private int state = 0;
    private DlnaServerListener listener;
    private final java.util.Map<String, Integer> permissions = new java.util.HashMap<>();

    public static DlnaServer getInstance() {
        return sInstance;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void initialize(Context context, Bitmap icon, int port) {
        state = 0;
    }

    public synchronized void setDlnaServerListener(DlnaServerListener listener) {
        this.listener = listener;
    }

    public void startShare(String ipAddress, String deviceName, String uuid) {
        synchronized (this) {
            state = 2;
        }
        if (listener != null) {
            listener.onStartCompleted(DlnaServerData.DlnaError.ERR_SUCCESS);
        }
    }

    public void stopShare() {
        synchronized (this) {
            state = 4;
        }
        if (listener != null) {
            listener.onStopCompleted(DlnaServerData.DlnaError.ERR_SUCCESS);
        }
    }

    public synchronized void terminate() {
        state = 0;
        listener = null;
        permissions.clear();
    }

    /** 0 allows the renderer, 1 denies it. */
    public synchronized void setDevicePermission(IAccessInfo accessInfo, int permission) {
        permissions.put(accessInfo.getRemoteIpAddress(), permission);
    }

    public void sendAlive(String ipAddress, List<String> targets) {
    }

    public void sendByebye(String ipAddress, List<String> targets) {
    }

    public boolean isTransferingContent() {
        return false;
    }
}
