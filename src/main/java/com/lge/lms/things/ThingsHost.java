package com.lge.lms.things;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.lge.common.CLog;
import com.lge.lms.LmsService;
import com.lge.lms.things.model.ThingsModel.ServiceType;

import java.util.ArrayList;
import java.util.List;

/**
 * The things layer inside LmsService: it starts ThingsManager with the services the app uses, and
 * gives each bind a ThingsService for the service types of the bind's Things.EXTRA_SERVICE_TYPES
 * (all of them without the extra).
 */
public class ThingsHost implements LmsService.IThingsHost {
    /**
     * Also names the worker thread, so it shows up under this name in thread dumps.
     */
    private static final String TAG = "ThingsHost";

    /** The services the app works with; each starts with the things layer and its clients can reach it. */
    static final ServiceType[] SERVICE_TYPES = {ServiceType.SOLNOLIA, ServiceType.SMART_TV, ServiceType.SEAMLESS,
            ServiceType.U_PLUS_STB, ServiceType.HUE, ServiceType.ANDROID_TV};

    private HandlerThread mWorkerThread = null;
    private Handler mWorkerHandler = null;
    private Handler mMainHandler = null;
    private final List<ThingsService> mThingsServices = new ArrayList<>();

    /**
     * Each ThingsService reads the handlers through this callback rather than holding copies.
     * After onDestroy it gets a null worker handler.
     */
    private final ThingsService.IThingsService mIThingsService = new ThingsService.IThingsService() {
        @Override
        public Handler onGetWorkerHandler() {
            return mWorkerHandler;
        }

        @Override
        public Handler onGetMainHandler() {
            return mMainHandler;
        }
    };

    @Override
    public void onCreate(Context context, Application application, Handler mainHandler,
            LmsService.LmsServiceListener listener) {
        // The worker thread must be running before initialize, so the worker handler is ready for
        // any service bound afterwards.
        mMainHandler = mainHandler;
        mWorkerThread = new HandlerThread(TAG);
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        List<ServiceType> serviceTypes = new ArrayList<>();
        for (ServiceType serviceType : SERVICE_TYPES) serviceTypes.add(serviceType);
        ThingsManager.getInstance().initialize(context, application, serviceTypes, mainHandler, listener);
    }

    @Override
    public synchronized IBinder onBind(Intent intent) {
        // A null intent or a missing extra both mean every type in SERVICE_TYPES. Ints in the
        // extra are mapped one by one, in order, duplicates kept.
        int[] types = intent != null ? intent.getIntArrayExtra(Things.EXTRA_SERVICE_TYPES) : null;
        List<ServiceType> serviceTypes = new ArrayList<>();
        if (types == null) {
            for (ServiceType serviceType : SERVICE_TYPES) serviceTypes.add(serviceType);
        } else {
            for (int type : types) serviceTypes.add(ServiceType.getInstance(type));
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "onBind serviceTypes: " + serviceTypes);
        ThingsService thingsService = new ThingsService(mIThingsService, serviceTypes);
        // Kept so onDestroy can clear every service handed out. Only onDestroy takes entries out.
        mThingsServices.add(thingsService);
        return thingsService;
    }

    @Override
    public synchronized void onDestroy() {
        // Order: services clear first, then the manager terminates, and only then does the worker
        // thread stop.
        for (ThingsService thingsService : mThingsServices) thingsService.clear();
        mThingsServices.clear();
        ThingsManager.getInstance().terminate();
        // quitSafely runs the messages that are already due, then ends the looper. Later posts to
        // the old handler are dropped.
        if (mWorkerThread != null) mWorkerThread.quitSafely();
        mWorkerThread = null;
        mWorkerHandler = null;
    }
}
