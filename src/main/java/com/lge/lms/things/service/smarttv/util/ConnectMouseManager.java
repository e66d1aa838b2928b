package com.lge.lms.things.service.smarttv.util;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps one mouse connection per device id alive while it is in use, and closes it 30 seconds
 * after the last establish call. The worker thread started by initialize() runs the delayed
 * disconnects.
 */
public class ConnectMouseManager {
    public static final String TAG = ConnectMouseManager.class.getSimpleName();
    /**
     * 30 seconds, counted from the last successful or refreshed establishMouseConnection call.
     */
    private static final long TIMEOUT_DISCONNECT_MOUSE = 1000 * 30;
    /**
     * Upper bound on how long establishMouseConnection blocks its caller while it waits for the
     * connectMouse callback.
     */
    private static final long TIMEOUT_WAIT_CONNECT_MOUSE = 1000 * 5;
    private static ConnectMouseManager sInstance = new ConnectMouseManager();
    private Handler mWorkerHandler = null;
    private Looper mLooper = null;
    private Hashtable<String, DisconnectMouseRunnable> mDisconnectRunnables = new Hashtable<>();
    private HashMap<String, ConnectResult> mIsMouseConnecting = new HashMap<>();
    private Thread mConnectThread = null;
    private Lock mConnectLock = new ReentrantLock();

    public static ConnectMouseManager getInstance() {
        return sInstance;
    }

    private ConnectMouseManager() {
    }

