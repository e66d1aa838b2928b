package com.lge.lms.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton that relays package broadcasts to per-package listeners on its own looper thread.
 * Registrations survive terminate and are kept by exact package name.
 */
public class PackageChecker {
    public static final String TAG = "PackageChecker";
    private static PackageChecker sInstance = new PackageChecker();

    public interface ICheckPackageChanged {
        public void onChangedPackage(String packageName);
        public void onDataClearedPackage(String packageName);
    }

    private Context mContext = null;
    private Hashtable<String, List<ICheckPackageChanged>> mCheckedPackages = new Hashtable<String, List<ICheckPackageChanged>>();
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    public static PackageChecker getInstance() {
        return sInstance;
    }

    private PackageChecker() {

    }

    /**
     * Broadcasts that arrive before the worker handler exists are dropped by the null check in
     * onReceive.
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        Thread packageChecker = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                Looper.loop();
            }
        };

        packageChecker.setName(TAG + "Thread");
        packageChecker.start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        // Package broadcasts carry a package: URI. Without this scheme the filter matches none of
        // them.
        intentFilter.addDataScheme("package");

        try {
            if (mContext != null) {
                mContext.registerReceiver(mCheckPackageChangedReceiver, intentFilter);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    public void registerListener(String packageName, ICheckPackageChanged listener) {
        if (packageName == null || listener == null) {
            CLog.e(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener packageName: " + packageName + ", listener: " + listener);
        }

        synchronized(mCheckedPackages) {
            List<ICheckPackageChanged> listeners = mCheckedPackages.get(packageName);

            // Created lazily. The same listener is never added twice for one package.
            if (listeners == null) {
                listeners = new ArrayList<ICheckPackageChanged>();
            }

            if (listeners.contains(listener) == false) {
                listeners.add(listener);
            }

            mCheckedPackages.put(packageName, listeners);
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and the exception is only logged.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.i(TAG, "terminate");
        }

        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mCheckPackageChangedReceiver);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        mContext = null;
    }

    public void unregisterListener(String packageName, ICheckPackageChanged listener) {
        if (packageName == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener packageName: " + packageName + ", listener: " + listener);
        }

        synchronized(mCheckedPackages) {
            List<ICheckPackageChanged> listeners = mCheckedPackages.get(packageName);

            // A package's entry is removed once its last listener goes, which lets onReceive take
            // the empty-table shortcut.
            if (listeners != null) {
                listeners.remove(listener);

                if (listeners.isEmpty() == true) {
                    mCheckedPackages.remove(packageName);
                }
            }
        }
    }

    private BroadcastReceiver mCheckPackageChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            // Cheap early exit before parsing. This check is made without taking the lock.
            if (mCheckedPackages.isEmpty() == true) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "not registered");
                }
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                Uri data = intent.getData();

                if (data != null) {
                    try {
                        // For a package: URI the scheme-specific part is the package name.
                        final String packageName = data.getSchemeSpecificPart();

                        if (packageName == null || mWorkerHandler == null) {
                            return;
                        }

                        // Dispatch runs on the worker thread while holding the table lock. A
                        // listener that registers or unregisters from its callback runs on that
                        // same thread, so the lock is reentrant, and dispatch iterates over a copy
                        // of the list.
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized(mCheckedPackages) {
                                    List<ICheckPackageChanged> listeners =
                                            mCheckedPackages.get(packageName);

                                    if (listeners != null) {
                                        for (ICheckPackageChanged listener : new ArrayList<ICheckPackageChanged>(listeners)) {
                                            listener.onChangedPackage(packageName);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
                return;
            }

            if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
                Uri data = intent.getData();

                if (data != null) {
                    try {
                        final String packageName = data.getSchemeSpecificPart();

                        if (packageName == null || mWorkerHandler == null) {
                            return;
                        }

                        // Data-cleared events go only to onDataClearedPackage, never
                        // onChangedPackage.
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized(mCheckedPackages) {
                                    List<ICheckPackageChanged> listeners =
                                            mCheckedPackages.get(packageName);

                                    if (listeners != null) {
                                        for (ICheckPackageChanged listener : new ArrayList<ICheckPackageChanged>(listeners)) {
                                            listener.onDataClearedPackage(packageName);
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
        }
    };
};
