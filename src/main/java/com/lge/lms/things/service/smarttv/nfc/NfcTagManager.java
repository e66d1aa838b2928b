/*
 * Turns NFC tag reads and tag-action choices into control requests on a registered smart TV
 * device. A broadcast carrying NFC parcelables is parsed into a payload, and the payload's
 * Bluetooth address is mapped to a device id. The work then moves to a private worker thread,
 * which checks the companion package, registration, power state and the device's NFC tag feature.
 * It then either runs the configured action directly or opens an action activity. Messages from
 * NfcTagActionActivity take a parallel path that first stores the chosen tag value and mode on the
 * device and then runs the action. initialize must run first to create the worker looper, receiver
 * and listener that terminate later tears down.
 */
package com.lge.lms.things.service.smarttv.nfc;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.model.NfcModel.LmsNfcPayloadInfo;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.control.ControlManager.IControl;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.NfcTag;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListenerEx;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.things.service.smarttv.util.TagControlFactory;
import com.lge.lms.things.service.smarttv.util.UiUtils;
import com.lge.lms.things.ui.activity.NfcActivity;
import com.lge.lms.things.ui.activity.nfctag.NfcTagActionActivity;
import com.lge.lms.util.BroadcastMessanger;
import com.lge.lms.util.BroadcastMessanger.IBroadcastMessage;
import com.lge.lms.util.LmsUtil;

public class NfcTagManager {

    private static final String TAG = "NfcTagManager";

    /**
     * Eagerly created singleton whose fields are shared between the broadcast callbacks, the
     * worker thread and ControlManager request callbacks.
     */
    private static NfcTagManager sInstance = new NfcTagManager();

    private Context mContext = null;
    /**
     * Assigned on the worker thread itself after Looper.prepare, together with mWorkerHandler, so
     * both stay null for a short time after initialize returns.
     */
    private Looper mWorkerLooper = null;
    private Handler mWorkerHandler = null;
    private Handler mMainHandler = null;
    private IThingsListenerEx mServiceListener = null;
    private ConnectSdkHandler mConnectSdkHandler = null;

    /**
     * Set only by initialize, and stays false if initialize returns early on null arguments. When
     * false, setListenerEx, setMainHandler and terminate do nothing, so nothing is stored or torn
     * down on phones without NFC.
     */
    private boolean mIsSupportNfc = false;

