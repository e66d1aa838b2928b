package com.lge.lms.things.service.uplusstb.discover;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Discovers set-top boxes as Cast routes through MediaRouter. Router calls run on the main
 * handler, and device bookkeeping runs on a private worker looper. mDeviceTable is keyed by route
 * id, not by the Cast device id.
 */
public class MediaRouterHandler implements IDiscover {
    public static final String TAG = "MediaRouterHandler";

    private MediaRouter mMediaRouter = null;
    private MediaRouteSelector mMediaRouteSelector = null;
    private Context mContext = null;
    private Handler mMainHandler = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private boolean mIsScanning = false;
    private IDiscoverListener mListener = null;
    private Hashtable<String, StbDevice> mDeviceTable = new Hashtable<>();
    private long mScanTime = -1;

    private StopDiscoveryRunnable mStopDiscoveryRunnable = new StopDiscoveryRunnable();

    /**
     * The router must be obtained on the main thread, which is why this waits for setMainHandler
     * to provide mMainHandler.
     */
    private void getMediaRouter() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getMediaRouter");
        }
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mContext != null) {
                            mMediaRouter = MediaRouter.getInstance(mContext);
                            mMediaRouteSelector = new MediaRouteSelector.Builder()
                                    .addControlCategory(CastMediaControlIntent.categoryForCast("CC1AD845"))
                                    .build();
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * Runs on the worker looper, so table lookups and listener calls for adds stay ordered. A
     * route id already in the table is reported as updated, with the stored device left unchanged.
     * A route without Cast extras is ignored.
     */
    private void handleDevice(final MediaRouter.RouteInfo route) {
        try {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (route == null) {
                            return;
                        }

                        StbDevice stbDevice = mDeviceTable.get(route.getId());
                        if (stbDevice != null) {
                            CLog.w(TAG, "handleDevice already added");
                            if (mListener != null) {
                                mListener.onDeviceUpdated(stbDevice);
                            }
                            return;
                        }

                        stbDevice = new StbDevice();

                        CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
                        if (castDevice != null) {
                            stbDevice.id = castDevice.getDeviceId();
                            stbDevice.name = StbDevice.getName(castDevice.getModelName());
                            stbDevice.modelName = castDevice.getModelName();
                            // getIpAddress may be null, and any exception here is thrown on the
                            // worker thread, where the surrounding try does not cover it.
                            stbDevice.ipAddress = castDevice.getIpAddress() != null ? castDevice.getIpAddress().getHostAddress() : null;
                            stbDevice.port = castDevice.getServicePort();

                            synchronized (mDeviceTable) {
                                mDeviceTable.put(route.getId(), stbDevice);
                            }

                            if (mListener != null) {
                                mListener.onDeviceAdded(stbDevice);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * routeName is a route id. The listener receives the device id, and only when an entry was
     * actually removed.
     */
    private void removeDevice(String routeName) {
        if (routeName == null) {
            return;
        }

        StbDevice stbDevice = null;
        synchronized (mDeviceTable) {
            stbDevice = mDeviceTable.remove(routeName);
        }
        if (stbDevice != null && mListener != null) {
            mListener.onDeviceRemoved(stbDevice.id);
        }
    }

    /**
     * Copies and clears the table under the lock, then notifies outside it so that listeners are
     * never called while the lock is held.
     */
    private void removeDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevices");
        }

        ArrayList<StbDevice> stbDevices = null;
        synchronized (mDeviceTable) {
            stbDevices = new ArrayList<>(mDeviceTable.values());
            mDeviceTable.clear();
        }
        if (mListener != null) {
            for (StbDevice stbDevice: stbDevices) {
                mListener.onDeviceRemoved(stbDevice.id);
            }
        }
    }

    /**
     * Reconciles the table with the router's current STB routes. Ids no longer listed are removed
     * at once. Listed routes go through handleDevice, so new ones are added and known ones are
     * reported as updated.
     */
    private void syncRoutes() {
        try {
            if (mMediaRouter == null || mMediaRouter.getRoutes() == null) {
                CLog.w(TAG, "syncRoutes mMediaRouter or getRoutes is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "syncRoutes getRoutes: " + mMediaRouter.getRoutes().size());
            }

            List<MediaRouter.RouteInfo> routes = new ArrayList<>();
            for (MediaRouter.RouteInfo routeInfo : mMediaRouter.getRoutes()) {
                if (StbDevice.isStbDevice(routeInfo.getDescription())) {
                    routes.add(routeInfo);
                }
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "syncRoutes stb device size: " + routes.size());
            }

            List<String> addedRoutes = new ArrayList<>();
            for (MediaRouter.RouteInfo route : routes) {
                addedRoutes.add(route.getId());
            }

            // Keys are collected first and removed afterwards, because removeDevice changes the
            // table, and doing that while iterating its keySet would be unsafe.
            List<String> removedRoutes = new ArrayList<>();
            synchronized (mDeviceTable) {
                for (String key : mDeviceTable.keySet()) {
                    if (!addedRoutes.contains(key)) {
                        removedRoutes.add(key);
                    }
                }
            }

            for (String removedRoute : removedRoutes) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncRoutes remove route: " + removedRoute);
                }
                removeDevice(removedRoute);
            }

            for (MediaRouter.RouteInfo route : routes) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncRoutes stb device: " + route);
                }
                handleDevice(route);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (StbDevice.isStbDevice(route.getDescription()) == false) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRouteAdded route: " + route);
            }
            handleDevice(route);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            if (StbDevice.isStbDevice(route.getDescription()) == false) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRouteChanged route: " + route.getId());
            }
            handleDevice(route);
        }

        // Only logs the removal. Devices for vanished routes are dropped by syncRoutes when a scan
        // stops, or by removeDevices.
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            if (StbDevice.isStbDevice(route.getDescription()) == false) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRouteRemoved route: " + route.getId());
            }
        }
    };

    @Override
    public void initialize(Context context, IDiscoverListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        mContext = context;
        mListener = listener;

        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                int i = 0;
                // Waits up to 6 x 50 ms for the main-thread post from setMainHandler to create
                // mMediaRouter before the first scan. The scan starts after that even if the
                // router is still null.
                while (i < 6 && mMediaRouter == null) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                    i++;
                }
                // The first scan stops itself after 5000 ms through StopDiscoveryRunnable.
                startLocalDiscovery(5000);
                // Blocks this thread until terminate quits mWorkerLooper.
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        // Registered after the worker thread starts. Its callback only clears devices, so it does
        // not depend on the worker handler.
        NetworkManager.getInstance().registerListener(mINetworkManager);
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery mIsScanning: " + mIsScanning);
        }
        return mIsScanning;
    }

    @Override
    public void setMainHandler(Handler handler) {
        mMainHandler = handler;
        getMediaRouter();
    }

    @Override
    public void startLocalDiscovery(final long timeout) {
        // Without a connected Wi-Fi this returns silently, and mIsScanning stays unchanged.
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery timeout: " + timeout + ", mIsScanning: " + mIsScanning);
        }

        if (mIsScanning) {
            if (mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A stop posted earlier may have detached the callback, so attach it
                            // again after it.
                            mMediaRouter.addCallback(mMediaRouteSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                            mIsScanning = true;
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
            // This is the time left in the current scan, for example 2000 when 2000 ms remain. The
            // stop is only moved when the new timeout would end later than that. A shorter request
            // leaves the running schedule unchanged.
            long delta = mScanTime - System.currentTimeMillis();
            if (delta < timeout) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
                }
                mScanTime = System.currentTimeMillis() + timeout;
                // A timeout of zero or less schedules no stop, so scanning lasts until
                // stopLocalDiscovery or terminate.
                if (timeout > 0) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(mStopDiscoveryRunnable, timeout);
                    }
                }
            }
        } else {
            // The flag is set here, before the main-thread post runs, so a second call in between
            // takes the extend path instead of adding the callback twice.
            mIsScanning = true;
            mScanTime = System.currentTimeMillis() + timeout;
            if (mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "startLocalDiscovery do addCallback");
                            }
                            // Active scan, limited to routes matching the Cast selector built in
                            // getMediaRouter.
                            mMediaRouter.addCallback(mMediaRouteSelector, mRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
            if (timeout > 0) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.postDelayed(mStopDiscoveryRunnable, timeout);
                }
            }
        }
    }

    @Override
    public void stopLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery");
        }
        if (mIsScanning == false) {
            return;
        }

        try {
            if (mWorkerHandler != null) {
                mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
            }
            mScanTime = -1;

            if (mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "stopLocalDiscovery do removeCallback");
                            }
                            mMediaRouter.removeCallback(mRouterCallback);
                            // The flag clears only after the callback is really removed on the
                            // main thread, so isLocalDiscovery stays true until then.
                            mIsScanning = false;
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        NetworkManager.getInstance().unregisterListener(mINetworkManager);

        // Listeners hear the removals before the router callback is detached. Detaching is
        // deferred to the main thread, so a late route event may still call handleDevice. After
        // the looper quits, that call posts to a null or dead handler.
        removeDevices();

        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mMediaRouter != null) {
                            mMediaRouter.removeCallback(mRouterCallback);
                            mMediaRouter = null;
                        }
                        mMediaRouteSelector = null;
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
        // Cleared at once here, unlike the deferred clear in stopLocalDiscovery.
        mIsScanning = false;
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        mContext = null;
    }

    /**
     * Fires on the worker looper when a scan timeout ends, then does its work on the main thread,
     * where the router is used.
     */
    private class StopDiscoveryRunnable implements Runnable {
        @Override
        public void run() {
            if (mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // drop devices whose routes are no longer present before scanning stops
                            syncRoutes();

                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "StopDiscoveryRunnable do removeCallback");
                            }
                            mMediaRouter.removeCallback(mRouterCallback);
                            mIsScanning = false;
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }
    }

    private NetworkManager.INetworkManager mINetworkManager = new NetworkManager.INetworkManager() {
        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType type, LmsModel.ConnectionState state) {
            // Losing Wi-Fi drops every known device. A later reconnect does not start a new scan
            // here.
            if (type == LmsModel.NetworkType.WIFI && state == LmsModel.ConnectionState.DISCONNECTED) {
                removeDevices();
            }
        }

        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType type, LmsModel.OnOffStatus status) {
        }
    };
}
