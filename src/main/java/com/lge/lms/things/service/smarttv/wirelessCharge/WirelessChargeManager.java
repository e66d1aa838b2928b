package com.lge.lms.things.service.smarttv.wirelessCharge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.control.ControlManager.IControl;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.things.model.ThingsFeature.WirelessChargeTag;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.things.service.smarttv.util.TagControlFactory;
import com.lge.lms.things.service.smarttv.util.UiUtils;
import com.lge.lms.things.ui.activity.wirelessCharge.WirelessChargeActionActivity;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.BroadcastMessanger;
import com.lge.lms.util.BroadcastMessanger.IBroadcastMessage;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Process-wide singleton that reacts to a TV's wireless charge tag. It either runs the tag's
 * action on the TV or posts a notification so the user can pick an action.
 */
public class WirelessChargeManager {

    public static final String TAG = "WirelessChargeManager";

    public interface IWirelessChargeManager {
        public void onChangedTagValue(String deviceId, TagValue curTagValue, ArrayList<TagValue> supportedTagValues);
    }

    /**
     * Created eagerly. Nothing works until initialize() supplies a Context and a
     * ConnectSdkHandler.
     */
    private static WirelessChargeManager sInstance = new WirelessChargeManager();
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Handler mMainHandler = null;
    private ConnectSdkHandler mConnectSdkHandler = null;
    private Hashtable<Integer, IWirelessChargeManager> mListenerTable = new Hashtable<>();