    /**
     * Runs the scheduled disconnect at once instead of waiting for the timeout. The runnable is
     * first removed from the handler so it is not queued twice. Does nothing if no connection is
     * recorded for the id, or if initialize() has not started the worker yet.
     */
    public void disconnectMouseConnection(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "disconnectMouseConnection null parameter");
            return;
        }
        DisconnectMouseRunnable runnable = mDisconnectRunnables.get(connectableDevice.getId());
        if (runnable == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "disconnectMouseConnection not exist id: " + connectableDevice.getId());
            }
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "disconnectMouseConnection id: " + connectableDevice.getId());
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(runnable);
            mWorkerHandler.post(runnable);
        }
    }

    /**
     * Blocks the calling thread for up to 5 seconds. Returns true if a connection already exists,
     * in which case its disconnect timer is restarted, or if connectMouse reports success. Calls
     * are serialized by mConnectLock.
     */
    public boolean establishMouseConnection(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "establishMouseConnection null parameter");
            return false;
        }
        // This check runs before the lock is taken, so a second caller for the same id gets false
        // instead of blocking behind the first.
        if (mIsMouseConnecting.containsKey(connectableDevice.getId())) {
            CLog.w(TAG, "establishMouseConnection now mouseConnecting");
            return false;
        }

        mConnectLock.lock();
        try {
            DisconnectMouseRunnable runnable = mDisconnectRunnables.get(connectableDevice.getId());
            // An existing runnable means the mouse is still connected. Pushing its delayed run
            // back by 30 seconds keeps the connection open with no new connectMouse call.
            if (runnable != null) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(runnable);
                    mWorkerHandler.postDelayed(runnable, TIMEOUT_DISCONNECT_MOUSE);
                }
                return true;
            }

            MouseControl mouseControl = connectableDevice.getCapability(MouseControl.class);
            if (mouseControl == null) {
                CLog.w(TAG, "establishMouseConnection mouseControl is null");
                return false;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "establishMouseConnection id: " + connectableDevice.getId());
            }
            try {
                // The entry is created before connectMouse is called so that a callback arriving
                // synchronously finds it. The finally block below removes it on every exit path.
                mIsMouseConnecting.put(connectableDevice.getId(), new ConnectResult());

                mouseControl.connectMouse(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        ConnectResult c = mIsMouseConnecting.get(connectableDevice.getId());
                        if (c != null) {
                            c.mResult = ConnectResult.SUCCESS;
                        }
                        // Notifies only if a waiter has registered itself. A callback that arrives
                        // first has already set mResult, and that result is checked before any
                        // wait.
                        if (mConnectThread != null) {
                            synchronized (mConnectThread) {
                                try {
                                    mConnectThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        ConnectResult c = mIsMouseConnecting.get(connectableDevice.getId());
                        if (c != null) {
                            c.mResult = ConnectResult.ERROR;
                        }
                        if (mConnectThread != null) {
                            synchronized (mConnectThread) {
                                try {
                                    mConnectThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
                // Wait for the connectMouse callback unless it has already answered
                ConnectResult c = mIsMouseConnecting.get(connectableDevice.getId());
                if (c != null && c.mResult == ConnectResult.UNKNOWN) {
                    mConnectThread = Thread.currentThread();
                    synchronized (mConnectThread) {
                        try {
                            mConnectThread.wait(TIMEOUT_WAIT_CONNECT_MOUSE);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                    // Cleared so that a late callback does not notify a thread that has moved on.
                    mConnectThread = null;
                }
                // A timeout leaves mResult at UNKNOWN and is treated as a failure.
                if (mIsMouseConnecting.get(connectableDevice.getId()) != null
                        && mIsMouseConnecting.get(connectableDevice.getId()).mResult == ConnectResult.SUCCESS) {
                    mIsMouseConnecting.remove(connectableDevice.getId());

                    DisconnectMouseRunnable disconnectMouseRunnable
                            = new DisconnectMouseRunnable(connectableDevice, mIDisconnectMouse);
                    mDisconnectRunnables.put(connectableDevice.getId(), disconnectMouseRunnable);
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(disconnectMouseRunnable, TIMEOUT_DISCONNECT_MOUSE);
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "establishMouseConnection success id: " + connectableDevice.getId());
                    }

                    return true;
                }
                CLog.w(TAG, "establishMouseConnection fail id: " + connectableDevice.getId());
            } finally {
                mIsMouseConnecting.remove(connectableDevice.getId());
            }
            return false;
        } finally {
            mConnectLock.unlock();
        }
    }


    public void initialize() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        // The handler and looper are set from the new thread, so there is a short window right
        // after start() in which they are still null. Posts are skipped while they are null.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    /**
     * Quitting the looper drops any pending disconnect runnables. Their entries stay in
     * mDisconnectRunnables.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        if (mLooper != null) {
            mLooper.quit();
        }
        mLooper = null;
        mWorkerHandler = null;
    }

    class DisconnectMouseRunnable implements Runnable {
        private IDisconnectMouse mListener;
        private final ConnectableDevice mConnectableDevice;

        DisconnectMouseRunnable(ConnectableDevice connectableDevice, IDisconnectMouse listener) {
            this.mConnectableDevice = connectableDevice;
            this.mListener = listener;
        }

        /**
         * The listener is called in finally, so the entry is removed even if mouseControl is
         * missing or disconnectMouse throws.
         */
        @Override
        public void run() {
            try {
                if (mConnectableDevice == null) {
                    CLog.w(TAG, "DisconnectMouseRunnable connectableDevice is null");
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "DisconnectMouseRunnable id: " + mConnectableDevice.getId());
                }
                MouseControl mouseControl = mConnectableDevice.getCapability(MouseControl.class);
                if (mouseControl == null) {
                    CLog.w(TAG, "DisconnectMouseRunnable mouseControl is null");
                    return;
                }
                mouseControl.disconnectMouse();
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                if (mListener != null) {
                    mListener.onDisconnected(mConnectableDevice);
                }
            }
        }
    }

    private IDisconnectMouse mIDisconnectMouse = new IDisconnectMouse() {
        @Override
        public void onDisconnected(ConnectableDevice connectableDevice) {
            if (connectableDevice == null) {
                CLog.w(TAG, "IDisconnectMouse connectableDevice is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "IDisconnectMouse onDisconnected id: " + connectableDevice.getId());
            }
            mDisconnectRunnables.remove(connectableDevice.getId());
        }
    };

    /**
     * Outcome of one connectMouse attempt. It stays UNKNOWN until a callback sets it.
     */
    private class ConnectResult {
        public static final int UNKNOWN = 0;
        public static final int SUCCESS = 1;
        public static final int ERROR = 2;
        int mResult = UNKNOWN;
    }

    public interface IDisconnectMouse {
        void onDisconnected(final ConnectableDevice connectableDevice);
    }

}
