package com.lge.lms.external.wfd;

import android.content.Context;
import android.view.InputEvent;
import android.view.Surface;

import com.lge.common.CLog;
import com.lge.lms.external.util.SystemFeature;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's Wi-Fi Display sink (the TV's screen shown on the phone), which the device's own WFD
 * service provides where SystemFeature.isSupportWfdService says so. Without that service, as here,
 * nothing connects: each request answers false at once.
 */
public class WfdManagerEx {
    private static final String TAG = "WfdManagerEx";

    private static final WfdManagerEx sInstance = new WfdManagerEx();

    /** The result of a request; reason 0 with success, else why it failed. */
    public interface IOnResult {
        void onResult(boolean success, int reason);
    }

    public interface IWfdManagerEx {
        void onConnected();

        void onDisconnected();

        void onEnabled();
    }

    /** The reason of a request that the device can't serve. */
    public static final int REASON_NOT_SUPPORTED = 1;

    /**
     * Copy-on-write lets listeners be added or removed while a list is being read. The contains
     * check, which uses equals, keeps out duplicates.
     */
    private final List<IWfdManagerEx> mListeners = new CopyOnWriteArrayList<>();
    private Context mContext = null;
    private boolean mIsConnected = false;

    public static WfdManagerEx getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize supported: " + isSupportWfdSinkService());
        mContext = context;
    }

    public void terminate() {
        mListeners.clear();
        // Listeners are dropped without an onDisconnected call.
        mIsConnected = false;
        mContext = null;
    }

    public void registerListener(IWfdManagerEx listener) {
        if (listener != null && !mListeners.contains(listener)) mListeners.add(listener);
    }

    public void unregisterListener(IWfdManagerEx listener) {
        mListeners.remove(listener);
    }

    public boolean isSupportWfdSinkService() {
        return SystemFeature.isSupportWfdService();
    }

    /** Whether the sink may show the TV's screen now: it needs the device's WFD service. */
    public boolean isWfdTVtoPhoneEnabled() {
        // Also false before initialize and after terminate.
        return isSupportWfdSinkService() && mContext != null;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void connect(String deviceName, String p2pMac, int listenChannel, IOnResult result) {
        if (CLog.sIsEnabled) CLog.d(TAG, "connect " + deviceName + ", " + p2pMac + ", channel " + listenChannel);
        // The result arrives on the caller's thread before connect returns. A null result is
        // allowed.
        answer(result);
    }

    public void disconnect(IOnResult result) {
        answer(result);
    }

    public void updateSurface(Surface surface, int width, int height, int orientation, int mode, IOnResult result) {
        answer(result);
    }

    public boolean sendKeyEvent(InputEvent inputEvent) {
        // This only reports the connection state; the event is not passed on.
        return mIsConnected;
    }

    private void answer(IOnResult result) {
        // Every request answers false with REASON_NOT_SUPPORTED (1).
        if (result != null) result.onResult(false, REASON_NOT_SUPPORTED);
    }
}
