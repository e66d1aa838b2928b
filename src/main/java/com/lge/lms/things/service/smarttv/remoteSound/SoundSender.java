package com.lge.lms.things.service.smarttv.remoteSound;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.util.AudioRecordManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton that drives sending phone audio to a webOS TV: it asks the TV over SSAP to open a
 * stream-in, waits for the TV's result, then hands host and port to AudioRecordManager. Listeners
 * are keyed by "SoundSender_" + caller id.
 */
public class SoundSender {
    public static final String TAG = "SoundSender";
    private static SoundSender sInstance = new SoundSender();
    public static SoundSender getInstance() {
        return sInstance;
    }

    // WebOS API constant
    private static final String START_STREAM_IN = "ssap://com.webos.service.soundshare/startStreamIn";
    private static final String STOP_STREAM_IN = "ssap://com.webos.service.soundshare/stopStreamIn";
    private static final String GET_STREAM_IN_STATUS = "ssap://com.webos.service.soundshare/getStreamInStatus";

    private static final boolean USE_TEST_APP = false;

    public static final String RESULT_SUCCESS = "SUCCESS";
    public static final String RESULT_NOT_AVAILABLE = "NOT_AVAILABLE";

    public interface ISoundToTvManagerListener {
        void onStarted();
        void onStopped();
    }

