package com.lge.lms.things.service.solnolia.lss.local;

import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.util.WatchDog;

import java.util.UUID;

public class LssLbsConnectionManager {
    private static final String KEY_LBS_CONNECTION_RESULT = "key_lbs_connection_result";
    public static final String TAG = "LssLbsConnectionManager";
    private static final String TAG_WAIT_LBS_CONNECTION = "tag_wait_lbs_connection";
    /**
     * Five minutes; the literal 300000 passed to WatchDog.live below is this same value.
     */
    private static final long TIMEOUT_CONNECTION = 300000;
    private static final long TIMEOUT_WAIT_LBS_CONNECTION = 10000;
    private static LssLbsConnectionManager sInstance = new LssLbsConnectionManager();
    private LBSManager.LBSConnection mLbsConnection = null;

    private LssLbsConnectionManager() {
    }

    public static LssLbsConnectionManager getInstance() {
        return sInstance;
    }

    /**
     * Blocks the calling thread for up to 10 seconds waiting for the link. Returns true only when
     * onConnected reported success; a stored connection replaces any previous one without
     * disconnecting it.
     */
    public boolean makeConnection(final ControlHandler controlHandler, ThingsDevice device) {
        boolean isConnected = false;
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "makeConnection invalid parameter");
            return false;
        }
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(device.getServiceId());
        if (lbsDevice == null) {
            CLog.w(TAG, "makeConnection lbsDevice not found");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeConnection lbsDevice: " + lbsDevice.id);
        }
        this.mLbsConnection = LBSManager.getInstance().makeLBSConnection(lbsDevice.id);
        if (this.mLbsConnection == null) {
            CLog.w(TAG, "makeConnection lbsConnect fail");
            return false;
        }
        // Seeded with false so that a wait that times out with no callback reads as not connected
        // rather than null.
        controlHandler.setData(KEY_LBS_CONNECTION_RESULT, false);
        this.mLbsConnection.setListener(new LBSManager.ILBSConnection() {
            @Override
            public void onConnected(boolean isConnected) {
                if (CLog.sIsEnabled) {
                    CLog.d(LssLbsConnectionManager.TAG, "makeConnection onConnected isConnected: " + isConnected);
                }
                controlHandler.setData(LssLbsConnectionManager.KEY_LBS_CONNECTION_RESULT, Boolean.valueOf(isConnected));
                controlHandler.notifyPrepare(LssLbsConnectionManager.TAG_WAIT_LBS_CONNECTION);
            }

            @Override
            public void onNotify(UUID uuid, byte[] bArr) {
            }
        });
        // The listener is set before connect so an onConnected fired during connect is not missed.
        this.mLbsConnection.connect();
        // If connect already completed synchronously, waiting is skipped; the result then comes
        // from the link's own connected state.
        if (!this.mLbsConnection.isConnected()) {
            controlHandler.waitPrepare(10000, TAG_WAIT_LBS_CONNECTION);
        } else {
            controlHandler.setData(KEY_LBS_CONNECTION_RESULT, true);
        }
        if (controlHandler.getData(KEY_LBS_CONNECTION_RESULT) != null) {
            isConnected = ((Boolean) controlHandler.getData(KEY_LBS_CONNECTION_RESULT)).booleanValue();
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeConnection lbsDevice: " + lbsDevice.id + ", isConnected: " + isConnected);
        }
        if (isConnected) {
            // While connected, the link stays alive only as long as tick feeds the watchdog; five
            // minutes without a feed disconnects it.
            WatchDog.getInstance().live(TAG, 300000, new WatchDog.IWatchDog() {
                @Override
                public void onKilled(String id) {
                }

                @Override
                public void onExpired(String id) {
                    if (CLog.sIsEnabled) {
                        CLog.d(LssLbsConnectionManager.TAG, "makeConnection onExpired id: " + id);
                    }
                    LssLbsConnectionManager.this.disconnectBleConnection();
                }
            });
        }
        return isConnected;
    }

    /**
     * Safe to call repeatedly: the watchdog kill runs every time, and the connection is torn down
     * only once because the field is cleared.
     */
    public void disconnectBleConnection() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "disconnectBleConnection mLbsConnection: " + this.mLbsConnection);
        }
        WatchDog.getInstance().kill(TAG);
        if (this.mLbsConnection != null) {
            this.mLbsConnection.setListener(null);
            this.mLbsConnection.disconnect();
            this.mLbsConnection = null;
        }
    }

    /**
     * Keeps the connection alive by resetting the five-minute watchdog started in makeConnection.
     */
    public void tick() {
        WatchDog.getInstance().feed(TAG);
    }

    public LBSManager.LBSConnection getConnection() {
        return this.mLbsConnection;
    }

    public boolean isConnected() {
        if (this.mLbsConnection != null) {
            return this.mLbsConnection.isConnected();
        }
        return false;
    }
}
