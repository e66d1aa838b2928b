package com.lge.lms.external.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

/**
 * Class to interact with expanded or collapsed state of status bar.
 */
public class PanelManager {

    public static final String TAG = PanelManager.class.getSimpleName();

    private static PanelManager sInstance = new PanelManager();

    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Context mContext = null;
    private IPanelManager mIPanelManager = null;
    private boolean mIsStatusBarExpanded = false;

    private PanelManager() {
    }

    public static PanelManager getInstance() {
        return sInstance;
    }

    /**
     * Callback to be notified of status bar state changes.
     */
    public interface IPanelManager {
        /**
         * Called when status bar is expanded.
         */
        void onStatusBarExpanded();

        /**
         * Called when status bar is collapsed.
         */
        void onStatusBarCollapsed();
    }

    /**
     * Posts state changes to the worker thread, so listener callbacks never run on the thread that
     * delivers the broadcast.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            try {
                if ("com.lge.statusbar.expanded".equals(action)) {
                    // Repeated expanded broadcasts are dropped, so the listener sees only
                    // transitions. The flag is checked and set here, before the task is posted,
                    // so that a following broadcast sees the new state.
                    if (!mIsStatusBarExpanded) {
                        // Broadcasts arriving before the worker thread has created its handler are
                        // dropped.
                        if (mWorkerHandler != null) {
                            mIsStatusBarExpanded = true;
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsStatusBarExpanded = true;
                                    if (mIPanelManager != null) {
                                        mIPanelManager.onStatusBarExpanded();
                                    }
                                }
                            });
                        }
                    }
                } else if ("com.lge.statusbar.collapsed".equals(action)) {
                    if (mIsStatusBarExpanded) {
                        if (mWorkerHandler != null) {
                            mIsStatusBarExpanded = false;
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIsStatusBarExpanded = false;
                                    if (mIPanelManager != null) {
                                        mIPanelManager.onStatusBarCollapsed();
                                    }
                                }
                            });
                        }
                    }
                }
            } catch (Error e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };

    private void registerReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerReceiver");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.statusbar.expanded");
            filter.addAction("com.lge.statusbar.collapsed");
            mContext.registerReceiver(mReceiver, filter);
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterReceiver");
        try {
            // Throws if the receiver was not registered; that case is only logged.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Must be called before calling any other method defined in this class.
     *
     * @param context the context to set
     */
    public void initialize(Context context, IPanelManager panelManager) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize");

        mContext = context;
        mIPanelManager = panelManager;

        // The handler is created on the new thread after initialize returns, so mWorkerHandler
        // stays null for a short time and early events are lost.
        Thread mWorkerThread = new Thread() {
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                Looper.loop();
            }
        };
        mWorkerThread.setName(TAG + "Thread");
        mWorkerThread.start();

        // Registered after the thread starts, so a broadcast can arrive while the handler is still
        // null.
        registerReceiver();
    }

    public boolean isStatusBarExpanded() {
        return mIsStatusBarExpanded;
    }

    /**
     * Must be called when this class is not needed anymore to release the resources.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        // Unregister first so that no new task is posted while the looper shuts down.
        unregisterReceiver();

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // quit() discards pending tasks, so a state change already queued is never
                // delivered.
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            // mIsStatusBarExpanded and the listener are kept, so a later initialize starts from
            // the last known state.
            mWorkerHandler = null;
        }

        mContext = null;

    }
}