    /**
     * Keys are stream ids ("SoundSender_" + id). Entries are added in startRemoteSound and removed
     * only when AudioRecordManager reports onStop, or by initialize/terminate clearing the table.
     */
    private Hashtable<String, ISoundToTvManagerListener> mListenerTable = new Hashtable<>();
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private AudioRecordManager.IAudioRecordManager mAudioRecordManagerListener = new AudioRecordManager.IAudioRecordManager() {
        @Override
        public void onStart(String id) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "IAudioRecordManager onlStart: " + id);
            }
            ISoundToTvManagerListener listener = mListenerTable.get(id);
            if (listener != null) {
                listener.onStarted();
            }
        }

        @Override
        public void onStop(String id, int reason) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "IAudioRecordManager onStop: " + id + ", reason: " + reason);
            }
            ISoundToTvManagerListener listener;
            // Removal is done under the table lock so onStopped fires at most once per entry, even
            // if stop is reported twice for the same id.
            synchronized (mListenerTable) {
                listener = mListenerTable.remove(id);
            }
            if (listener != null) {
                listener.onStopped();
            }
        }
    };

    /**
     * Each of these holds the handler of the one call that is waiting for an asynchronous TV
     * result. The onResult* callbacks notify it and then set it to null, so a late or repeated
     * result is ignored.
     */
    private ControlHandler mWaitGetStatusControlHandler = null;
    private ControlHandler mWaitStartStreamInControlHandler = null;

    /**
     * Three-state result values stored under "result". TAG_UNKNOWN means no answer has arrived
     * yet, so the caller still has to wait.
     */
    private static final int TAG_UNKNOWN = -1;
    private static final int TAG_ERROR = 0;
    private static final int TAG_SUCCESS = 1;

    private SoundSender() {
    }

    /**
     * Blocks for up to 10 s. The state arrives later through onResultStreamInStatus, not through
     * onSuccess. Returns null on error, timeout, cancel or any exception.
     */
    private String getStreamInStatus(final ControlHandler controlHandler, ConnectableDevice connectableDevice, String pinCode) {
        try {
            JSONObject response = new JSONObject();
            try {
                JSONObject deviceParam = new JSONObject();
                deviceParam.put("key", pinCode);

                response.put("deviceParam", deviceParam);
            } catch (Exception ex) {
                CLog.exception(TAG, ex);
            }

            // The waiting handler has to be registered before the request is sent, because the
            // status callback can arrive before waitPrepare is reached.
            mWaitGetStatusControlHandler = controlHandler;
            // Set to TAG_UNKNOWN before sending so that a synchronous onError can overwrite it and
            // the wait below is skipped.
            controlHandler.setData("result", TAG_UNKNOWN);
            requestSSG(connectableDevice, GET_STREAM_IN_STATUS, response, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getStreamInStatus onError: " + serviceCommandError);
                    }
                    controlHandler.setData("result", TAG_ERROR);
                    controlHandler.notifyPrepare("getStatus");
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        // Success here only means the request was accepted. "result" stays
                        // TAG_UNKNOWN until onResultStreamInStatus sets it.
                        CLog.full(TAG, "getStreamInStatus onSuccess: " + object);
                    }
                }
            });

            // After a 10 s timeout with no answer, "result" is still TAG_UNKNOWN and the method
            // falls through to return null.
            if ((Integer) controlHandler.getData("result") == TAG_UNKNOWN) {
                controlHandler.waitPrepare(10000, "getStatus");
                if (controlHandler.isCanceled()) {
                    return null;
                }
            }

            int result = (Integer) controlHandler.getData("result");
            if (result == TAG_SUCCESS) {
                String state = (String) controlHandler.getData("state");
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getStreamInStatus SUCCESS");
                }
                return state;
            } else {
                return null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Silently does nothing when an argument is null or the device has no webOS service. The
     * listener is then never called, so the blocking callers wait out their full timeout.
     */
    private void requestSSG(ConnectableDevice connectableDevice, String URI, JSONObject response,
            ResponseListener<Object> listener) {
        if (connectableDevice == null || URI == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return;
        }

        WebOSTVService webOSTVService = null;
        DeviceService service = connectableDevice.getServiceByName("webOS TV");
        if (service instanceof  WebOSTVService) {
            webOSTVService = (WebOSTVService) service;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return;
        }

        webOSTVService.requestSSG(URI, response, listener);
    }

    /**
     * Stores a Boolean under "result". This differs from the Integer codes used by
     * getStreamInStatus, which reuses the same key on the same handler.
     */
    private boolean startStreamIn(final ControlHandler controlHandler, ConnectableDevice connectableDevice, String pinCode) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startStreamIn");
        }

        try {
            JSONObject response = new JSONObject();
            try {
                JSONObject deviceParam = new JSONObject();
                deviceParam.put("key", pinCode);

                response.put("deviceParam", deviceParam);
            } catch (Exception ex) {
                CLog.exception(TAG, ex);
            }

            controlHandler.setData("result", false);
            requestSSG(connectableDevice, START_STREAM_IN, response, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "startStreamIn onError: " + serviceCommandError);
                    }
                    controlHandler.setData("result", false);
                    controlHandler.notifyPrepare("startStreamIn");
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "startStreamIn onSuccess: " + object);
                    }
                    controlHandler.setData("result", true);
                    controlHandler.notifyPrepare("startStreamIn");
                }
            });

            // The wait is always made, up to 5 s. If no callback arrives, "result" keeps its
            // initial false, so a timeout counts as failure.
            controlHandler.waitPrepare(5000, "startStreamIn");
            if (controlHandler.isCanceled()) {
                return false;
            }

            return (Boolean) controlHandler.getData("result");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Same as startStreamIn but with a 3 s wait. startStreamIn and stopStreamIn share the key
     * "result", and stopRemoteSound ignores the Boolean returned here.
     */
    private boolean stopStreamIn(final ControlHandler controlHandler, ConnectableDevice connectableDevice, String pinCode) {
        try {
            JSONObject response = new JSONObject();
            try {
                JSONObject deviceParam = new JSONObject();
                deviceParam.put("key", pinCode);

                response.put("deviceParam", deviceParam);
            } catch (Exception ex) {
                CLog.exception(TAG, ex);
            }

            controlHandler.setData("result", false);
            requestSSG(connectableDevice, STOP_STREAM_IN, response, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError serviceCommandError) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "stopStreamIn onError: " + serviceCommandError);
                    }
                    controlHandler.setData("result", false);
                    controlHandler.notifyPrepare("stopStreamIn");
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "stopStreamIn onSuccess: " + object);
                    }
                    controlHandler.setData("result", true);
                    controlHandler.notifyPrepare("stopStreamIn");
                }
            });

            controlHandler.waitPrepare(3000, "stopStreamIn");
            if (controlHandler.isCanceled()) {
                return false;
            }

            return (Boolean) controlHandler.getData("result");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    public void allCancelRemoteSound() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "allCancelRemoteSound");
        }

        // Copies the keys first, because the onStop callback removes entries from mListenerTable
        // while this loop runs.
        List<String> ids = new ArrayList<>(mListenerTable.keySet());
        for (String id : ids) {
            AudioRecordManager.getInstance().stopStream(id);
        }
    }

    public void cancelRemoteSound(String id) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "cancelRemoteSound id: " + id);
        }

        // Only streams that have a registered listener are stopped. A start made with a null
        // listener is never entered in the table and so cannot be cancelled here.
        if (mListenerTable.containsKey(id)) {
            AudioRecordManager.getInstance().stopStream(id);
        }
    }

    /**
     * Starts a dedicated looper thread. mWorkerHandler and mWorkerLooper are assigned on that
     * thread, so they can still be null just after this method returns.
     */
    public void initialize() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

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

        mListenerTable.clear();
    }

    /**
     * Result of a startStreamIn request. The id is the raw device id and is prefixed here to match
     * the keys in mListenerTable.
     */
    public void onResultStartStreamIn(String id, String result, String host, int port) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onResultStartStreamIn deviceId: " + id + ", result: " + result);
        }
        String streamId = TAG + "_" + id;

        if (RESULT_SUCCESS.equals(result)) {
            if (mWaitStartStreamInControlHandler != null) {
                mWaitStartStreamInControlHandler.setData("startResult", TAG_SUCCESS);
                mWaitStartStreamInControlHandler.notifyPrepare("startResult");
                mWaitStartStreamInControlHandler = null;
            }
            // Streaming starts whether or not a caller is still waiting, so audio also begins if
            // startRemoteSound has already timed out.
            AudioRecordManager.getInstance().startStream(streamId, host, port, mAudioRecordManagerListener);
        } else if (RESULT_NOT_AVAILABLE.equals(result)) {
            if (mWaitStartStreamInControlHandler != null) {
                mWaitStartStreamInControlHandler.setData("startResult", TAG_ERROR);
                mWaitStartStreamInControlHandler.notifyPrepare("startResult");
                mWaitStartStreamInControlHandler = null;
            }
            cancelRemoteSound(streamId);
        }
    }

    public void onResultStopStreamIn(String id) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onResultStopStreamIn deviceId: " + id);
        }
        String streamId = TAG + "_" + id;

        // If the TV stops while a start is still pending, the waiting caller is woken with
        // TAG_ERROR.
        if (mWaitStartStreamInControlHandler != null) {
            mWaitStartStreamInControlHandler.setData("startResult", TAG_ERROR);
            mWaitStartStreamInControlHandler.notifyPrepare("startResult");
            mWaitStartStreamInControlHandler = null;
        }
        cancelRemoteSound(streamId);
    }

    public void onResultStreamInStatus(String state) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onResultStreamInStatus");
        }

        if (mWaitGetStatusControlHandler != null) {
            mWaitGetStatusControlHandler.setData("result", TAG_SUCCESS);
            mWaitGetStatusControlHandler.setData("state", state);
            mWaitGetStatusControlHandler.notifyPrepare("getStatus");
            mWaitGetStatusControlHandler = null;
        }
    }

    /**
     * Full start sequence: register the listener, check the status (10 s), request stream-in (5
     * s), then wait for onResultStartStreamIn (10 s). The worst case is about 25 s of blocking.
     */
    public ControlReason startRemoteSound(final ControlHandler controlHandler,
            String id, ConnectableDevice connectableDevice, String pinCode, ISoundToTvManagerListener listener) {
        if (controlHandler.isCanceled()) {
            return ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRemoteSound: " + id);
        }
        String streamId = TAG + "_" + id;

        // Hashtable rejects null values
        if (listener != null) {
            synchronized (mListenerTable) {
                mListenerTable.put(streamId, listener);
            }
        }

        String state = getStreamInStatus(controlHandler, connectableDevice, pinCode);
        if (state == null) {
            return ControlReason.DEVICE_NOT_RESPONSE;
        } else if ("STATE_RUNNING".equals(state)) {
            return ControlReason.CAPACITY_FULL;
        }

        // Registered before the request is sent, because the start result can arrive before
        // startStreamIn returns. It is kept under its own key so startStreamIn is not disturbed.
        controlHandler.setData("startResult", TAG_UNKNOWN);
        mWaitStartStreamInControlHandler = controlHandler;
        boolean result = startStreamIn(controlHandler, connectableDevice, pinCode);
        // A start result that arrives first also wakes the wait in startStreamIn, so a success
        // already stored counts even when startStreamIn has no reply yet.
        if (!result && (Integer) controlHandler.getData("startResult") != TAG_SUCCESS) {
            return ControlReason.UNKNOWN;
        }

        if ((Integer) controlHandler.getData("startResult") == TAG_UNKNOWN) {
            controlHandler.waitPrepare(10000, "startResult");
            if (controlHandler.isCanceled()) {
                return ControlReason.CANCELED;
            }
        }

        int resultValue = (Integer) controlHandler.getData("startResult");
        if (resultValue != TAG_SUCCESS) {
            return ControlReason.UNKNOWN;
        }

        if (listener != null) {
            listener.onStarted();
        }
        return ControlReason.SUCCESS;
    }

    /**
     * Always returns SUCCESS once past the cancel check. Local streaming is stopped before the TV
     * is told to stop.
     */
    public ControlReason stopRemoteSound(final ControlHandler controlHandler,
            String id, ConnectableDevice connectableDevice, String pinCode) {
        if (controlHandler.isCanceled()) {
            return ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopRemoteSound: " + id);
        }
        String streamId = TAG + "_" + id;

        try {
            AudioRecordManager.getInstance().stopStream(streamId);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // onStopped can be called here and again through AudioRecordManager's onStop, because the
        // entry is not removed here.
        ISoundToTvManagerListener listener = mListenerTable.get(streamId);
        if (listener != null) {
            listener.onStopped();
        }

        stopStreamIn(controlHandler, connectableDevice, pinCode);
        return ControlReason.SUCCESS;
    }

    /**
     * Stops every stream before clearing the table, so the onStop callbacks can still find their
     * listeners.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        allCancelRemoteSound();
        mListenerTable.clear();

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }
    }
}