    /**
     * Parses the payload on the thread that delivers the broadcast and posts all device lookups
     * and control work to the worker thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if ("com.lge.lms.thingsinfo.broadcast".equals(action)) {
                // A broadcast without this extra ends with an error log, and nothing is posted.
                Parcelable[] parcelables = intent.getParcelableArrayExtra("com.lge.lms.extra_nfc");
                if (parcelables == null) {
                    CLog.e(TAG, "onReceive ACTION_SEND_DATA parcelables is null");
                    return;
                }

                final LmsNfcPayloadInfo payloadInfo = NfcTagUtils.getPayload(parcelables);
                if (payloadInfo == null) {
                    CLog.w(TAG, "onReceive payloadInfo is null");
                    return;
                }

                // A null worker handler means the thread has not yet set it, or terminate has
                // cleared it. In that case the payload is dropped without any log.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleTagData(payloadInfo);
                        }
                    });
                }
            }
        }
    };

    /**
     * Receives messages keyed by activity; only the NfcTagActionActivity key leads to any device
     * work, while the NfcActivity key is only logged.
     */
    private IBroadcastMessage mIBroadcastMessage = new IBroadcastMessage() {

        @Override
        public void onReceiveMessage(String key, int arg1, int arg2, int arg3, Bundle extras) {
            if (TextUtils.isEmpty(key) || extras == null) {
                return;
            }

            if (NfcActivity.KEY.equals(key)) {
                CLog.w(TAG, "onReceiveMessage not supported ");
            }
            else if (NfcTagActionActivity.KEY.equals(key)) {
                final String deviceId = extras.getString("deviceId");
                // A missing tagValue extra is read as 0 and passed to TagValue.getInstance. A
                // missing showNfcPopup extra defaults to true, which later stores popup mode 2.
                final TagValue tagValue = TagValue.getInstance(extras.getInt("tagValue", 0));
                final boolean showPopup = extras.getBoolean("showNfcPopup", true);
                if (TextUtils.isEmpty(deviceId)) {
                    CLog.w(TAG, "onReceiveMessage deviceId is empty");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onReceiveMessage tagAction deviceId: " + deviceId
                            + ", showPopup: " + showPopup + ", tagValue: " + tagValue);
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Login, registration and power are checked again on the worker thread
                            // because the user's choice in the activity can arrive after any of
                            // them has changed.
                            if (!AccountManager.getInstance().isLogin(AccountType.SOLNOLIA)) {
                                CLog.w(TAG, "onReceive account logout");
                                return;
                            }

                            ThingsDevice thingsDevice = null;
                            if (mConnectSdkHandler != null) {
                                thingsDevice = mConnectSdkHandler.getDevice(deviceId);
                            }
                            if (thingsDevice == null || !thingsDevice.isRegistered() || !NfcTagUtils.isPowerOn(thingsDevice)) {
                                CLog.w(TAG, "onReceive device invalid state thingsDevice: " + thingsDevice);
                                return;
                            }

                            // The tag-setting control is submitted to ControlManager before the
                            // action control below, and its response sends the magictap broadcast.
                            setNfcTag(deviceId, tagValue, showPopup);

                            if (TagValue.MIRACAST.equals(tagValue)) {
                                // The payload is passed as null here; handleMiracastTagValue does
                                // not read it.
                                handleMiracastTagValue(deviceId, tagValue, null);
                            }
                            else if (TagValue.SOUND_SHARE.equals(tagValue)) {
                                handleSoundShareTagValue(deviceId, tagValue);
                            }
                            else { // normal
                                // When the factory returns null for this value, no toast is shown
                                // and no request is made.
                                IControl control = TagControlFactory.create(mConnectSdkHandler, deviceId, tagValue, mContext);
                                if (control != null) {
                                    UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_action_NORMAL));
                                    ControlManager.getInstance().requestControl(control);
                                }
                            }
                        }
                    });
                }
            }
        }
    };

    private NfcTagManager() {
    }

    public static NfcTagManager getInstance() {
        return sInstance;
    }

    /**
     * Returns early, leaving every field unset, when either argument is null or the context
     * reports no NFC. The receiver and the message listener are registered after the worker thread
     * starts, so an event that arrives before the thread sets mWorkerHandler is dropped.
     */
    public void initialize(Context context, ConnectSdkHandler connectSdkHandler) {
        if (context == null || connectSdkHandler == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", connectSdkHandler: " + connectSdkHandler);
            return;
        }
        mIsSupportNfc = LmsUtil.hasNfc(context);
        if (!mIsSupportNfc) {
            CLog.w(TAG, "initialize nfc not supported");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;
        mConnectSdkHandler = connectSdkHandler;

        // The thread owns its own Looper, so every posted Runnable runs one at a time on this
        // thread. Looper.loop blocks until terminate calls quit.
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

        registerReceiver();
        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
    }

    public void setListenerEx(IThingsListenerEx serviceListener) {
        if (!mIsSupportNfc) return;

        mServiceListener = serviceListener;
    }

    public void setMainHandler(Handler handler) {
        if (!mIsSupportNfc) return;

        mMainHandler = handler;
    }

    /**
     * Unregisters the event sources before quitting the looper so that no new work is posted.
     * References are cleared last.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (!mIsSupportNfc) {
            CLog.w(TAG, "initialize nfc not supported");
            return;
        }

        BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
        unregisterReceiver();

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // Looper.quit ends the loop and discards messages that are still queued, so
                // pending tag handling never runs.
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        mServiceListener = null;
        mMainHandler = null;
        mConnectSdkHandler = null;
        mContext = null;
    }

    private void handleTagData(@NonNull LmsNfcPayloadInfo payloadInfo) {
        // Reads the field once into a local so the checks below and the later device lookup use
        // the same handler. Each failed check returns after logging.
        ConnectSdkHandler connectSdkHandler = mConnectSdkHandler;
        if (connectSdkHandler == null) {
            CLog.w(TAG, "handleTagData connectSdkHandler is null");
            return;
        }

        String btAddress = payloadInfo.getBtAddress();
        if (TextUtils.isEmpty(btAddress)) {
            CLog.w(TAG, "handleTagData btAddress is empty");
            return;
        }
        // Builds the id from ServiceType.SMART_TV and the tag's Bluetooth address, which is how a
        // tapped tag is matched to a known device.
        String deviceId = ThingsDevice.getDeviceId(ServiceType.SMART_TV, btAddress);
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "handleTagData deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleTagData deviceId: " + deviceId);
        }

        // Both checks have side effects when they fail: they open an app intent or the register
        // popup before returning false.
        if (!checkAppInstalled()) {
            return;
        }

        ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
        if (!checkDeviceRegistered(deviceId, thingsDevice)) {
            return;
        }

        // The NFC settings live under the "feature.nfctag" key in the device's feature map. The
        // device must also be powered on for the tag to be handled.
        Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
        if (!NfcTagUtils.isPowerOn(thingsDevice) || !(feature instanceof NfcTag)) {
            CLog.w(TAG, "handleTagData deviceId: " + deviceId + " don't have nfcTag feature");
            return;
        }

        handleNfcTag(deviceId, (NfcTag)feature, payloadInfo);
    }

    private boolean checkAppInstalled() {
        // Only a result of exactly 1 counts as installed. Any other value opens the intent for
        // "com.misalor.nuts" and stops handling the tag.
        if (LmsUtil.checkPackage(mContext, "com.misalor.nuts") != 1) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkAppInstalled package not installed");
            }

            Intent goToStoreIntent = LmsUtil.getOpenApplicationIntent(mContext, "com.misalor.nuts", null, null, null);
            LmsUtil.openApplication(mContext, goToStoreIntent);
            return false;
        }
        return true;
    }

    /**
     * Handles an unknown device and an unregistered device the same way. A logged-out user gets
     * the app-open intent and a logged-in user gets the register popup, and both cases return
     * false.
     */
    private boolean checkDeviceRegistered(String deviceId, ThingsDevice thingsDevice) {
        if (thingsDevice == null || !thingsDevice.isRegistered()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkDeviceRegistered deviceId: " + deviceId + " not registered");
            }

            if (!AccountManager.getInstance().isLogin(AccountType.SOLNOLIA)) {
                Intent goToStoreIntent = LmsUtil.getOpenApplicationIntent(mContext, "com.misalor.nuts", null, null, null);
                LmsUtil.openApplication(mContext, goToStoreIntent);
            }
            else {
                NfcTagUiHelper.startRegisterPopupActivity(mContext, mServiceListener, mConnectSdkHandler, deviceId);
            }
            return false;
        }
        return true;
    }

    /**
     * A tag mode of 0 stops here. If the device's stored popup mode is off and the tag value is
     * defined, the action runs directly. Otherwise NfcTagActionActivity opens, and the user's
     * choice comes back through mIBroadcastMessage.
     */
    private void handleNfcTag(@NonNull final String deviceId, @NonNull NfcTag nfcTag, @NonNull final LmsNfcPayloadInfo payloadInfo) {
        TagValue tagValue = nfcTag.getValue();

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleNfcTag mode: " + nfcTag.getMode() + ", value: "
                    + tagValue.getValue() + ", deviceId: " + deviceId);
        }

        // mode 0: tag disabled
        if (0 == nfcTag.getMode()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "handleNfcTag MODE_DISABLE");
            }
            return;
        }

        // Example: tag mode 1, stored "nfc_tag_mode" 1 and value SOUND_SHARE take the direct
        // sound-share branch. The same tag with "nfc_tag_mode" absent defaults to 2 and opens the
        // activity. NOT_DEFINED always opens the activity.
        if (!isShowPopup(deviceId) && !TagValue.NOT_DEFINED.equals(tagValue)) {
            if (TagValue.MIRACAST.equals(tagValue)) {
                handleMiracastTagValue(deviceId, tagValue, payloadInfo);
                // The magictap broadcast is sent even when the Miracast or sound-share path only
                // shows a toast. In the normal branch it is skipped when no control was created.
                NfcTagUtils.sendBroadcastFirebaseMagictap(mContext, deviceId);
            }
            else if (TagValue.SOUND_SHARE.equals(tagValue)) {
                handleSoundShareTagValue(deviceId, tagValue);
                NfcTagUtils.sendBroadcastFirebaseMagictap(mContext, deviceId);
            }
            else {
                IControl control = TagControlFactory.create(mConnectSdkHandler, deviceId, tagValue, mContext);
                if (control == null) {
                    CLog.w(TAG, "handleNfcTag createIControl fail value: " + tagValue.getValue() + ", deviceId: " + deviceId);
                }
                else {
                    UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_action_NORMAL));
                    ControlManager.getInstance().requestControl(control);
                    NfcTagUtils.sendBroadcastFirebaseMagictap(mContext, deviceId);
                }
            }
        }
        else {
            NfcTagUiHelper.startNfcTagActionActivity(mContext, deviceId, nfcTag);
        }
    }

    /**
     * Returns false for an empty id, a missing handler or an unknown device, so handleNfcTag
     * treats all of those as "no popup".
     */
    private boolean isShowPopup(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "isShowPopup deviceId is empty");
            return false;
        }

        ConnectSdkHandler connectSdkHandler = mConnectSdkHandler;
        if (connectSdkHandler == null) {
            CLog.w(TAG, "isShowPopup mConnectSdkHandler is null");
            return false;
        }

        ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
        if (thingsDevice == null) {
            CLog.w(TAG, "isShowPopup mConnectSdkHandler is null");
            return false;
        }

        // mode 2: popup
        int mode = thingsDevice.getInt("nfc_tag_mode", 2);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isShowPopup mode: " + mode);
        }
        return (2 == mode);
    }

    /**
     * Miracast runs as a control only when both ExternalUtils.hasLeccpApi and
     * SystemFeature.isSupportWfdService are true. Otherwise the user gets a cast toast and the
     * cast settings screen.
     */
    private void handleMiracastTagValue(@NonNull final String deviceId, @NonNull final TagValue tagValue, @Nullable LmsNfcPayloadInfo payloadInfo) {
        boolean isSupportMiracast = false;
        if (ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService()) {
            isSupportMiracast = true;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleMiracastTagValue deviceId: " + deviceId + ", isSupportMiracast: " + isSupportMiracast);
        }

        if (isSupportMiracast) {
            IControl control = TagControlFactory.create(mConnectSdkHandler, deviceId, tagValue, mContext);
            if (control != null) {
                UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_action_NORMAL));
                ControlManager.getInstance().requestControl(control);
            }
        }
        else {
            // The cast toast is posted before the settings activity starts, so it still appears if
            // starting the activity fails. The failure is only logged.
            try {
                UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_cast_NORMAL));
                UiUtils.startCastSettingsActivity(mContext);
            } catch (ActivityNotFoundException e) {
                CLog.exception(TAG, e);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Sound share is refused with an error toast when this phone is mirroring, or when
     * NfcTagUtils.isMirroringAnyDevice reports mirroring on any device known to the handler.
     */
    private void handleSoundShareTagValue(@NonNull final String deviceId, @NonNull final TagValue tagValue) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleSoundShareTagValue deviceId: " + deviceId);
        }

        boolean isMirroring = ExternalUtils.isMirroring(mContext);
        if (isMirroring || NfcTagUtils.isMirroringAnyDevice(mConnectSdkHandler)) {
            UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_soundshare_error_NORMAL));
        }
        else {
            IControl control = TagControlFactory.create(mConnectSdkHandler, deviceId, tagValue, mContext);
            if (control != null) {
                UiUtils.showToast(mContext, mMainHandler, mContext.getString(R.string.sp_tv_nfc_toast_action_NORMAL));
                ControlManager.getInstance().requestControl(control);
            }
        }
    }

    /**
     * Queues an IControl whose request runs later under ControlManager. It rebuilds the device's
     * NfcTag as enabled, with the chosen value, the existing supported values and the chosen mode.
     * For example, showPopup false stores mode 1, while true stores mode 2.
     */
    private void setNfcTag(@NonNull final String deviceId, @NonNull final TagValue tagValue, final boolean showPopup) {
        ControlManager.getInstance().requestControl(new IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                // The field is read when the request runs, not when it is queued. This matters
                // because terminate may have cleared it in between, and in that case nothing is
                // sent.
                ConnectSdkHandler connectSdkHandler = mConnectSdkHandler;
                if (connectSdkHandler == null) return;
                ThingsDevice thingsDevice = connectSdkHandler.getDevice(deviceId);
                if (thingsDevice == null) {
                    CLog.w(TAG, "setNfcTag thingsDevice is null");
                    return;
                }
                Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
                if (!(feature instanceof NfcTag)) {
                    feature = null;
                }
                NfcTag nfcTag = (NfcTag)feature;
                if (nfcTag == null) {
                    CLog.w(TAG, "setNfcTag thingsDevice is null");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "setNfcTag deviceId: " + deviceId + ", tagValue: "
                            + tagValue + ", showPopup: " + showPopup);
                }

                // mode 2: popup, mode 1: normal
                final int mode = showPopup ? 2 : 1;

                // Supported values are copied from the current feature because the new NfcTag
                // replaces the whole feature in the control call.
                NfcTag newNfcTag = new NfcTag(true, tagValue, nfcTag.getSupportedValues(), mode);
                connectSdkHandler.control(controlHandler, deviceId, newNfcTag);
            }
            @Override
            public void onResponse(String responseId, ControlReason reason, Object result) {
                // Sends the magictap broadcast for every response reason, including failures. It
                // is skipped only after terminate has cleared mContext.
                if (mContext != null) {
                    NfcTagUtils.sendBroadcastFirebaseMagictap(mContext, deviceId);
                }
            }
        });
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }

        IntentFilter filter = new IntentFilter();
        // Listens only for the thingsinfo broadcast action that carries the NFC payload extra read
        // in mReceiver.
        filter.addAction("com.lge.lms.thingsinfo.broadcast");

        try {
            // Registration errors are logged rather than thrown, so initialize still goes on to
            // register the message listener.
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
            // Android throws IllegalArgumentException when unregistering a receiver that was never
            // registered. That exception is caught and logged here, so terminate still clears its
            // state.
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }
}
