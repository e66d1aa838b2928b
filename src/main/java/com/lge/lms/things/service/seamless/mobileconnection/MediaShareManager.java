package com.lge.lms.things.service.seamless.mobileconnection;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.lge.common.CLog;
import com.lge.dlna.server.DlnaServer;
import com.lge.dlna.server.DlnaServerListener;
import com.lge.dlna.server.IAccessInfo;
import com.lge.dlna.server.util.DlnaServerData;
import com.lge.lms.R;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.database.SettingsDb;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.seamless.SeamlessDevice;
import com.lge.lms.things.ui.dialog.DialogManager;
import com.lge.lms.things.ui.notification.ForegroundServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaShareManager {
    public static final String TAG = MediaShareManager.class.getSimpleName();

    public static final String DATA_IS_ALLOW_MEDIA_SHARE = "is_allow_media_share";
    public static final String DATA_IS_DONT_SHOW_MEDIA_SHARE_POPUP = "is_dont_show_media_share_popup";

    private static final String APP_ID_MEDIA_DISCOVERY = "com.webos.app.mediadiscovery";
    private static final String APP_ID_MUSIC = "com.webos.app.music";
    private static final String APP_ID_PHOTO_VIDEO = "com.webos.app.photovideo";
    private static final String APP_ID_HOME_CONNECT = "com.webos.app.homeconnect";

    private static final List<String> mInterestedTvApp = new ArrayList<>(Arrays.asList(
        APP_ID_MUSIC, 
        APP_ID_PHOTO_VIDEO,
        APP_ID_HOME_CONNECT,
        APP_ID_MEDIA_DISCOVERY));

    public static final String REQUEST_TYPE_MUSIC = "requestMusic";
    public static final String REQUEST_TYPE_PHOTO_VIDEO = "requestPhotoVideo";
    public static final String REQUEST_TYPE_MEDIA_DATA = "requestMediaData";

    private static final String KEY_DLNA_UUID = "dlnaserver.uuid";

    private static final String ACTION_STOP_MEDIASHARE = "com.lge.lms.things.notification.ACTION_STOP_MEDIASHARE";

    // Dms 사용유무 체크 주기(1분)
    private static final int CHECK_DMS_USAGE_INTERVAL = 1 * 60 * 1000;

    // Content 전송 완료 후 Dms 종료까지 대기시간(5분)
    private static final int CHECK_TRANSFER_CONTENT_INTERVAL = 5 * 60 * 1000;

    public interface IMediaShareManager {
        void onChangedAllow(String deviceId, boolean isAllow);
        void onChangedPopup(String deviceId, boolean isDontShow);
    }

    private Context mContext;
    private IThingsListener mListener;
    private Hashtable<Integer, IMediaShareManager> mListenerTable;
    private Handler mWorkerHandler;
    private Looper mWorkerLooper;
    private Handler mDmsHandler;
    private Looper mDmsLooper;
    private HashMap<String, ConnectedDevice> mConnectedDevices;
    private DmsMonitoringRunnable mDmsMonitoringRunnable;

    private final HashMap<String, ServiceSubscription> mSubscribeDevices = new HashMap<>();

    private static class ConnectedDevice {
        String      mSmartTvDeviceId;
        boolean     mWillBeRemoved;
        String      mConnectedIpAddress;
        boolean     mIsAllow;
        String      mTvAlertId;
        String      mRunningApp;

        ConnectedDevice() {
            mSmartTvDeviceId = null;
            mWillBeRemoved = false;
            mConnectedIpAddress = null;
            mIsAllow = false;
            mTvAlertId = null;
            mRunningApp = null;
        }
    }

    private static MediaShareManager sInstance = new MediaShareManager();
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The stop action from the notification ends monitoring. That in turn denies all
            // devices and stops the server.
            if (ACTION_STOP_MEDIASHARE.equals(action)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onReceive action: " + action);
                }
                stopDmsMonitoring();
            }
        }
    };

    public static MediaShareManager getInstance() {
        return sInstance;
    }

    private MediaShareManager() {
        mContext = null;
        mListener = null;
        mListenerTable = new Hashtable<>();
        mWorkerHandler = null;
        mWorkerLooper = null;
        mDmsHandler = null;
        mDmsLooper = null;
        mConnectedDevices = new HashMap<>();
        mDmsMonitoringRunnable = null;
    }

    public void initialize(Context context, IThingsListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        mListener = listener;

        // Two looper threads are used. Worker work is queued on one, and the blocking monitor loop
        // runs on the other so it never stalls the worker queue. The handler fields are null until
        // each thread reaches its prepare call, so posts made right after initialize() can be
        // skipped.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        Thread dmsThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mDmsHandler = new Handler();
                mDmsLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        dmsThread.setName(TAG + "DmsThread");
        dmsThread.start();
    }

    public void registerListener(IMediaShareManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        // Listeners are keyed by hashCode, so two distinct listeners with equal hash codes replace
        // each other.
        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void unregisterListener(IMediaShareManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized (mListenerTable) {
            Object object = mListenerTable.remove(listener.hashCode());
            if (object == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    void syncConnectedList(List<SeamlessDevice> deviceList) {
        if (mContext == null) {
            CLog.e(TAG, "syncConnectedList not initialized");
            return;
        }

        boolean isChanged = updateDevices(deviceList);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncConnectedList deviceList connectedSize: " + mConnectedDevices.size()
                    + ", isChanged: " + isChanged
                    + ", connectedDevices: " + mConnectedDevices.keySet());
        }
        // Only membership changes trigger handleDms(). Allow flags are changed through
        // launchTvDlna, which posts its own handleDms().
        if (isChanged) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleDms();
                    }
                });
            }
        }
    }

    public void startMediaShare(final String type, final ThingsDevice thingsDevice, final ConnectableDevice device, final boolean isTvRequest) {
        if (mContext == null) {
            CLog.e(TAG, "startMediaShare not initialized");
            return;
        }

        if (type == null || thingsDevice == null || device == null) {
            CLog.e(TAG, "startMediaShare invalid parameter");
            return;
        }

        String smartTvDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId());
        ThingsDevice smartTvDevice = DeviceManager.getInstance().getDevice(smartTvDeviceId);
        if (smartTvDevice == null) {
            CLog.e(TAG, "startMediaShare smartTvDevice is null");
            return;
        }

        boolean isAllowMediaShare = false;

        if (smartTvDevice.getInt(DATA_IS_ALLOW_MEDIA_SHARE, 0) == ThingsFeature.PowerValue.ON.getValue()){
            isAllowMediaShare = true;
        }

        boolean isDontShowMediaSharePopup = smartTvDevice.getBoolean(DATA_IS_DONT_SHOW_MEDIA_SHARE_POPUP, false);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startMediaShare thingsDevice : " + thingsDevice
                    + ", isAllowMediaShare: " + isAllowMediaShare
                    + ", checkStorageReadPermission: " + checkStorageReadPermission()
                    + ", isDontShowMediaSharePopup: " + isDontShowMediaSharePopup
                    + ", isTVRequest: " + isTvRequest);
        }

        // media sharing on/off, don't ask 상태
        if(!isAllowMediaShare && isTvRequest){
            if (!isDontShowMediaSharePopup){
                requestCreateAlert(device);

                String headerText = mContext.getString(R.string.sp_tv_content_share_allow_title_NORMAL);
                String contentText = mContext.getString(R.string.sp_tv_content_share_allow_message_NORMAL, device.getFriendlyName());
                String moveLaunchNotifyText = mContext.getString(R.string.sp_tv_content_share_allow_notification_NORMAL, device.getFriendlyName());
                String rightButtonText = mContext.getString(R.string.sp_com_register_yes_NORMAL);
                String leftButtonText = mContext.getString(R.string.sp_com_register_no_NORMAL);
                String dontAskText = mContext.getString(R.string.sp_tv_content_share_allow_do_not_ask_NORMAL);

                final String permission;
                if (!checkStorageReadPermission()) {
                    permission =  Manifest.permission.READ_EXTERNAL_STORAGE;
                } else {
                    permission = null;
                }

                DialogManager.getInstance().startBasePopup(
                        device.getId(),
                        2,
                        headerText,
                        contentText,
                        moveLaunchNotifyText,
                        rightButtonText,
                        leftButtonText,
                        dontAskText,
                        permission,
                        true,
                        new DialogManager.IAlertDialogResult() {
                            @Override
                            public void onResultOk(boolean isDontAskChecked) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "startMediaShare allow dialog onResultOk checkbox: " + isDontAskChecked);
                                }
                                // The permission is checked again here because the dialog may have
                                // requested it, so the user's answer decides whether the server
                                // starts.
                                launchTvDlna(checkStorageReadPermission(), type, device);
                                synchronized (mListenerTable) {
                                    for (IMediaShareManager listener : mListenerTable.values()) {
                                        // Listeners are told about the change only when "don't
                                        // ask" was ticked. Otherwise the allow applies to this one
                                        // request.
                                        if (isDontAskChecked) {
                                            listener.onChangedAllow(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId()), true);
                                            listener.onChangedPopup(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId()), true);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onResultCancel(boolean isDontAskChecked) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "startMediaShare allow dialog onResultCancel");
                                }
                                // Cancel still goes through launchTvDlna with false, so the device
                                // is denied and its app subscription is dropped.
                                launchTvDlna(false, type, device);
                                synchronized (mListenerTable) {
                                    for (IMediaShareManager listener : mListenerTable.values()) {
                                        if (isDontAskChecked) {
                                            listener.onChangedPopup(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId()), true);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onDismiss() {
                                requestCloseAlert(device);
                            }
                        });
            }else {
                CLog.w(TAG, "startMediaShare can't launch dlna");
                requestCreateAlert(device);
            }
        }else { 
            // 미디어 쉐어링 on/off 혹은, 모바일에서 요청(don't ask 상태에서)
            if(!checkStorageReadPermission()){
                requestCreateAlert(device);

                String moveLaunchNotifyText = mContext.getString(R.string.sp_tv_content_share_allow_notification_NORMAL, device.getFriendlyName());
                DialogManager.getInstance().startBasePopup(
                        device.getId(),
                        3,
                        null,
                        null,
                        moveLaunchNotifyText,
                        null,
                        null,
                        null,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        isTvRequest,
                        new DialogManager.IAlertDialogResult() {
                            @Override
                            public void onResultOk(boolean isDontAskChecked) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "startMediaShare permission dialog onResultOk");
                                }
                                launchTvDlna(checkStorageReadPermission(), type, device);
                            }

                            @Override
                            public void onResultCancel(boolean isDontAskChecked) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "startMediaShare permission dialog onResultCancel");
                                }
                                launchTvDlna(false, type, device);
                            }

                            @Override
                            public void onDismiss() {
                                requestCloseAlert(device);
                            }
                        });
            } else {
                // Permission is already granted, so launch directly with no dialog.
                launchTvDlna(true, type, device);
            }
        }
    }

    public void stopMediaShare(final ThingsDevice thingsDevice, final ConnectableDevice device) {
        if (mContext == null) {
            CLog.e(TAG, "stopMediaShare not initialized");
            return;
        }

        if (thingsDevice == null || device == null) {
            CLog.e(TAG, "stopMediaShare invalid parameter");
            return;
        }

        // The device must already be in the connected list from syncConnectedList. Otherwise there
        // is nothing to stop.
        ConnectedDevice connectedDevice = mConnectedDevices.get(device.getIpAddress());
        if (connectedDevice == null) {
            CLog.e(TAG, "stopMediaShare not exist device: " + device.getIpAddress());
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopMediaShare deviceId: " + device.getId()
                    + ", ipAddress: " + device.getIpAddress());
        }

        // Denying the device lets handleDms() stop the server once no allowed device remains.
        launchTvDlna(false, null, device);
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // The list is cleared before the posted handleDms() runs, so it finds no allowed devices
        // and stops the server. The worker looper quits itself afterwards, inside the same
        // runnable.
        mConnectedDevices.clear();

        if (mWorkerHandler != null) {
            final Looper looper = mWorkerLooper;
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    unsubscribeAllRunningApp();
                    handleDms();
                    if (looper != null) {
                        looper.quit();
                    }
                }
            });
            mWorkerLooper = null;
            mWorkerHandler = null;
        }

        // The Dms looper is quit at once. A monitor that is still sleeping is told to exit by the
        // posted handleDms(); the worker handler is gone by then, so it posts no cleanup of its own.
        if (mDmsLooper != null) {
            mDmsLooper.quit();
        }

        mDmsLooper = null;
        mDmsHandler = null;
        mContext = null;
    }

    private void startForegroundService() {
        if (mContext == null) {
            CLog.e(TAG, "startForegroundService context is null");
            return;
        }

        // Package-limited intent that triggers the stop action. The receiver is registered before
        // the notification is shown, so the action can be received once the notification appears.
        Intent intent = new Intent(ACTION_STOP_MEDIASHARE);
        intent.setPackage(mContext.getPackageName());

        registerReceiver();

        String contentText = mContext.getString(R.string.sp_tv_content_share_on_going_notification_NORMAL);
        ForegroundServiceManager.getInstance().startForgroundService(TAG, intent, contentText);
    }

    private void stopForegroundService() {
        ForegroundServiceManager.getInstance().stopForgroundService(TAG);
        unregisterReceiver();
    }

    private void startDmsMonitoring() {
        // Only one monitor runs at a time. It is cleared again in stopDmsMonitoring.
        if (mDmsMonitoringRunnable == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "startDmsMonitoring");
            }
            if (mDmsHandler != null) {
                try {
                    mDmsMonitoringRunnable = new DmsMonitoringRunnable();
                    if (!mDmsHandler.post(mDmsMonitoringRunnable)) {
                        CLog.w(TAG, "startDmsMonitoring mDmsMonitoringRunnable failed");
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "startDmsMonitoring already started");
            }
        }
    }

    /**
     * When a monitor is running, exiting it triggers its own cleanup in its finally block. When
     * none is running, for example when the notification stop arrives after a timeout, the same
     * cleanup is posted here directly, but only if some device is still allowed.
     */
    private void stopDmsMonitoring() {
        if (mDmsMonitoringRunnable != null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "stopDmsMonitoring");
            }
            if (mDmsHandler != null) {
                try {
                    mDmsHandler.removeCallbacks(mDmsMonitoringRunnable);
                    mDmsMonitoringRunnable.exit();
                    mDmsMonitoringRunnable = null;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            } else {
                // After terminate the handler is gone, but the monitor may still be running.
                mDmsMonitoringRunnable.exit();
                mDmsMonitoringRunnable = null;
            }
        } else {

            List<String> allowedDevices = getConnectedDevices(true);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "stopDmsMonitoring already stopped allowedDevices: " + allowedDevices);
            }

            if (!allowedDevices.isEmpty() && mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        unsubscribeAllRunningApp();
                        clearTvDlnaInfo();
                        handleDms();
                    }
                });
            }
        }
    }

    private void startDms() {
        if (mContext == null) {
            CLog.e(TAG, "startDms mContext is null");
            return;
        }

        try {
            // States 1 and 2 count as already starting or started, so the server is not
            // initialized twice.
            if (DlnaServer.getInstance().getState() == 1
                    || DlnaServer.getInstance().getState() == 2) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "startDms already stated state: " + DlnaServer.getInstance().getState());
                }
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher_smartthinq);
            DlnaServer.getInstance().initialize(mContext, bitmap, -1);

            String ipAddress = NetworkManager.getInstance().getIpAddress(LmsModel.NetworkType.WIFI);
            String deviceName = DeviceNameManager.getInstance().getDeviceName();
            String uuid = getDmsUuid();

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "startDms ipAddress: " + ipAddress
                        + ", deviceName: " + deviceName
                        + ", uuid: " + uuid);
            }

            DlnaServer.getInstance().setDlnaServerListener(new DlnaServerListener() {
                @Override
                public void onStartCompleted(DlnaServerData.DlnaError err) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "DlnaServerListener onStartCompleted err: " + err);
                    }
                    if (err == DlnaServerData.DlnaError.ERR_SUCCESS) {
                        // Allowed TVs are announced and the foreground notification shown only
                        // after a successful start. A failed start leaves neither behind.
                        sendAlive(getConnectedDevices(true));
                        startForegroundService();
                    }
                }

                @Override
                public void onStopCompleted(DlnaServerData.DlnaError err) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "DlnaServerListener onStopCompleted err: " + err);
                    }
                    // The notification and the stop receiver are torn down on any stop result,
                    // including an error.
                    stopForegroundService();
                }

                @Override
                public void onRefreshCompleted(DlnaServerData.DlnaError err) {

                }

                @Override
                public void onAccessRequested(IAccessInfo accessInfo) {
                    // Access is granted per request by remote IP. Only a connected device flagged
                    // as allowed gets 0. Unknown IPs are denied.
                    if (accessInfo != null) {
                        ConnectedDevice connectedDevice = mConnectedDevices.get(accessInfo.getRemoteIpAddress());
                        // 0: allow, 1: deny
                        if (connectedDevice != null && connectedDevice.mIsAllow) {
                            DlnaServer.getInstance().setDevicePermission(accessInfo, 0);
                        } else {
                            DlnaServer.getInstance().setDevicePermission(accessInfo, 1);
                        }
                    }
                }

                @Override
                public void onThumbnailReceived(boolean isThumbNailReceived, int orientation, Bitmap bitmap) {

                }
            });

            DlnaServer.getInstance().startShare(ipAddress, deviceName, uuid);

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void stopDms() {
        try {
            // States 0, 3 and 4 count as already stopped or stopping, so stopShare and terminate
            // are skipped.
            if (DlnaServer.getInstance().getState() == 0
                    || DlnaServer.getInstance().getState() == 3
                    || DlnaServer.getInstance().getState() == 4) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "stopDms already stopped state: " + DlnaServer.getInstance().getState());
                }
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "stopDms");
            }

            DlnaServer.getInstance().stopShare();
            DlnaServer.getInstance().terminate();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private ArrayList<String> getConnectedDevices(boolean isAllow) {
        ArrayList<String> connectedDevices = new ArrayList<>();
        synchronized (mConnectedDevices) {
            for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                if (connectedDevice.mIsAllow == isAllow) {
                    connectedDevices.add(connectedDevice.mConnectedIpAddress);
                }
            }
        }
        return connectedDevices;
    }

    private void sendAlive(ArrayList<String> tvIpAddressList) {
        if (tvIpAddressList != null && !tvIpAddressList.isEmpty()) {
            try {
                // Announcing only makes sense while the server is in state 2. Earlier calls are
                // just logged, and onStartCompleted sends the announcement later.
                if (DlnaServer.getInstance().getState() != 2) {
                    CLog.w(TAG, "sendAlive dlna server not started tvIpAddressList: " + tvIpAddressList);
                    return;
                }

                String ipAddress = NetworkManager.getInstance().getIpAddress(LmsModel.NetworkType.WIFI);

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendAlive tvIpAddressList: " + tvIpAddressList);
                }
                DlnaServer.getInstance().sendAlive(ipAddress, null);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    private void sendByeBye(ArrayList<String> tvIpAddressList) {
        if (tvIpAddressList != null && !tvIpAddressList.isEmpty()) {
            try {
                if (DlnaServer.getInstance().getState() != 2) {
                    CLog.w(TAG, "sendByeBye dlna server not started tvIpAddressList: " + tvIpAddressList);
                    return;
                }

                String ipAddress = NetworkManager.getInstance().getIpAddress(LmsModel.NetworkType.WIFI);

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "sendByeBye tvIpAddressList: " + tvIpAddressList);
                }
                DlnaServer.getInstance().sendByebye(ipAddress, tvIpAddressList);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    private void clearTvDlnaInfo() {
        synchronized (mConnectedDevices) {
            for (ConnectedDevice device : mConnectedDevices.values()) {
                device.mIsAllow = false;
                device.mRunningApp = null;
            }
        }
    }

    /**
     * Keyed by the TV's IP address. Every known entry is first marked for removal. Entries still
     * present with a connected session and a known IP are unmarked or added, and the entries left
     * marked are dropped. Returns true when any device was added or removed.
     */
    private boolean updateDevices(List<SeamlessDevice> deviceList) {
        synchronized (mConnectedDevices) {
            for (ConnectedDevice device : mConnectedDevices.values()) {
                device.mWillBeRemoved = true;
            }

            boolean hasChanged = false;
            for (SeamlessDevice info : deviceList) {
                ConnectableDevice device = info.connectableDevice;
                String connectedIpAddress = null;
                if (device != null) {
                    connectedIpAddress = device.getIpAddress();
                }

                ThingsDevice smartTVDevice = info.thingsDevice;
                // Devices with no session, a disconnected session or no IP are treated as absent,
                // so an existing entry for them is removed below.
                if (smartTVDevice != null && info.seamlessTVSession != null
                        && info.seamlessTVSession.isConnected() && connectedIpAddress != null) {
                    ConnectedDevice connectedDevice = mConnectedDevices.get(connectedIpAddress);
                    if (connectedDevice == null) {
                        connectedDevice = new ConnectedDevice();
                        connectedDevice.mSmartTvDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                                (info.connectableDevice != null ? info.connectableDevice.getId() : null));
                        connectedDevice.mWillBeRemoved = false;
                        connectedDevice.mConnectedIpAddress = connectedIpAddress;
                        mConnectedDevices.put(connectedIpAddress, connectedDevice);
                        hasChanged = true;
                    }
                    connectedDevice.mWillBeRemoved = false;
                }
            }

            ArrayList<String> removeIpList = new ArrayList<>();

            for (final ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                if (connectedDevice.mWillBeRemoved) {
                    removeIpList.add(connectedDevice.mConnectedIpAddress);

                    // Unsubscribing is posted to the worker thread, not done here, to keep network
                    // calls out of this synchronized block. The runnable captures the entry
                    // object, so it still holds the IP after the entry leaves the map.
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                unsubscribeRunningApp(connectedDevice.mConnectedIpAddress);
                            }
                        });
                    }

                    hasChanged = true;
                }
            }


            // Removal happens in a second pass because removing while iterating values() would
            // throw ConcurrentModificationException.
            for (String ip : removeIpList) {
                mConnectedDevices.remove(ip);
            }

            if (hasChanged) {
                // Removed TVs get byebye while the server may still be running. sendByeBye does
                // nothing for an empty list or when the server is not in state 2.
                sendByeBye(removeIpList);
            }

            return hasChanged;
        }
    }

    private boolean isLaunchingApp() {
        synchronized (mConnectedDevices) {
            for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                if (mInterestedTvApp.contains(connectedDevice.mRunningApp)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "isLaunchingApp device: " + connectedDevice.mConnectedIpAddress
                                + ", runningApp: " + connectedDevice.mRunningApp);
                    }
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isTransferringContent() {
        boolean isTransferingContent = DlnaServer.getInstance().isTransferingContent();
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isTransferringContent: " + isTransferingContent);
        }

        return isTransferingContent;
    }

    private boolean checkStorageReadPermission() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        return (result == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The UUID is created once and stored, so the server keeps the same identity across restarts.
     * It is derived by name from the Bluetooth address when available, so it stays stable for the
     * same device, and is random otherwise. Returns null if storage access throws.
     */
    public String getDmsUuid() {
        String uuid = null;

        try {
            uuid = SettingsDb.getString(mContext, KEY_DLNA_UUID, null);
            // This is the only spot that writes the value, so after the first success later calls
            // just read it back.
            if (uuid == null) {
                String btMacAddr = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
                if (btMacAddr != null) {
                    UUID uuid2 = UUID.nameUUIDFromBytes(btMacAddr.getBytes());
                    if (uuid2 != null) {
                        uuid = uuid2.toString();
                    } else {
                        uuid = UUID.randomUUID().toString();
                    }
                } else {
                    uuid = UUID.randomUUID().toString();
                }
                SettingsDb.setStringValue(mContext, KEY_DLNA_UUID, uuid);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }

        return uuid;
    }

    /**
     * Returns false without sending when any argument is null or the device has no WebOSTVService.
     * Callers here ignore the result.
     */
    private boolean requestSSG(ConnectableDevice connectableDevice, String commandPath, JSONObject payload, ResponseListener<Object> listener) {
        if (connectableDevice == null || commandPath == null || payload == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        WebOSTVService webOSTVService = null;
        DeviceService deviceService = connectableDevice.getServiceByName(WebOSTVService.ID);
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService)deviceService;
        }
        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        webOSTVService.requestSSG(commandPath, payload, listener);
        return true;
    }

    private void requestCreateAlert(final ConnectableDevice connectableDevice) {

        try {
            JSONObject buttonObj = new JSONObject();
            buttonObj.put( "label", mContext.getString(R.string.sp_com_register_ok_NORMAL));

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(buttonObj);

            JSONObject contentObject = new JSONObject();
            contentObject.put("message", mContext.getString(R.string.sp_tv_content_share_allow_message_on_tv_NORMAL));
            contentObject.put("buttons",  jsonArray);

            String commandPath = "ssap://system.notifications/createAlert";

            requestSSG(connectableDevice, commandPath, contentObject, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestCreateAlert onError: " + error);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestCreateAlert onSuccess: " + object);
                    }

                    ConnectedDevice connectedDevice = mConnectedDevices.get(connectableDevice.getIpAddress());
                    if (connectedDevice != null && object instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) object;
                        try {
                            // The alert id is kept so the dialog's onDismiss can close the same TV
                            // alert. It is stored only if the device is still connected when the
                            // reply arrives.
                            connectedDevice.mTvAlertId = jsonObject.getString("alertId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void requestCloseAlert(ConnectableDevice connectableDevice) {
        ConnectedDevice connectedDevice = mConnectedDevices.get(connectableDevice.getIpAddress());
        if (connectedDevice == null || connectedDevice.mTvAlertId == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "requestCloseAlert mTvAlertId is null");
            }
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("alertId", connectedDevice.mTvAlertId);

            String commandPath = "ssap://system.notifications/closeAlert";

            requestSSG(connectableDevice, commandPath, jsonObject, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestCloseAlert onError: " + error);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestCloseAlert onSuccess: " + object);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Cleared even if sending failed, so a later close never targets an alert that is
            // already gone.
            connectedDevice.mTvAlertId = null;
        }
    }

    private void requestLaunch(ConnectableDevice connectableDevice, JSONObject jsonObject) {
        try {
            String commandPath = "ssap://com.webos.applicationManager/launch";

            requestSSG(connectableDevice, commandPath, jsonObject, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestLaunch onError: " + error);
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestLaunch onSuccess: " + object);
                    }
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void requestMediaDiscovery(String uuid, ConnectableDevice connectableDevice) {
        try {
            if (connectableDevice == null) {
                CLog.w(TAG, "requestMediaDiscovery connectableDevice is null");
                return;
            }

            Launcher launcherControl = connectableDevice.getCapability(Launcher.class);
            if (launcherControl == null) {
                CLog.w(TAG, "requestMediaDiscovery launcher is null");
                return;
            }

            JSONObject contentObject = new JSONObject();
            JSONObject params = new JSONObject();

            contentObject.put("id", APP_ID_MEDIA_DISCOVERY);
            params.put("requestDevice", uuid);
            params.put("deviceType", "mobile");
            contentObject.put("params", params);

            requestLaunch(connectableDevice, contentObject);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void requestMusic(String uuid, ConnectableDevice connectableDevice) {
        try {
            if (connectableDevice == null) {
                CLog.w(TAG, "requestMusic connectableDevice is null");
                return;
            }

            Launcher launcherControl = connectableDevice.getCapability(Launcher.class);
            if (launcherControl == null) {
                CLog.w(TAG, "requestMusic launcher is null");
                return;
            }

            JSONObject contentObject = new JSONObject();
            JSONObject params = new JSONObject();

            contentObject.put("id", APP_ID_MUSIC);
            params.put("requestDevice", uuid);
            params.put("deviceType", "mobile");
            contentObject.put("params", params);

            requestLaunch(connectableDevice, contentObject);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void requestPhotoVideo(String uuid, ConnectableDevice connectableDevice) {
        try {
            // Unlike the music and media discovery launches, a null uuid stops this launch.
            if (uuid == null || connectableDevice == null) {
                CLog.w(TAG, "requestPhotoVideo connectableDevice is null");
                return;
            }

            Launcher launcherControl = connectableDevice.getCapability(Launcher.class);
            if (launcherControl == null) {
                CLog.w(TAG, "requestPhotoVideo launcher is null");
                return;
            }

            JSONObject contentObject = new JSONObject();
            JSONObject params = new JSONObject();

            contentObject.put("id", APP_ID_PHOTO_VIDEO);
            params.put("requestDevice", uuid);
            params.put("deviceType", "mobile");
            contentObject.put("params", params);

            requestLaunch(connectableDevice, contentObject);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void launchTvDlna(final boolean isAllow, final String type, final ConnectableDevice connectableDevice) {
        // && binds tighter than ||. The check fails when connectableDevice is null, or when
        // isAllow is true and type is null. A deny call (isAllow false) may pass a null type, as
        // stopMediaShare does.
        if (isAllow && type == null || connectableDevice == null) {
            CLog.e(TAG, "launchTvDlna null parameter");
            return;
        }

        ConnectedDevice connectedDevice = mConnectedDevices.get(connectableDevice.getIpAddress());
        if (connectedDevice == null) {
            CLog.e(TAG, "launchTvDlna not exist device: " + connectableDevice.getIpAddress());
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "launchTvDlna ipAddress: " + connectableDevice.getIpAddress()
                    + ", isAllow: " + isAllow);
        }

        // The flag is set here, before handleDms() runs on the worker thread, because handleDms()
        // and the DLNA access callback both decide from mIsAllow.
        connectedDevice.mIsAllow = isAllow;

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // handleDms() runs first so the server is started, or the device announced,
                    // before the TV app is launched to browse it.
                    handleDms();
                    if (isAllow) {
                        if (REQUEST_TYPE_MEDIA_DATA.equalsIgnoreCase(type)) {
                            requestMediaDiscovery(getDmsUuid(), connectableDevice);
                        } else if (REQUEST_TYPE_PHOTO_VIDEO.equalsIgnoreCase(type)) {
                            requestPhotoVideo(getDmsUuid(), connectableDevice);
                        } else {
                            requestMusic(getDmsUuid(), connectableDevice);
                        }
                        // The running-app subscription feeds isLaunchingApp(). While an interested
                        // app stays in front, the monitor does not time the server out.
                        subscribeRunningApp(connectableDevice);
                    } else {
                        unsubscribeRunningApp(connectableDevice.getIpAddress());
                    }
                }
            });
        }
    }

    private void syncUpdateConnectionFeature() {
        // This early check reads the map without the lock. It only skips work when no device is
        // connected.
        if (mConnectedDevices.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncUpdateConnectionFeature");
        }

        synchronized (mConnectedDevices) {
            for (ConnectedDevice connectedDevice : mConnectedDevices.values()) {
                ThingsDevice smartTvDevice = DeviceManager.getInstance().getDevice(connectedDevice.mSmartTvDeviceId);
                if (smartTvDevice == null) {
                    CLog.w(TAG, "syncUpdateConnectionFeature not exist smartTvDevice: " + connectedDevice.mSmartTvDeviceId);
                    continue;
                }

                // Connection feature state: 2 while the device is allowed, 0 otherwise. Listeners
                // are notified only when the value changes.
                int state = connectedDevice.mIsAllow ? 2 : 0;

                ThingsFeature.Connection connection = (ThingsFeature.Connection) smartTvDevice.getFeatures().get("feature.connection.2");
                if (connection == null) {
                    CLog.w(TAG, "syncUpdateConnectionFeature not exist feature: " + smartTvDevice.getDeviceId());
                    continue;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncUpdateConnectionFeature preState: " + connection.getValue().getState()
                            + ", curState: " + state);
                }

                if (connection.getValue().getState() != state) {
                    connection.getValue().setState(state);
                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SMART_TV, smartTvDevice.getDeviceId(), connection);
                    }
                }
            }
        }
    }

    private void handleDms() {
        ArrayList<String> allowedDevices = getConnectedDevices(true);
        ArrayList<String> deniedDevices = getConnectedDevices(false);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleDms allowedDevices: " + allowedDevices
                    + ", deniedDevices: " + deniedDevices);
        }

        // The server runs while at least one connected device is allowed. If it is already running
        // (state 2), denied TVs get byebye and allowed ones get alive. Otherwise the server is
        // started together with the idle monitor.
        if (!allowedDevices.isEmpty()) {
            if (DlnaServer.getInstance().getState() == 2) {
                sendByeBye(deniedDevices);
                sendAlive(allowedDevices);
            } else {
                startDms();
                startDmsMonitoring();
            }
        } else {
            stopDmsMonitoring();
            stopDms();
        }

        // Runs on every pass so each TV's connection feature state follows its allow flag,
        // whichever branch was taken.
        syncUpdateConnectionFeature();
    }

    private void subscribeRunningApp(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.e(TAG, "subscribeRunningApp connectableDevice is null");
            return;
        }

        Launcher launcherControl = connectableDevice.getCapability(Launcher.class);
        if (launcherControl == null) {
            CLog.w(TAG, "subscribeRunningApp launcherControl is null");
            return;
        }

        // One subscription per TV IP. A repeat request keeps the existing subscription instead of
        // stacking listeners.
        if (mSubscribeDevices.containsKey(connectableDevice.getIpAddress())) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "subscribeRunningApp already subscribed deviceId: " + connectableDevice.getId());
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribeRunningApp deviceId: " + connectableDevice.getId()
                    + ", deviceName: " + connectableDevice.getFriendlyName());
        }

        try {
            ServiceSubscription<Launcher.AppInfoListener> subscription = launcherControl.subscribeRunningApp(new Launcher.AppInfoListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "subscribeRunningApp onError deviceId: " + connectableDevice.getId()
                            + ", error: " + error);
                }

                @Override
                public void onSuccess(AppInfo appInfo) {
                    if (appInfo == null) {
                        return;
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "subscribeRunningApp onSuccess id: " + connectableDevice.getId()
                                + ", appInfo.Id: " + appInfo.getId());
                    }

                    ConnectedDevice connectedDevice = mConnectedDevices.get(connectableDevice.getIpAddress());
                    if (connectedDevice != null) {
                        // Updated on every app change the TV reports. isLaunchingApp() compares it
                        // with mInterestedTvApp.
                        connectedDevice.mRunningApp = appInfo.getId();
                    }
                }
            });

            synchronized (mSubscribeDevices) {
                mSubscribeDevices.put(connectableDevice.getIpAddress(), subscription);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    private void unsubscribeRunningApp(String ipAddress) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unsubscribeRunningApp ipAddress: " + ipAddress);
        }

        synchronized (mSubscribeDevices) {
            ServiceSubscription serviceSubscription = mSubscribeDevices.remove(ipAddress);
            if (serviceSubscription != null) {
                try {
                    serviceSubscription.unsubscribe();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    }

    private void unsubscribeAllRunningApp() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unsubscribeAllRunningApp");
        }

        synchronized (mSubscribeDevices) {
            // Every subscription is unsubscribed, and the map is cleared afterwards in one step.
            // An exception from one entry is logged and does not skip the rest.
            for (ServiceSubscription serviceSubscription : mSubscribeDevices.values()) {
                try {
                    serviceSubscription.unsubscribe();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
            mSubscribeDevices.clear();
        }
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_MEDIASHARE);

        try {
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterReceiver");
        }

        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * CheckDMSUsage 수행 클래스
     */
    class DmsMonitoringRunnable implements Runnable {
        /**
         * Written from the caller's thread in exit() and read on the Dms thread. There is no
         * volatile or lock, so the interrupt is what makes the change take effect promptly.
         */
        private boolean     mIsExit;
        private Thread      mThread;
        private long        mTransferCompletedTime;

        DmsMonitoringRunnable() {
            mThread = null;
            mIsExit = false;
            // The idle timer starts at construction, so a freshly started server gets the full 5
            // minute grace period even if nothing is ever transferred.
            mTransferCompletedTime = System.currentTimeMillis();
        }

        /**
         * Sets the flag first and then interrupts the monitoring thread, so a sleeping loop wakes
         * up and sees the flag instead of waiting up to a minute.
         */
        void exit() {
            mIsExit = true;

            if (mThread != null) {
                try {
                    mThread.interrupt();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }

        @Override
        public void run() {
            try {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "DmsMonitoringRunnable start");
                }

                mThread = Thread.currentThread();

                // Polls once per CHECK_DMS_USAGE_INTERVAL (1 minute). The loop ends when no device
                // runs a TV app from mInterestedTvApp and more than
                // CHECK_TRANSFER_CONTENT_INTERVAL (5 minutes) has passed since a transfer was last
                // seen. For example, a transfer seen at minute 0 with no TV app running ends the
                // loop at the first check past minute 5, which is minute 6.
                while (!mIsExit) {
                    // Each poll that sees an active transfer resets the idle timer, so a long
                    // transfer keeps the server alive however long it takes.
                    if (isTransferringContent()) {
                        mTransferCompletedTime = System.currentTimeMillis();
                    }

                    if (!isLaunchingApp()) {
                        if (System.currentTimeMillis() - mTransferCompletedTime > CHECK_TRANSFER_CONTENT_INTERVAL) {
                            mIsExit = true;
                            break;
                        }
                    }

                    if (mIsExit) {
                        break;
                    }

                    try {
                        // exit() interrupts this sleep. The InterruptedException is only logged,
                        // and the loop then rechecks mIsExit and leaves.
                        Thread.sleep(CHECK_DMS_USAGE_INTERVAL);
                    } catch (InterruptedException e) {
                        CLog.h(TAG, e);
                    }
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "DmsMonitoringRunnable end");
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // This runs on normal timeout, on exit() and on an exception. Clearing every
                // device's allow flag before handleDms() leaves the allowed list empty, so the
                // server and the foreground notification are shut down.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            unsubscribeAllRunningApp();
                            clearTvDlnaInfo();
                            handleDms();
                        }
                    });
                }
            }
        }
    }
}