    /**
     * Receives the user's choice broadcast back under WirelessChargeActionActivity.KEY, which
     * closes the loop opened by makeNotification().
     */
    private IBroadcastMessage mIBroadcastMessage = new IBroadcastMessage() {
        @Override
        public void onReceiveMessage(String key, int data1, int data2, int data3, Bundle bundle) {
            if ((key == null) || (bundle == null)) {
                return;
            }
            if (!WirelessChargeActionActivity.KEY.equals(key)) {
                return;
            }
            String deviceId = bundle.getString("deviceId");
            // A missing "tagValue" extra falls back to NOT_DEFINED rather than failing.
            TagValue tagValue = TagValue.getInstance(bundle.getInt("tagValue", TagValue.NOT_DEFINED.getValue()));
            int[] tagValueList = bundle.getIntArray("tagValueList");
            // The supported list is required even though only tagValue drives the control. Without
            // it the listeners could not be given the full set.
            if (TextUtils.isEmpty(deviceId) || (tagValueList == null)) {
                CLog.w(TAG, "onReceiveMessage " + "deviceId is empty");
                return;
            }
            ThingsDevice smartTvDevice = DeviceManager.getInstance().getDevice(deviceId);
            if (smartTvDevice == null) {
                CLog.e(TAG, "onReceiveMessage " + "smartTvDevice is null : " + deviceId);
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReceiveMessage tagAction deviceId: " + deviceId
                        + ", tagValue: " + tagValue);
            }
            ArrayList<TagValue> tagValueArray = new ArrayList<>();
            for (int value : tagValueList) {
                TagValue tagValue1 = TagValue.getInstance(value);
                tagValueArray.add(tagValue1);
            }
            // Listeners are notified under the table lock and before the control is posted. They
            // therefore see the choice even if the control is later skipped.
            synchronized (mListenerTable) {
                for (IWirelessChargeManager listener : mListenerTable.values()) {
                    listener.onChangedTagValue(deviceId, tagValue, tagValueArray);
                }
            }
            doControl(mConnectSdkHandler, deviceId, tagValue);
        }
    };

    private WirelessChargeManager() {
    }

    /**
     * All control work runs on the worker thread. If initialize() has not yet created
     * mWorkerHandler, or terminate() has cleared it, the request is dropped silently.
     */
    private void doControl(final ConnectSdkHandler connectSdkHandler, final String deviceId,
            final TagValue tagValue) {
        if (connectSdkHandler == null || deviceId == null || tagValue == null) {
            CLog.e(TAG, "doControl null parameter");
            return;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Miracast is sent to the TV only when both the LECCP API and the WFD service
                    // are available. Otherwise the system cast settings screen is opened so the
                    // user can mirror by hand.
                    boolean hasLeccpInstalled = ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService();
                    if (TagValue.MIRACAST.equals(tagValue) && !hasLeccpInstalled) {
                        try {
                            UiUtils.startCastSettingsActivity(mContext);
                        } catch (ActivityNotFoundException e) {
                            CLog.exception(TAG, e);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    } else {
                        IControl control = TagControlFactory.create(mConnectSdkHandler,
                                deviceId, tagValue, null);
                        if (control != null) {
                            // The toast is shown only when a control object was actually built,
                            // and it is shown just before the request is queued.
                            makeToast(tagValue);
                            ControlManager.getInstance().requestControl(control);
                        } else {
                            CLog.w(TAG, "doControl createIControl fail value: "
                                    + tagValue.getValue() + ", deviceId: " + deviceId);
                        }
                    }
                }
            });
        }
    }

    public static WirelessChargeManager getInstance() {
        return sInstance;
    }

    /**
     * Packs the tag's supported values into an int array for the notification intent. For example,
     * supported values [MIRACAST, PLAY_MUSIC] become a two-element array of their getValue()
     * codes. Any failure is logged and no notification is shown.
     */
    private void makeNotification(String deviceId, WirelessChargeTag wirelessChargeTag) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeNotification deviceId: " + deviceId);
        }
        try {
            int[] tagValues = new int[wirelessChargeTag.getSupportedValues().size()];
            for (int idx = 0; idx < wirelessChargeTag.getSupportedValues().size(); idx++) {
                tagValues[idx] = wirelessChargeTag.getSupportedValues().get(idx).getValue();
            }
            Intent intent = new Intent(mContext, WirelessChargeActionActivity.class);
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("tagValueList", tagValues);
            NotificationManager.getInstance().makeWirelessChargeTagNotification(intent, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Only the mirroring, video and music values have a message. Any other value returns before
     * anything is posted, so messageId is never used as -1.
     */
    private void makeToast(final TagValue tagValue) {
        if ((mContext == null) || (tagValue == null)) {
            return;
        }
        int messageId = -1;
        switch (tagValue) {
            case MIRACAST:
            case SOUND_SHARE:
                messageId = R.string.sp_tv_wireless_charge_mirroring_NORMAL;
                break;
            case PLAY_IMG_VIDEO:
                messageId = R.string.sp_tv_wireless_charge_play_video_NORMAL;
                break;
            case PLAY_MUSIC:
                messageId = R.string.sp_tv_wireless_charge_play_music_NORMAL;
                break;
            default:
                CLog.w(TAG, "makeToast not support value : " + tagValue);
                return;
        }
        // The string is resolved on the calling thread, but the toast itself is posted to the main
        // handler. No toast appears until setMainHandler() has been called.
        final String toastMessage = mContext.getString(messageId);
        if (TextUtils.isEmpty(toastMessage)) {
            CLog.w(TAG, "makeToast " + "toastMessage is empty");
            return;
        }
        if (mMainHandler != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "makeToast message: " + toastMessage);
                    }
                    if (mContext != null) {
                        Toast toast = Toast.makeText(mContext, toastMessage,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });
        }
    }

    /**
     * Both arguments are required. On a null argument nothing is stored, no thread is started and
     * no broadcast listener is registered.
     */
    public void initialize(Context context, ConnectSdkHandler connectSdkHandler) {
        if (context == null || connectSdkHandler == null) {
            CLog.w(TAG, "initialize null parameter context: " + context
                    + ", connectSdkHandler: " + connectSdkHandler);
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        mContext = context;
        mConnectSdkHandler = connectSdkHandler;
        // The worker thread builds its own Looper, so mWorkerHandler becomes non-null only after
        // this thread runs. That happens asynchronously to this method.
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
        // Registered last, so a broadcast arriving now already finds mContext and
        // mConnectSdkHandler set.
        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
    }

    public void receiveMessage(ThingsDevice tvDevice, ConnectableDevice connectableDevice) {
        if (mContext == null) {
            CLog.e(TAG, "receiveMessage not initialized");
            return;
        }
        if ((tvDevice == null) || (connectableDevice == null)) {
            CLog.e(TAG, "receiveMessage invalid parameter");
            return;
        }
        // The id is built from SMART_TV plus the Connect SDK device id, the same form
        // DeviceManager is queried with.
        String deviceId = ThingsDevice.getDeviceId(ServiceType.SMART_TV, connectableDevice.getId());
        ThingsDevice smartTvDevice = DeviceManager.getInstance().getDevice(deviceId);
        if (smartTvDevice == null) {
            CLog.e(TAG, "receiveMessage smartTvDevice is null");
            return;
        }
        Feature feature = smartTvDevice.getFeatures().get("feature.wirelessChargeTag");
        if (!(feature instanceof WirelessChargeTag)) {
            CLog.e(TAG, "receiveMessage WirelessChargeTag feature not exist");
            return;
        }
        WirelessChargeTag wirelessChargeTag = (WirelessChargeTag) feature;
        TagValue value = wirelessChargeTag.getValue();
        int mode = wirelessChargeTag.getMode();
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "receiveMessage mode: " + mode + ", value: " + value + ", deviceId: " + deviceId);
        }
        // Mode 0 means the tag is disabled, so nothing happens.
        if (mode == 0) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "receiveMessage MODE_DISABLE");
            }
            return;
        }
        // With no preset action the user is asked through a notification. Any other value is
        // carried out directly.
        if (TagValue.NOT_DEFINED.equals(value)) {
            makeNotification(deviceId, wirelessChargeTag);
        } else {
            doControl(mConnectSdkHandler, deviceId, value);
        }
    }

    public void registerListener(IWirelessChargeManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }
        synchronized (mListenerTable) {
            // Entries are keyed by hashCode. Registering the same listener again replaces the old
            // entry, and two listeners with equal hash codes share one slot.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void setMainHandler(Handler mainHandler) {
        mMainHandler = mainHandler;
    }

    /**
     * Safe to call more than once, since every field is only nulled. After this, doControl() and
     * makeToast() do nothing until initialize() runs again.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // Quitting the looper ends the worker thread and drops any controls still queued
                // on it.
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        mConnectSdkHandler = null;
        mContext = null;
        mMainHandler = null;
    }

    public void unregisterListener(IWirelessChargeManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }
        synchronized (mListenerTable) {
            // Removal is by hashCode, so it removes whatever listener currently holds that key.
            IWirelessChargeManager removedListener = mListenerTable.remove(listener.hashCode());
            if (removedListener == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

}
