package com.lge.lms.things.service.seamless.mobileconnection;

import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;

import org.json.JSONObject;

/**
 * Hands incoming mobile connection messages to one listener on a dedicated worker thread.
 */
public class DataChannelManager {
    public static final String TAG = DataChannelManager.class.getSimpleName();

    public interface Listener {
        void onReceiveMessage(final ThingsDevice thingsDevice, final JSONObject jsonObject);
    }

    private static DataChannelManager sInstance = new DataChannelManager();

    public static DataChannelManager getInstance() {
        return sInstance;
    }

    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private DataChannelManager() {
    }

    /**
     * Messages that arrive before initialize has created the handler, or after terminate, are
     * dropped silently.
     */
    public void handleMessageFromMobileConnection(final ThingsDevice thingsDevice, final JSONObject jsonObject) {
        if (thingsDevice == null || jsonObject == null) {
            CLog.e(TAG, "handleMessageFromMobileConnection null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleMessageFromMobileConnection jsonObject: " + jsonObject);
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onReceiveMessage(thingsDevice, jsonObject);
                    }
                }
            });
        }
    }

    public void initialize() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        // The handler fields are assigned on the new thread, so right after initialize returns
        // they may still be null for a short time.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName("TAG,WorkerThread");
        thread.start();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Quitting the looper discards messages that are still queued and not yet delivered.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
    }
}
