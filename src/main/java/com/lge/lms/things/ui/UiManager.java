package com.lge.lms.things.ui;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.LmsService;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.notification.NotificationManager;

import java.util.List;

/**
 * Singleton that holds the UI-side callback and forwards device removal to NotificationManager;
 * most status hooks are empty here and ignore their arguments.
 */
public class UiManager {
    public static final String TAG = UiManager.class.getSimpleName();

    private static UiManager sInstance = new UiManager();

    private Context mContext = null;

    private IUiManager mIUiManager = null;

    public static UiManager getInstance() {
        return sInstance;
    }

    private UiManager() {
    }

    public void accountStatusChanged(ThingsModel.ServiceType serviceType, ThingsModel.AccountStatus accountStatus) {
    }

    public void activeStatusChanged(ThingsModel.ServiceType serviceType) {
    }

    public void deviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice thingsDevice) {
    }

    public void deviceUpdated(ThingsModel.ServiceType serviceType, ThingsDevice thingsDevice) {
    }

    public void deviceChanged(ThingsModel.ServiceType serviceType, String deviceId, String key) {
    }

    public void deviceFeatureUpdated(ThingsModel.ServiceType serviceType, String deviceId, ThingsFeature.Feature feature) {
    }

    /**
     * Only removal reaches the notification layer, so a notification about a device can be
     * withdrawn once the device is gone.
     */
    public void deviceRemoved(ThingsModel.ServiceType serviceType, String deviceId) {
        NotificationManager.getInstance().deviceRemoved(serviceType, deviceId);
    }

    /**
     * Returns null before initialize and after terminate.
     */
    public IUiManager getListener() {
        return mIUiManager;
    }

    /**
     * The context and callback are stored before NotificationManager is initialized, so they are
     * already set when that call runs.
     */
    public void initialize(Context context, IUiManager iUiManager, LmsService.LmsServiceListener LmsServiceListener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context + ", listener: " + iUiManager);
        }
        mContext = context;
        mIUiManager = iUiManager;
        NotificationManager.getInstance().initialize(mContext, LmsServiceListener);
    }

    /**
     * NotificationManager is terminated first, while the callback and context are still set; both
     * are cleared afterwards, so getListener returns null from then on.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        NotificationManager.getInstance().terminate();
        mIUiManager = null;
        mContext = null;
    }

    /**
     * Callback set through which UI code asks the service to act or answer queries; results arrive
     * asynchronously through LmsModel.IResult where a parameter takes one.
     */
    public interface IUiManager {

        void onActive(ThingsModel.ServiceType serviceType, LmsModel.IResult result);

        void onCancelRegisterDevice(ThingsModel.ServiceType serviceType, String deviceId);

        void onControl(ThingsModel.ServiceType serviceType, String deviceId, ThingsFeature.Feature feature, LmsModel.IResult result);

        ThingsAccount onGetAccount(ThingsModel.ServiceType serviceType);

        ThingsDevice onGetDevice(String deviceId);

        List<ThingsDevice> onGetDevices(List<ThingsModel.ServiceType> serviceTypes);

        boolean onIsLocalDiscovery(ThingsModel.ServiceType serviceType);

        boolean onIsLogin(ThingsModel.ServiceType serviceType);

        void onLogin(ThingsModel.ServiceType serviceType, LmsModel.IResult result);

        void onLogout(ThingsModel.ServiceType serviceType, LmsModel.IResult result);

        void onRegisterDevice(ThingsModel.ServiceType serviceType, String guideUrl, ComponentName componentName, LmsModel.IResult result);

        void onStartLocalDiscovery(ThingsModel.ServiceType serviceType, LmsModel.IResult result);

        void onStopLocalDiscovery(ThingsModel.ServiceType serviceType, LmsModel.IResult result);
    }
}
