package com.lge.lms;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.advertiser.AdvertiseManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.connectivity.server.HttpServerManager;
import com.lge.lms.database.LmsProvider;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.external.util.QuietModeManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.util.AudioFocusManager;
import com.lge.lms.util.AudioPlayerManager;
import com.lge.lms.util.BroadcastMessanger;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.DownloadHelper;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.LanguageManager;
import com.lge.lms.util.LmsSettings;
import com.lge.lms.util.MatchDataManager;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.PushMessageManager;
import com.lge.lms.util.ScreenLockManager;
import com.lge.lms.util.ServiceInfoManager;
import com.lge.lms.util.SttManager;
import com.lge.lms.util.VoiceRecordManager;
import com.lge.lms.util.WatchDog;

/**
 * The service that hosts the lms layer: it starts the lms managers when it is created and stops
 * them when it is destroyed. The things layer runs in it too, through sThingsHost, and its binder is
 * what clients get from onBind.
 */
public class LmsService extends Service {
    public static final String TAG = LmsService.class.getSimpleName();

    /**
     * Hands this running service to the parts that need a Service, e.g. for startForeground.
     */
    public interface LmsServiceListener {
        Service onGetLmsService();
    }

    /**
     * The things layer (com.lge.lms.things): started after the lms managers, stopped before them.
     */
    public interface IThingsHost {
        void onCreate(Context context, Application application, Handler mainHandler, LmsServiceListener listener);

        IBinder onBind(Intent intent);

        void onDestroy();
    }

    /** The things layer of the app (com.lge.lms.things.ThingsHost). */
    public static IThingsHost sThingsHost = new com.lge.lms.things.ThingsHost();

    /**
     * Gives the things layer this Service itself, e.g. for startForeground, rather than the
     * application context.
     */
    private final LmsServiceListener mLmsServiceListener = new LmsServiceListener() {
        @Override
        public Service onGetLmsService() {
            return LmsService.this;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate");

        Context context = getApplicationContext();
        // Passed to SttManager and the things layer, so their callbacks can be posted to the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Set before any manager starts, so the provider URIs are ready for them.
        LmsProvider.initUri(context);

        // helpers the managers below use
        WatchDog.getInstance().initialize(context);
        ConfigManager.getInstance().initialize(context);
        LmsSettings.getInstance().initialize(context);
        InfoManager.getInstance().initialize(context);
        MatchDataManager.getInstance().initialize(context);
        IdsMatcher.getInstance().initialize(context);
        NotificationSettings.getInstance().initialize(context);
        PackageChecker.getInstance().initialize(context);
        LanguageManager.getInstance().initialize(context);
        ServiceInfoManager.getInstance().initialize(context);
        BroadcastMessanger.getInstance().initialize(context);
        DownloadHelper.getInstance().initialize(context);
        PushMessageManager.getInstance().initialize(context);
        DeviceNameManager.getInstance().initialize(context);
        ScreenLockManager.getInstance().initialize(context);
        AudioFocusManager.getInstance().initialize(context);
        AudioPlayerManager.getInstance().initialize(context);
        VoiceRecordManager.getInstance().initialize(context);
        SttManager.getInstance().initialize(context, mainHandler);
        QuietModeManager.getInstance().initialize(context);

        // connectivity and awareness
        NetworkManager.getInstance().initialize(context);
        ScannerManager.getInstance().initialize(context);
        DataManager.getInstance().initialize(context);
        AdvertiseManager.getInstance().initialize(context);
        HttpServerManager.getInstance().initialize(context);
        AwarenessManager.getInstance().initialize(context);
        LBSManager.getInstance().initialize(context);

        // The things layer starts last, once every lms manager it relies on is up.
        if (sThingsHost != null) {
            sThingsHost.onCreate(context, getApplication(), mainHandler, mLmsServiceListener);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: the system recreates the service after killing it, with a null intent, which is
        // why intent goes unread here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (sThingsHost != null) ? sThingsHost.onBind(intent) : null;
    }

    @Override
    public void onDestroy() {
        if (CLog.sIsEnabled) CLog.d(TAG, "onDestroy");

        // The things layer stops first, while the managers it uses are still running.
        if (sThingsHost != null) {
            sThingsHost.onDestroy();
        }

        // Terminated in exactly the reverse of the start order, so no manager outlives one it
        // depends on. Keep both lists mirrored when adding one.
        LBSManager.getInstance().terminate();
        AwarenessManager.getInstance().terminate();
        HttpServerManager.getInstance().terminate();
        AdvertiseManager.getInstance().terminate();
        DataManager.getInstance().terminate();
        ScannerManager.getInstance().terminate();
        NetworkManager.getInstance().terminate();

        QuietModeManager.getInstance().terminate();
        SttManager.getInstance().terminate();
        VoiceRecordManager.getInstance().terminate();
        AudioPlayerManager.getInstance().terminate();
        AudioFocusManager.getInstance().terminate();
        ScreenLockManager.getInstance().terminate();
        DeviceNameManager.getInstance().terminate();
        PushMessageManager.getInstance().terminate();
        DownloadHelper.getInstance().terminate();
        BroadcastMessanger.getInstance().terminate();
        ServiceInfoManager.getInstance().terminate();
        LanguageManager.getInstance().terminate();
        PackageChecker.getInstance().terminate();
        NotificationSettings.getInstance().terminate();
        IdsMatcher.getInstance().terminate();
        MatchDataManager.getInstance().terminate();
        InfoManager.getInstance().terminate();
        LmsSettings.getInstance().terminate();
        ConfigManager.getInstance().terminate();
        WatchDog.getInstance().terminate();

        // The superclass is called last, after every manager is down.
        super.onDestroy();
    }
}
