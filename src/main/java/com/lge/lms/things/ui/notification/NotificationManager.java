/*
 * Keeps one process-wide manager that posts, tracks and cancels the app's status-bar
 * notifications: device registration prompts, media share, NFC and wireless-charge tags, remote
 * sound, URL toss, grouped www items and the service's foreground notification. Every posted
 * notification is stored in a table under a string key built from a numeric category prefix and a
 * caller id, and the hashCode of that key is the id handed to the system, so clearing rebuilds the
 * key and cancels by its hash. initialize must run first; until it succeeds the context stays null
 * and every make method returns early. Taps and dismissals of registration prompts come back as
 * package-local broadcasts to an internal receiver, which launches the registration screen or
 * starts a first-use registration request and then clears the prompt. Settings and awareness
 * listeners clear notifications and retune the registration channel's importance.
 */
package com.lge.lms.things.ui.notification;

import android.app.INotificationManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lge.common.CLog;
import com.lge.lms.LmsService;
import com.lge.lms.R;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsSupportedDevice;
import com.lge.lms.things.service.ServiceManager;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.ui.UiManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.LanguageManager;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Singleton reached through getInstance. Its state lives in instance fields that initialize sets
 * and every other method reads; only initialize and terminate are synchronized.
 */
public class NotificationManager {
    public static final String TAG = NotificationManager.class.getSimpleName();
    /**
     * Category prefixes: each is the drawable resource id plus a fixed offset, and its decimal
     * form starts the table keys, usually followed by "_" and a caller id. For example, if NOTI_ID
     * were 100, the device-update key for "dev1" would be "102_dev1" and the system would get that
     * string's hashCode. The prefix matching in the clear methods relies on these decimal strings.
     */
    public static final int NOTI_ID = R.drawable.ic_entry;
    public static final int NOTI_ID_REGISTRATION = NOTI_ID + 1;
    public static final int NOTI_ID_DEVICE = NOTI_ID + 2;
    public static final int NOTI_ID_MEDIASHARE = NOTI_ID + 3;
    public static final int NOTI_ID_FOREGROUND = NOTI_ID + 4;
    public static final int NOTI_ID_NFC = NOTI_ID + 5;
    public static final int NOTI_ID_REMOTESOUND = NOTI_ID + 6;
    public static final int NOTI_ID_URL_TOSS = NOTI_ID + 7;
    public static final int NOTI_ID_WIRELESSCHARGE = NOTI_ID + 8;
    public static final int NOTI_ID_WWW = NOTI_ID + 9;

    /**
     * Action, extra keys and goto values that makeSolnoLiaIntent puts on its launch intent; this
     * class uses the goto values IUC_GOTO_REGISTRATION and IUC_GOTO_CARD.
     */
    private static final String IUC_ACTION = "android.intent.action.MAIN";
    private static final String IUC_EXTRA_GOTO = "com.lge.iuc.extra.EXTRA_GOTO";
    private static final String IUC_EXTRA_DEVICE_ID = "com.lge.iuc.extra.EXTRA_DEVICE_ID";
    private static final String IUC_EXTRA_NAME = "com.lge.iuc.extra.EXTRA_NAME";
    private static final String IUC_EXTRA_NICK_NAME = "com.lge.iuc.extra.EXTRA_NICK_NAME";
    private static final String IUC_EXTRA_SERVICE_TYPE = "com.lge.iuc.extra.EXTRA_SERVICE_TYPE";
    private static final String IUC_EXTRA_DEVICE_TYPE = "com.lge.iuc.extra.EXTRA_DEVICE_TYPE";
    private static final String IUC_EXTRA_MODEL_NAME = "com.lge.iuc.extra.EXTRA_MODEL_NAME";
    private static final String IUC_GOTO_MAIN = "Main";
    private static final String IUC_GOTO_CARD = "Card";
    private static final String IUC_GOTO_REGISTRATION = "Registration";

    /**
     * Package that launch intents and the recommendation broadcast target; checkGotoIntent rejects
     * any goto intent whose component is outside it. The stub activity class replaces the
     * dashboard class when NotificationSettings reports stub mode.
     */
    private static final String SOLNOLIA_PACKAGE = "com.misalor.nuts";
    private static final String SOLNOLIA_CLASS_STUB = "com.misalor.nuts.MainActivity";
    private static final String SOLNOLIA_CLASS = "com.misalor.nuts.DashboardActivity";

    private static final String SOLNOLIA_DEMO_PACKAGE = "com.lge.lms.demoapp";
    private static final String SOLNOLIA_DEMO_CLASS = "com.lge.lms.demoapp.ui.MainActivity";

    /**
     * Action and extras of the package-local broadcast that makeIntentToLms builds for
     * registration prompts; the receiver and the goto builders read the same keys back.
     */
    private static final String ACTION = "com.lge.lms.things.notification.ACTION";
    private static final String EXTRA_TYPE = "com.lge.iuc.extra.EXTRA_TYPE";
    private static final String EXTRA_SERVICE_TYPE = "com.lge.iuc.extra.EXTRA_SERVICE_TYPE";
    private static final String EXTRA_DEVICE_TYPE = "com.lge.iuc.extra.EXTRA_DEVICE_TYPE";
    private static final String EXTRA_DEVICE_ID = "com.lge.iuc.extra.EXTRA_DEVICE_ID";
    private static final String EXTRA_DEVICE_NAME = "com.lge.iuc.extra.EXTRA_DEVICE_NAME";
    private static final String EXTRA_MODEL_NAME = "com.lge.iuc.extra.EXTRA_MODEL_NAME";
    private static final String EXTRA_MODEL_CODE = "com.lge.iuc.extra.EXTRA_MODEL_CODE";
    private static final String EXTRA_GOTO_INTENT = "com.lge.iuc.extra.EXTRA_GOTO_INTENT";
    private static final String EXTRA_DEVICE = "com.lge.iuc.extra.EXTRA_DEVICE";

    /**
     * Values carried in EXTRA_TYPE. The receiver acts on Ok and FirstUse, while Cancel, sent on
     * dismissal or by the later button, reaches only the final clear of the registration prompt.
     */
    private static final String TYPE_REGISTRATION_OK = "Registration.Ok";
    private static final String TYPE_REGISTRATION_CANCEL = "Registration.Cancel";
    private static final String TYPE_REGISTRATION_FIRST_USE = "Registration.FirstUse";

    /**
     * Only the registration, general and mediashare channels are created; the foreground, url,
     * wireless-charge and www ids are only ever deleted, and every notification here posts to one
     * of the three created channels.
     */
    private static final String CHANNEL_ID_FOREGROUND = "channel_id_foreground";
    private static final String CHANNEL_ID_REGISTRATION = "channel_id_registration";
    private static final String CHANNEL_ID_GENERAL = "channel_id_general";
    private static final String CHANNEL_ID_MEDIASHARE = "channel_id_mediashare";
    private static final String CHANNEL_ID_URL_TOSS = "channel_id_url";
    private static final String CHANNEL_ID_WIRELESSCHARGE = "channel_id_wirelesscharge";
    private static final String CHANNEL_ID_WWW = "channel_id_www";

    /**
     * Callback type that the make methods accept as their last parameter.
     */
    public static interface IOnResult {
        void onOk();

        void onCancel();
    }

    private static NotificationManager sInstance = new NotificationManager();

    /**
     * initialize sets mNotificationManager and mContext together. mContext stays null when the
     * system service cannot be obtained, and that null is what the make methods test.
     */
    private Context mContext = null;
    private Handler mHandler = null;
    private LmsService.LmsServiceListener mLmsServiceListener = null;
    private android.app.NotificationManager mNotificationManager = null;
    /**
     * Map of everything posted, from key to notification. Membership drives the duplicate checks
     * for registration, remote sound and the group summaries, and updateForegroundNotification
     * reuses stored entries; the key's hashCode is the system notification id. Hashtable
     * synchronizes only single calls, so the check-then-put sequences below are not atomic.
     */
    private Hashtable<String, Notification> mNotificationTable = new Hashtable<>();

    /**
     * Last value from the awareness listener; makeRegistrationNotification reads it to choose a
     * lower priority while the interested package is in front.
     */
    private boolean mIsInterestedPackageResumed = false;

    private NotificationManager() {
    }

    /**
     * Exceptions from the system call are logged, not thrown, so one failed cancel never aborts a
     * clearing loop.
     */
    private void cancel(int notiId) {
        try {
            mNotificationManager.cancel(notiId);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Sets the registration channel to high importance when a heads-up is wanted and to default
     * otherwise. It is skipped below API 26, which has no channels, and unless the process has a
     * system uid, because the public channel API cannot raise an existing channel's importance;
     * the change goes through the INotificationManager binder's per-package update instead.
     */
    private void changeChannelImportance(boolean isNeedHeadup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return ;
        }

        if (!ExternalUtils.isSystemUid(mContext)) {
            return ;
        }

        if (mNotificationManager == null || mContext == null) {
            CLog.e(TAG, "changeChannelImportance NotificationManager or context is null");
            return;
        }

        boolean hasUpdated = false;
        NotificationChannel channel = null;
        INotificationManager notificationService = null;
        try {
            // The binder is fetched before the channel so the later update has a service handle.
            // An exception anywhere here leaves hasUpdated false, and nothing is pushed.
            IBinder service = android.os.ServiceManager.getService(Context.NOTIFICATION_SERVICE);
            notificationService = INotificationManager.Stub.asInterface(service);
            channel = mNotificationManager.getNotificationChannel(CHANNEL_ID_REGISTRATION);
            if (channel != null) {
                int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
                if (!isNeedHeadup) {
                    importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "changeChannelImportance isNeedHeadup: " +
                            isNeedHeadup + ", importance: " + channel.getImportance() + " -> " + importance);
                }

                // Only a real change is pushed, so repeated resume events in the same state do
                // nothing. Example: the channel is at HIGH and isNeedHeadup is false, so the
                // target is DEFAULT, the values differ and hasUpdated becomes true.
                if (channel.getImportance() != importance) {
                    channel.setImportance(importance);
                    hasUpdated = true;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (hasUpdated) {
            try {
                // The update call needs the app's own uid, which is read from its PackageInfo.
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

                if (notificationService != null) {
                    notificationService.updateNotificationChannelForPackage(mContext.getPackageName(), packageInfo.applicationInfo.uid, channel);
                }
            } catch (PackageManager.NameNotFoundException | RemoteException e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Removes every tracked key that begins with the NOTI_ID_DEVICE digits and cancels its hash.
     * The key set is copied first because removing from the Hashtable while iterating its live key
     * view would throw ConcurrentModificationException.
     */
    private void clearAllCardUpdateNotification() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearAllCardUpdateNotification");
        }

        List<String> notificationList = new ArrayList<>(mNotificationTable.keySet());
        for (String id : notificationList) {
            if (id.startsWith(NOTI_ID_DEVICE + "")) {
                mNotificationTable.remove(id);
                cancel(id.hashCode());
            }
        }
    }

    /**
     * Same pattern for keys that begin with the NOTI_ID digits.
     */
    private void clearAllCommonNotification() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearAllCommonNotification");
        }

        List<String> notificationList = new ArrayList<>(mNotificationTable.keySet());
        for (String id : notificationList) {
            if (id.startsWith(NOTI_ID + "")) {
                mNotificationTable.remove(id);
                cancel(id.hashCode());
            }
        }
    }

    /**
     * Same pattern for keys that begin with the NOTI_ID_REGISTRATION digits.
     */
    private void clearAllRegistrationNotification() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearAllRegistrationNotification");
        }

        List<String> notificationList = new ArrayList<>(mNotificationTable.keySet());
        for (String id : notificationList) {
            if (id.startsWith(NOTI_ID_REGISTRATION + "")) {
                mNotificationTable.remove(id);
                cancel(id.hashCode());
            }
        }
    }

    /**
     * Accepts either a raw device id or a key that already has the prefix. A raw id gets
     * "NOTI_ID_DEVICE_" in front; then the entry is dropped and its hash cancelled, and cancelling
     * an id the system never received has no effect.
     */
    private void clearCardUpdateNotification(String id) {
        if (id == null) {
            CLog.e(TAG, "clearCardUpdateNotification invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearCardUpdateNotification id: " + id);
        }

        if (!id.startsWith(NOTI_ID_DEVICE + "")) {
            id = NOTI_ID_DEVICE + "_" + id;
        }

        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    /**
     * Same handling with the NOTI_ID prefix; deviceRemoved and unregisterDeviceByControl call it.
     */
    private void clearCommonNotification(String id) {
        if (id == null) {
            CLog.e(TAG, "clearCommonNotification invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearCommonNotification id: " + id);
        }

        if (!id.startsWith(NOTI_ID + "")) {
            id = NOTI_ID + "_" + id;
        }

        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    /**
     * Cancels the hash of every tracked key and then empties the table.
     */
    private void clearNotifications() {
        List<String> notificationList = new ArrayList<>(mNotificationTable.keySet());
        for (String id : notificationList) {
            cancel(id.hashCode());
        }

        mNotificationTable.clear();
    }

    /**
     * Runs on every initialize, after deleteNotificationChannel. Below API 26 there are no
     * channels, so it returns at once.
     */
    private void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (mNotificationManager == null || context == null) {
            CLog.e(TAG, "createNotificationChannel NotificationManager is null");
            return;
        }

        List<String> channelList = new ArrayList<>();

        // registration channel, default importance for the system stub case, otherwise high
        CharSequence channelName = context.getString(R.string.sp_com_device_detection_NORMAL);
        // Registration prompts normally get IMPORTANCE_HIGH. A system-uid process in stub mode
        // starts at default instead, which matches the awareness listener skipping importance
        // changes in stub mode.
        int importance = android.app.NotificationManager.IMPORTANCE_HIGH;

        if (ExternalUtils.isSystemUid(mContext) && NotificationSettings.getInstance().isSmartSolnoliaStub()) {
            importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
        }

        NotificationChannel channel = new NotificationChannel(CHANNEL_ID_REGISTRATION, channelName, importance);
        mNotificationManager.createNotificationChannel(channel);
        channelList.add(CHANNEL_ID_REGISTRATION);

        // general channel
        channelName = context.getString(R.string.sp_com_tv_general_notifications_NORMAL);
        channel = new NotificationChannel(CHANNEL_ID_GENERAL, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(channel);
        channelList.add(CHANNEL_ID_GENERAL);

        // content share channel
        channelName = context.getString(R.string.sp_tv_content_share_allow_title_NORMAL);
        channel = new NotificationChannel(CHANNEL_ID_MEDIASHARE, channelName, android.app.NotificationManager.IMPORTANCE_HIGH);
        mNotificationManager.createNotificationChannel(channel);
        channelList.add(CHANNEL_ID_MEDIASHARE);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "createNotificationChannel : " + channelList);
        }
    }

    /**
     * Deletes the channels this class does not create, each only if it exists, and logs which ones
     * went. Both initialize and terminate call it.
     */
    private void deleteNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (mNotificationManager == null) {
            CLog.e(TAG, "deleteNotificationChannel NotificationManager is null");
            return;
        }

        List<String> channelList = new ArrayList<>();

        if (mNotificationManager.getNotificationChannel(CHANNEL_ID_FOREGROUND) != null) {
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID_FOREGROUND);
            channelList.add(CHANNEL_ID_FOREGROUND);
        }

        if (mNotificationManager.getNotificationChannel(CHANNEL_ID_URL_TOSS) != null) {
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID_URL_TOSS);
            channelList.add(CHANNEL_ID_URL_TOSS);
        }

        if (mNotificationManager.getNotificationChannel(CHANNEL_ID_WIRELESSCHARGE) != null) {
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID_WIRELESSCHARGE);
            channelList.add(CHANNEL_ID_WIRELESSCHARGE);
        }

        if (mNotificationManager.getNotificationChannel(CHANNEL_ID_WWW) != null) {
            mNotificationManager.deleteNotificationChannel(CHANNEL_ID_WWW);
            channelList.add(CHANNEL_ID_WWW);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "deleteNotificationChannel : " + channelList);
        }
    }

    /**
     * The instance is created eagerly in the static field, so this never returns null, but
     * initialize must still run before use.
     */
    public static NotificationManager getInstance() {
        return sInstance;
    }

    /**
     * Runs when the disabled-device list changes and clears the device-update notification of each
     * disabled id through clearCardUpdateNotification, which adds the prefix. It expects
     * getDisabledDevices to return a non-null list.
     */
    private void handleDeviceNotification() {
        List<String> disabledList = NotificationSettings.getInstance().getDisabledDevices();

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleDeviceNotification disabledList size: " + disabledList.size());
        }

        if (!disabledList.isEmpty()) {
            for (String id : disabledList) {
                clearCardUpdateNotification(id);
            }
        }
    }

    /**
     * Reacts to a change of the notification flags. If any of normal, device or registration is
     * off, every tracked notification is cancelled and the table emptied, so the per-category
     * clears that follow find nothing. If all three are on, registration prompts are still cleared
     * unless stub mode is set.
     */
    private void handleNotificationFlag() {
        boolean isUseNormal = false;
        boolean isUseDevice = false;
        boolean isUseRegistration = false;
        boolean isSmartSolnoliaStub = false;

        isUseNormal = NotificationSettings.getInstance().isUseNormal();
        isUseDevice = NotificationSettings.getInstance().isUseDevice();
        isUseRegistration = NotificationSettings.getInstance().isUseRegistration();
        isSmartSolnoliaStub = NotificationSettings.getInstance().isSmartSolnoliaStub();

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleNotificationFlag useNormal: " + isUseNormal + ", useDevice: " +
                    isUseDevice + ", useRegistration: " + isUseRegistration + ", isSmartSolnoliaStub: " + isSmartSolnoliaStub);
        }

        if (!isUseNormal || !isUseDevice || !isUseRegistration) {
            clearNotifications();
        }

        if (!isUseNormal) {
            clearAllCommonNotification();
        }

        if (!isUseDevice) {
            clearAllCardUpdateNotification();
        }

        if (!isUseRegistration) {
            clearAllRegistrationNotification();
        } else {
            if (!isSmartSolnoliaStub) {
                clearAllRegistrationNotification();
            }
        }
    }

    /**
     * Builds the activity intent for a registration tap; the type argument is looked up as a
     * device id. A device the UI already knows reuses the carried goto intent after
     * checkGotoIntent. Otherwise a registration id is looked up by service type and a registration
     * launch intent is built, and null comes back when a required field is missing or no id is
     * found.
     */
    private Intent makeGotoIntent(String type, Bundle extra) {
        String regiDeviceId = null;
        Intent intent = null;

        UiManager uiManager = UiManager.getInstance();
        ThingsDevice device = uiManager.getListener().onGetDevice(type);

        if (device == null) {
            List<ThingsSupportedDevice> tvSupportedDeviceList = null;

            // A missing int extra reads as 0 and a missing string as null; the empty checks below
            // reject the null strings.
            int serviceType = extra.getInt(EXTRA_SERVICE_TYPE);
            int deviceType = extra.getInt(EXTRA_DEVICE_TYPE);
            String name = extra.getString(EXTRA_DEVICE_NAME);
            String modelName = extra.getString(EXTRA_MODEL_NAME);
            String modelCode = extra.getString(EXTRA_MODEL_CODE);

            if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.SOLNOLIA) {
                if (TextUtils.isEmpty(modelName)) {
                    CLog.w(TAG, "makeGotoIntent modelName is empty");
                    return null;
                }
                regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(modelName);

            } else if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.U_PLUS_STB) {
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(modelName)) {
                    CLog.w(TAG, "makeGotoIntent deviceName or modelName is empty");
                    return null;
                }

                // U_PLUS_STB lookups use "name (model)". Example: name "Box" and model "M1" look
                // up "Box (M1)", while a model that already contains "(" is looked up as given.
                if (!modelName.contains("(")) {
                    regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(name + " (" + modelName + ")");
                } else {
                    regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(modelName);
                }

            } else if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.SMART_TV) {
                String tvModelCode = null;
                if (TextUtils.isEmpty(modelCode)) {
                    CLog.w(TAG, "makeGotoIntent modelCode is empty");
                    return null;
                } else {
                    tvModelCode = modelCode;
                    tvSupportedDeviceList = SupportedDeviceManager.getInstance().
                            getDevicesWithServiceTypes(Collections.singletonList(ThingsModel.ServiceType.SMART_TV));

                    if (tvSupportedDeviceList == null || tvSupportedDeviceList.isEmpty()) {
                        CLog.w(TAG, "makeGotoIntent tvSupportedDeviceList is null or empty");
                        return null;
                    }

                    // find the supported device whose model name matches the model code
                    for (ThingsSupportedDevice supportedDevice : tvSupportedDeviceList) {
                        String model = supportedDevice.getModelName();

                        if (!TextUtils.isEmpty(model)) {
                            // A run of trailing x characters in a supported model name is
                            // stripped, so "ABC12xx" becomes "ABC12". A model code "ABC12DEF"
                            // contains that, so the lookup uses this entry's unmodified model
                            // name; the first matching entry wins.
                            model = model.replaceAll("(x+)$", "");

                            if (tvModelCode != null && tvModelCode.contains(model)) {
                                regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(supportedDevice.getModelName());
                                break;

                            }
                        }
                    }
                }
            }

            // Service types other than the three above leave regiDeviceId null, so the method
            // returns null.
            if (regiDeviceId != null) {
                // The device name fills both the name and the nickname extras.
                intent = makeSolnoLiaIntent(IUC_GOTO_REGISTRATION, regiDeviceId, name, name, deviceType, serviceType, modelName);
            }

        } else {
            intent = checkGotoIntent(extra.getParcelable(EXTRA_GOTO_INTENT));
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeGotoIntent deviceId: " + type + ", regiDeviceId: " + regiDeviceId);
        }

        return intent;
    }

    /**
     * Accepts a goto intent only when it names an explicit component inside SOLNOLIA_PACKAGE. It
     * then clears any selector, which would otherwise decide the resolved target, and strips the
     * URI-permission grant flags so launching it passes on no URI access. A null intent or another
     * target returns null.
     */
    private Intent checkGotoIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        ComponentName component = intent.getComponent();
        if (component == null || !SOLNOLIA_PACKAGE.equals(component.getPackageName())) {
            CLog.w(TAG, "checkGotoIntent unexpected target: " + component);
            return null;
        }

        intent.setSelector(null);
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        return intent;
    }

    /**
     * Builds the broadcast a registration prompt sends when tapped or dismissed. It is limited to
     * this app's package and goes to mReceiver. The device fields are copied so the receiver can
     * rebuild a launch intent when the UI no longer knows the device; getServiceType and
     * getDeviceType must be non-null.
     */
    private Intent makeIntentToLms(Context context, String type, ThingsDevice device, Intent goTo) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
        intent.putExtra(EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceId());
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_MODEL_NAME, device.getModelName());
        intent.putExtra(EXTRA_MODEL_CODE, device.getModelCode());
        intent.putExtra(EXTRA_GOTO_INTENT, goTo);
        return intent;
    }

    /**
     * Every PendingIntent gets a new request code. The broadcasts from makeIntentToLms differ only
     * in extras, which PendingIntent matching ignores, so with one shared code FLAG_UPDATE_CURRENT
     * would merge every prompt into one PendingIntent carrying the latest extras. The counter is
     * never reset and wraps on int overflow.
     */
    private int mPendingRequestCode = 0;

    private PendingIntent makePendingIntentActivity(Intent intent) {
        return PendingIntent.getActivity(mContext, mPendingRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent makePendingIntentBroadcast(Intent intent) {
        return PendingIntent.getBroadcast(mContext, mPendingRequestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Variant of makeGotoIntent that the receiver uses, with the same lookup. When a required
     * field is missing or the TV list is empty it returns the goto intent carried in the extras
     * instead of null, and it also keeps that intent when no registration id is found. The
     * receiver passes the result through checkGotoIntent before starting it.
     */
    private Intent makeSolnoLiaGotoIntent(String type, Bundle extra) {
        String regiDeviceId = null;
        Intent intent = null;

        UiManager uiManager = UiManager.getInstance();
        ThingsDevice device = uiManager.getListener().onGetDevice(type);

        if (device == null) {
            List<ThingsSupportedDevice> tvSupportedDeviceList = null;

            int serviceType = extra.getInt(EXTRA_SERVICE_TYPE);
            int deviceType = extra.getInt(EXTRA_DEVICE_TYPE);
            String name = extra.getString(EXTRA_DEVICE_NAME);
            String modelName = extra.getString(EXTRA_MODEL_NAME);
            String modelCode = extra.getString(EXTRA_MODEL_CODE);
            // Loaded first so that an unmatched or unsupported service type still returns the
            // carried goto intent.
            intent = extra.getParcelable(EXTRA_GOTO_INTENT);

            if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.SOLNOLIA) {
                if (TextUtils.isEmpty(modelName)) {
                    CLog.w(TAG, "makeSolnoLiaGotoIntent modelName is empty");
                    return extra.getParcelable(EXTRA_GOTO_INTENT);
                }

                regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(modelName);

            } else if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.U_PLUS_STB) {
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(modelName)) {
                    CLog.w(TAG, "makeSolnoLiaGotoIntent deviceName or modelName is empty");
                    return extra.getParcelable(EXTRA_GOTO_INTENT);
                }

                if (modelName != null && !modelName.contains("(")) {
                    regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(name + " (" + modelName + ")");
                } else {
                    regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(modelName);
                }

            } else if (ThingsModel.ServiceType.getInstance(serviceType) == ThingsModel.ServiceType.SMART_TV) {
                String tvModelCode = null;
                if (TextUtils.isEmpty(modelCode)) {
                    CLog.w(TAG, "makeSolnoLiaGotoIntent modelCode is empty");
                    return extra.getParcelable(EXTRA_GOTO_INTENT);
                } else {
                    tvModelCode = modelCode;
                    tvSupportedDeviceList = SupportedDeviceManager.getInstance().
                            getDevicesWithServiceTypes(Collections.singletonList(ThingsModel.ServiceType.SMART_TV));

                    if (tvSupportedDeviceList == null || tvSupportedDeviceList.isEmpty()) {
                        CLog.w(TAG, "makeSolnoLiaGotoIntent tvSupportedDeviceList is null or empty");
                        return extra.getParcelable(EXTRA_GOTO_INTENT);
                    }

                    // find the supported device whose model name matches the model code
                    for (ThingsSupportedDevice supportedDevice : tvSupportedDeviceList) {
                        String model = supportedDevice.getModelName();

                        if (!TextUtils.isEmpty(model)) {
                            model = model.replaceAll("(x+)$", "");

                            if (tvModelCode != null && tvModelCode.contains(model)) {
                                regiDeviceId = SupportedDeviceManager.getInstance().getRegistrationDeviceId(supportedDevice.getModelName());
                                break;

                            }
                        }
                    }
                }
            }

            // A registration id that was found replaces the carried intent with a new registration
            // launch intent.
            if (regiDeviceId != null) {
                intent = makeSolnoLiaIntent(IUC_GOTO_REGISTRATION, regiDeviceId, name, name, deviceType, serviceType, modelName);
            }
        } else {
            intent = extra.getParcelable(EXTRA_GOTO_INTENT);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeSolnoLiaGotoIntent deviceId: " + type + ", regiDeviceId: " + regiDeviceId);
        }
        return intent;
    }

    /**
     * Builds an explicit launch intent for SOLNOLIA_PACKAGE and picks the stub or dashboard class
     * from the current settings. Null strings are left out, and a negative type value leaves out
     * that type extra.
     */
    private Intent makeSolnoLiaIntent(String goTo, String deviceId, String name, String nickName, int deviceType,
                                   int serviceType, String modelName) {
        Intent intent = new Intent(IUC_ACTION);

        if (NotificationSettings.getInstance().isSmartSolnoliaStub()) {
            intent.setClassName(SOLNOLIA_PACKAGE, SOLNOLIA_CLASS_STUB);
        } else {
            intent.setClassName(SOLNOLIA_PACKAGE, SOLNOLIA_CLASS);
        }

        // NEW_TASK is needed because a broadcast receiver context, not an activity, starts this
        // intent. CLEAR_TOP brings an existing instance of the target forward instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (goTo != null) {
            intent.putExtra(IUC_EXTRA_GOTO, goTo);
        }

        if (deviceId != null) {
            intent.putExtra(IUC_EXTRA_DEVICE_ID, deviceId);
        }

        if (name != null) {
            intent.putExtra(IUC_EXTRA_NAME, name);
        }

        if (nickName != null) {
            intent.putExtra(IUC_EXTRA_NICK_NAME, nickName);
        }

        if (deviceType >= 0) {
            intent.putExtra(IUC_EXTRA_DEVICE_TYPE, deviceType);
        }

        if (serviceType >= 0) {
            intent.putExtra(IUC_EXTRA_SERVICE_TYPE, serviceType);
        }

        if (modelName != null) {
            intent.putExtra(IUC_EXTRA_MODEL_NAME, modelName);
        }

        return intent;
    }

    /**
     * Group names, and the table keys of the group summaries, for URL-toss and www notifications.
     * The static counters make each URL toss, www item and www scene with a message get its own
     * key.
     */
    private static final String GROUP_WWW = "com.lge.lms2.group.www";
    private static final String GROUP_WWW_SUMMARY_ID = "com.lge.lms2.group.www_summary";
    private static final String GROUP_URLTOSS = "com.lge.lms2.group.urltoss";
    private static final String GROUP_URLTOSS_SUMMARY_ID = "com.lge.lms2.group.urltoss_summary";
    private static int URLTOSS_ID_COUNT = 0;
    private static int WWW_ID_COUNT = 0;
    private static int WWW_SCENE_ID_COUNT = 0;

    /**
     * Posts the www group summary under a fixed system id and records it under
     * GROUP_WWW_SUMMARY_ID. The www makers check that key, so the summary is posted once while it
     * stays in the table.
     */
    private void makeWwwGroupNotification() {
        Notification notification = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setGroup(GROUP_WWW)
                .setGroupSummary(true)
                .setAutoCancel(true);

        notification = builder.build();

        mNotificationTable.put(GROUP_WWW_SUMMARY_ID, notification);

        // fixed id of the www group summary notification
        notify(75583922, notification);
    }

    /**
     * Like cancel, it logs system failures so a notification error never reaches the caller.
     */
    private void notify(int id, Notification notification) {
        try {
            mNotificationManager.notify(id, notification);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Handles the package-local broadcasts from registration prompts. Ok launches the registration
     * screen and FirstUse sends a first-use registration request. Every type, Cancel included,
     * then clears the prompt for the carried device id.
     */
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

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReceive action: " + action);
            }

            if (ACTION.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String type = bundle.getString(EXTRA_TYPE);
                    String deviceId = bundle.getString(EXTRA_DEVICE_ID);

                    if (TYPE_REGISTRATION_OK.equalsIgnoreCase(type)) {
                        // Launches only when checkPackage returns 1 for the target package; any
                        // other result is just logged.
                        if (LmsUtil.checkPackage(context, SOLNOLIA_PACKAGE) == 1) {
                            try {
                                // makeSolnoLiaGotoIntent may return the intent carried in the
                                // extras unchanged, so checkGotoIntent screens it before
                                // startActivity.
                                Intent solnoliaIntent = checkGotoIntent(makeSolnoLiaGotoIntent(deviceId, bundle));
                                if (solnoliaIntent != null) {
                                    context.startActivity(solnoliaIntent);
                                }
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        } else {
                            CLog.e(TAG, "onReceive IUC package disabled.");
                        }

                        // close notification drawer
                        try {
                            // Collapses the notification shade so the launched screen can be seen.
                            ExternalUtils.sendBroadcastAll(context,
                                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }

                    } else if (TYPE_REGISTRATION_FIRST_USE.equalsIgnoreCase(type)) {
                        if (LmsUtil.checkPackage(context, SOLNOLIA_PACKAGE) == 1) {
                            try {
                                // The request marks the handler with LBS_MODE set to FIRSTUSE and
                                // registers the device under the service type derived from its id;
                                // the response is only logged.
                                ControlManager.IControl control = new ControlManager.IControl() {
                                    @Override
                                    public void onResponse(String id, ThingsModel.ControlReason reason, Object data) {
                                        if (CLog.sIsEnabled) {
                                            CLog.d(TAG, "onReceive id: " + id + ", reason: " + reason);
                                        }
                                    }

                                    @Override
                                    public void request(ControlHandler handler) {
                                        handler.setData("LBS_MODE", "FIRSTUSE");
                                        ServiceManager.getInstance().registerDevice(handler, ThingsDevice.getServiceType(deviceId), deviceId, null);
                                    }

                                };

                                ControlManager.getInstance().requestControl(control);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }

                        } else {
                            CLog.e(TAG, "onReceive SmartSolnoLia package disabled.");
                        }

                        // close notification drawer
                        try {
                            ExternalUtils.sendBroadcastAll(context,
                                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                    // Runs for every type that has a bundle; a null device id is only logged
                    // inside clearRegistrationNotification.
                    clearRegistrationNotification(deviceId);
                }
            }
        }
    };

    /**
     * On API 33 and above the receiver is registered as not exported, so other apps' broadcasts do
     * not reach it; the prompt intents are limited to this package anyway. Failures are logged.
     */
    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Action and extras of the registration-recommendation broadcast that goes to SOLNOLIA_PACKAGE
     * after a registration prompt is posted; the service id goes under RR_EXTRA_SERVICE_ID.
     */
    private static final String RR_ACTION = "com.lge.lms2.action.REGI_RECOMMENDATION";
    private static final String RR_EXTRA_DEVICE_ID = "com.lge.lms2.extra.EXTRA_DEVICE_ID";
    private static final String RR_EXTRA_SERVICE_TYPE = "com.lge.lms2.extra.EXTRA_SERVICE_TYPE";
    private static final String RR_EXTRA_DEVICE_TYPE = "com.lge.lms2.extra.EXTRA_DEVICE_TYPE";
    private static final String RR_EXTRA_SERVICE_ID = "com.lge.lms2.extra.EXTRA_AD_DATA";
    private static final String RR_EXTRA_MODEL_NAME = "com.lge.lms2.extra.EXTRA_MODEL_NAME";
    private static final String RR_EXTRA_MODEL_CODE = "com.lge.lms2.extra.EXTRA_MODEL_CODE";

    /**
     * Each field is added only when it is non-null, so a missing value reaches the receiver as a
     * missing key, not as a null value.
     */
    private void sendRegistrationRecommendation(Context context, ThingsDevice device) {
        if (context == null || device == null) {
            CLog.e(TAG, "sendRegistrationRecommendation invalid paramater.");
            return;
        }

        Intent intent = new Intent(RR_ACTION);
        intent.setPackage(SOLNOLIA_PACKAGE);

        if (device.getDeviceId() != null) {
            intent.putExtra(RR_EXTRA_DEVICE_ID, device.getDeviceId());
        }

        if (device.getServiceType() != null) {
            intent.putExtra(RR_EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
        }

        if (device.getDeviceType() != null) {
            intent.putExtra(RR_EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
        }

        if (device.getServiceId() != null) {
            intent.putExtra(RR_EXTRA_SERVICE_ID, device.getServiceId());
        }

        if (device.getModelName() != null) {
            intent.putExtra(RR_EXTRA_MODEL_NAME, device.getModelName());
        }

        if (device.getModelCode() != null) {
            intent.putExtra(RR_EXTRA_MODEL_CODE, device.getModelCode());
        }

        ExternalUtils.sendBroadcastAll(context, intent);
    }


    /**
     * Failures are logged; unregistering a receiver that was never registered, for example after
     * initialize returned early, throws, and that is caught here.
     */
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
     * NFC, remote-sound and wireless-charge notifications use the bare prefix as the key, with no
     * caller id, so each category has at most one entry and these clears take no argument.
     */
    public void clearNfcTagNotification() {
        String id = NOTI_ID_NFC + "";
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearNfcTagNotification id: " + id);
        }
        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    /**
     * Accepts a raw id or a key that already has the NOTI_ID_FOREGROUND prefix, matching the keys
     * that makeOnGoingNotification writes.
     */
    public void clearOnGoingNotification(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "clearOnGoingNotification invalid parameter");
            return;
        }

        String id = deviceId;

        if (!id.startsWith(NOTI_ID_FOREGROUND + "")) {
            id = NOTI_ID_FOREGROUND + "_" + id;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearOnGoingNotification id: " + id);
        }

        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    /**
     * Rebuilds the registration key from a device id. A SEAMLESS id that is neither an
     * easy-pairing SSID nor a supported-device id is first rewritten to the SMART_TV id with the
     * same service id. A value that already starts with the registration prefix is used as the key
     * unchanged.
     */
    public void clearRegistrationNotification(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "clearRegistrationNotification invalid parameter");
            return;
        }

        String id = deviceId;
        if (!SolnoliaProductInfo.EasyPairingSsid.isSolnolia(deviceId) &&
                !SupportedDeviceManager.isSupportedDeviceId(deviceId) &&
                ThingsModel.ServiceType.SEAMLESS.equals(ThingsDevice.getServiceType(deviceId))) {
            id = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, ThingsDevice.getServiceId(deviceId));
        }

        if (!id.startsWith(NOTI_ID_REGISTRATION + "")) {
            id = NOTI_ID_REGISTRATION + "_" + id;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearRegistrationNotification id: " + id);
        }

        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    public void clearRemoteSoundNotification() {
        String id = NOTI_ID_REMOTESOUND + "";
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearRemoteSoundNotification id: " + id);
        }
        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    public void clearWirelessChargeTagNotification() {
        String id = NOTI_ID_WIRELESSCHARGE + "";
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearWirelessChargeTagNotification id: " + id);
        }
        mNotificationTable.remove(id);
        cancel(id.hashCode());
    }

    /**
     * Only SOLNOLIA devices clear their common and device-update notifications; other service
     * types are logged and ignored.
     */
    public void deviceRemoved(ThingsModel.ServiceType serviceType, String deviceId) {
        if (serviceType == null || deviceId == null) {
            CLog.e(TAG, "deviceRemoved invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "deviceRemoved serviceType: " + serviceType + ", deviceId: " + deviceId);
        }

        if (serviceType == ThingsModel.ServiceType.SOLNOLIA) {
            clearCommonNotification(deviceId);
            clearCardUpdateNotification(deviceId);
        }
    }

    /**
     * Always adds the prefix, so it expects a raw device id, and unlike
     * clearRegistrationNotification it applies no SEAMLESS to SMART_TV mapping.
     */
    public boolean hasRegistrationNotification(String deviceId) {

        String id = NOTI_ID_REGISTRATION + "_" + deviceId;

        if (mNotificationTable.containsKey(id)) {
            return true;
        }

        return false;
    }

    /**
     * Settings callbacks. A device-list change clears the device-update notifications of disabled
     * ids, a flag change runs handleNotificationFlag, and a registration-device update does
     * nothing here.
     */
    private NotificationSettings.INotificationSettings mListener = new NotificationSettings.INotificationSettings() {
        @Override
        public void onUpdatedDevices() {
            handleDeviceNotification();
        }

        @Override
        public void onUpdatedFlag() {
            handleNotificationFlag();
        }

        @Override
        public void onUpdatedRegiDevices() {
        }
    };

    /**
     * Records whether the interested package is in front. Outside stub mode it also sets the
     * registration channel to default importance while that package is in front and to high
     * importance when it is not.
     */
    private AwarenessListener mAwarenessListener = new AwarenessListener() {
        @Override
        public void onIsInterestPackageResumed(boolean isForeground) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onIsInterestPackageResumed isInterest: " + isForeground);
            }
            mIsInterestedPackageResumed = isForeground;

            if (!NotificationSettings.getInstance().isSmartSolnoliaStub()) {
                changeChannelImportance(!mIsInterestedPackageResumed);
            }
        }
    };

    /**
     * Must run before any make call. If the system notification service is missing it returns
     * before storing the context, which leaves the manager inert. Otherwise it registers the
     * listeners and the receiver, deletes the channels not created here before creating the
     * current ones, and initializes ForegroundServiceManager.
     */
    public synchronized void initialize(Context context, LmsService.LmsServiceListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mNotificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager == null) {
            CLog.e(TAG, "initialize get notification service fail");
            return;
        }

        mContext = context;
        mHandler = new Handler();
        mLmsServiceListener = listener;

        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        NotificationSettings.getInstance().registerListener(mListener);
        registerReceiver();
        deleteNotificationChannel();
        createNotificationChannel(context);
        ForegroundServiceManager.getInstance().initialize();
    }

    /**
     * Posts a first-use registration prompt for a device. The gates run in order: context, device,
     * being at home when useMyPlace is on, the registration flag, the device's disabled-register
     * entry and an existing key, and any failure returns without posting. The tap and the open
     * action broadcast FirstUse; dismissal and the later button broadcast Cancel.
     */
    public void makeFirstUseRegistrationNotification(String id, ThingsDevice device, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeFirstUseRegistrationNotification context is null");
            return;
        }

        if (device == null) {
            CLog.e(TAG, "makeFirstUseRegistrationNotification invalid parameter");
            return;
        }

        if (ConfigManager.getInstance().getConfig().useMyPlace) {
            if (!AwarenessManager.getInstance().isHome()) {
                CLog.w(TAG, "makeFirstUseRegistrationNotification not home");
                return;
            }
        }

        if (!NotificationSettings.getInstance().isUseRegistration()) {
            CLog.w(TAG, "makeRegistrationNotification disabled noti: " + id);
            return;
        }

        if (NotificationSettings.getInstance().isDisableRegister(id)) {
            CLog.w(TAG, "makeRegistrationNotification disabled noti: " + id);
            return;
        }

        // Key form "NOTI_ID_REGISTRATION_id"; the duplicate check, hasRegistrationNotification and
        // clearRegistrationNotification use the same form.
        id = NOTI_ID_REGISTRATION + "_" + id;

        if (mNotificationTable.containsKey(id)) {
            CLog.w(TAG, "makeFirstUseRegistrationNotification already added");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeFirstUseRegistrationNotification id: " + id);
        }

        Notification notification = null;
        Intent goTo;

        goTo = makeSolnoLiaIntent(IUC_GOTO_REGISTRATION, device.getDeviceId(), device.getName(), device.getAlias(),
                device.getDeviceType().getValue(), device.getServiceType().getValue(), device.getModelName());
        String serviceName = mContext.getString(R.string.service_name);
        // The visible device label is the alias followed by the service id in parentheses.
        String str = device.getAlias() + "(" + device.getServiceId() + ")";

        int iconId = R.drawable.tv_ic_notification_solnolia;
        // openIntent and cancelIntent are each wrapped twice, for the actions and for the content
        // and delete intents, and every wrap gets its own request code.
        Intent openIntent = makeIntentToLms(mContext, TYPE_REGISTRATION_FIRST_USE, device, goTo);
        NotificationCompat.Action actionOpen = new NotificationCompat.Action.Builder(iconId,
                serviceName.toUpperCase(Locale.US), makePendingIntentBroadcast(openIntent)).build();
        Intent cancelIntent = makeIntentToLms(mContext, TYPE_REGISTRATION_CANCEL, device, null);
        NotificationCompat.Action actionCancel = new NotificationCompat.Action.Builder(iconId,
                mContext.getString(R.string.sp_com_register_later_NORMAL), makePendingIntentBroadcast(cancelIntent)).build();

        String body = mContext.getString(R.string.sp_tv_new_device_found_NORMAL, str) + "\n" +
                mContext.getString(R.string.sp_tv_new_device_found_detail_NORMAL);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_REGISTRATION)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(makePendingIntentBroadcast(openIntent))
                .setDeleteIntent(makePendingIntentBroadcast(cancelIntent))
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(mContext.getString(R.string.sp_tv_new_device_found_NORMAL, str))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(actionCancel)
                .addAction(actionOpen)
                .setAutoCancel(true);
        notification = builder.build();

        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);

        // Records the device as already prompted so the isDisableRegister gate stops later
        // prompts. A SEAMLESS id that is not a supported-device id is stored in SMART_TV form when
        // it has a service id.
        String deviceId = device.getDeviceId();
        if (!SupportedDeviceManager.isSupportedDeviceId(deviceId) &&
                ThingsModel.ServiceType.SEAMLESS.equals(ThingsDevice.getServiceType(deviceId))) {
            String serviceId = ThingsDevice.getServiceId(deviceId);
            if (serviceId != null) {
                deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, serviceId);
            }
        }
        NotificationSettings.getInstance().addDisableRegister(deviceId);
    }

    /**
     * Posts a media-share notification whose tap starts the caller's activity intent. There is no
     * duplicate check: the same id gives the same key and hash, so the system replaces the earlier
     * notification and the table entry is overwritten.
     */
    public void makeMediaShareNotification(String id, String text, Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeMediaShareNotification context is null");
            return;
        }

        if (TextUtils.isEmpty(text)) {
            CLog.w(TAG, "makeMediaShareNotification empty message");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeMediaShareNotification title: " + id + "message: " + text);
        }

        id = NOTI_ID_MEDIASHARE + "_" + id;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_MEDIASHARE)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);
    }

    /**
     * Posts the single NFC-tag notification. The tap and the settings action each start the
     * caller's intent through separate PendingIntents, and a second call replaces the first
     * because the key is fixed.
     */
    public void makeNfcTagNotification(Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeNfcTagNotification context is null");
            return;
        }

        String body = mContext.getString(R.string.sp_tv_nfc_tag_NORMAL);

        // Returns without posting when the resource string is empty.
        if (TextUtils.isEmpty(body)) {
            CLog.w(TAG, "makeNfcTagNotification empty message");
            return;
        }

        String id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeNfcTagNotification");
        }

        NotificationCompat.Action actionForSolnoliaSetting = new NotificationCompat.Action.Builder(0,
                mContext.getString(R.string.sp_com_register_setting_NORMAL),
                makePendingIntentActivity(intent)).build();
        id = NOTI_ID_NFC + "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(actionForSolnoliaSetting)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);
    }

    /**
     * Posts a persistent notification that cannot be swiped away and alerts only when first
     * posted; its cancel action broadcasts the caller's intent. It is not auto-cancelled, so it
     * stays until clearOnGoingNotification is called with the same id.
     */
    public void makeOnGoingNotification(String id, Intent intent, String message, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeOnGoingNotification context is null");
            return;
        }

        if (TextUtils.isEmpty(message)) {
            CLog.w(TAG, "makeOnGoingNotification empty message" + id);
            return;
        }

        id = NOTI_ID_FOREGROUND + "_" + id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeOnGoingNotification id: " + id);
        }

        NotificationCompat.Action actionCancel = new NotificationCompat.Action.Builder(0,
                mContext.getString(R.string.sp_tv_content_share_allow_cancel_NORMAL),
                makePendingIntentBroadcast(intent)).build();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(actionCancel);

        Notification noti = builder.build();
        mNotificationTable.put(id, noti);
        notify(id.hashCode(), noti);
    }

    /**
     * Posts the standard registration prompt. A tap broadcasts Ok, which launches registration,
     * and dismissal broadcasts Cancel. It uses the same gates and key form as the first-use
     * prompt, then marks the device as prompted and sends the recommendation broadcast.
     */
    public void makeRegistrationNotification(String id, ThingsDevice device, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeRegistrationNotification context is null");
            return;
        }

        if (device == null) {
            CLog.e(TAG, "makeRegistrationNotification invalid parameter");
            return;
        }

        if (ConfigManager.getInstance().getConfig().useMyPlace) {
            if (!AwarenessManager.getInstance().isHome()) {
                CLog.w(TAG, "makeRegistrationNotification not home");
                return;
            }
        }

        if (!NotificationSettings.getInstance().isUseRegistration()) {
            CLog.w(TAG, "makeRegistrationNotification disabled noti: " + id);
            return;
        }

        if (NotificationSettings.getInstance().isDisableRegister(id)) {
            CLog.w(TAG, "makeRegistrationNotification disabled noti: " + id);
            return;
        }

        id = NOTI_ID_REGISTRATION + "_" + id;

        if (mNotificationTable.containsKey(id)) {
            CLog.w(TAG, "makeRegistrationNotification already added");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeRegistrationNotification id: " + id);
        }

        // Refreshes the language before any string resource below is read.
        LanguageManager.getInstance().updateLanguage(mContext);

        Intent intent;
        Intent goTo;

        goTo = makeSolnoLiaIntent(IUC_GOTO_REGISTRATION, device.getDeviceId(), device.getName(), device.getAlias(),
                device.getDeviceType().getValue(), device.getServiceType().getValue(), device.getModelName());
        intent = makeIntentToLms(mContext, TYPE_REGISTRATION_OK, device, goTo);

        Intent cancelIntent;
        cancelIntent = makeIntentToLms(mContext, TYPE_REGISTRATION_CANCEL, device, null);

        int icon = R.drawable.tv_ic_notification_solnolia_trans;
        // getIdentifier returns 0 when the drawable does not exist.
        if (LmsUtil.isVirtualApk(mContext)) {
            // virtual APK uses the plugin icon
            icon = mContext.getResources().getIdentifier("ic_plugin_notification_solnolia_trans", "drawable", mContext.getPackageName());
        }

        String title = mContext.getString(R.string.service_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_REGISTRATION)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(makePendingIntentBroadcast(intent))
                .setDeleteIntent(makePendingIntentBroadcast(cancelIntent))
                .setSmallIcon(icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        // The name falls back from alias to name to model name. If all three are empty the method
        // returns before posting, recording the device or broadcasting.
        String name = device.getAlias();
        if (TextUtils.isEmpty(name)) {
            name = device.getName();
        }

        if (TextUtils.isEmpty(name)) {
            name = device.getModelName();
        }

        if (TextUtils.isEmpty(name)) {
            CLog.w(TAG, "makeRegistrationNotification invalid device info: " + device.getDeviceId());
            return;
        }

        // Below API 24 the notification has no app header, so a title is set: the app name when
        // the package matches the one checked here, the service name otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if ("com.lge.lms2".equals(mContext.getApplicationInfo().packageName)) {
                builder.setContentTitle(mContext.getString(R.string.app_name));
            } else {
                builder.setContentTitle(mContext.getString(R.string.service_name));
            }
        }

        // Priority matters below API 26, where there are no channels. Stub mode keeps the default;
        // otherwise the prompt is high priority unless the interested package is in front, the
        // same rule changeChannelImportance applies to the channel.
        int priority = Notification.PRIORITY_DEFAULT;

        String contentText = "";
        String summary = "";

        if (NotificationSettings.getInstance().isSmartSolnoliaStub()) {
            // SmartSolnoLia stub
            contentText = mContext.getString(R.string.sp_tv_new_device_found_NORMAL, device.getAlias());
            summary = mContext.getString(R.string.sp_tv_new_device_found_NORMAL, device.getAlias()) + "\n" +
                    mContext.getString(R.string.sp_com_need_update_smartthinq_NORMAL);

        } else {
            contentText = mContext.getString(R.string.sp_tv_new_device_found_NORMAL, device.getAlias());
            summary = mContext.getString(R.string.sp_tv_new_device_found_NORMAL, device.getAlias()) + "\n" +
                    mContext.getString(R.string.sp_tv_new_device_found_detail_NORMAL);

            if (mIsInterestedPackageResumed) {
                priority = Notification.PRIORITY_DEFAULT;
            } else {
                priority = Notification.PRIORITY_HIGH;
            }
        }

        // If Notification.PRIORITY_LOW or Notification.PRIORITY_MIN, that's not heads up notification.
        builder.setPriority(priority);
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(summary));

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);
        notify(id.hashCode(), notification);

        // Uses the same prompted-device mapping as the first-use prompt.
        String deviceId = device.getDeviceId();
        if (!SupportedDeviceManager.isSupportedDeviceId(deviceId) &&
                ThingsModel.ServiceType.SEAMLESS.equals(ThingsDevice.getServiceType(deviceId))) {
            String serviceId = ThingsDevice.getServiceId(deviceId);
            if (serviceId != null) {
                deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, serviceId);
            }
        }
        NotificationSettings.getInstance().addDisableRegister(deviceId);

        // Sent only after the notification has been posted.
        sendRegistrationRecommendation(mContext, device);
    }

    /**
     * Posts the single remote-sound notification; its tap opens the card screen for the device.
     * Unlike NFC, an existing entry blocks a new one until clearRemoteSoundNotification runs.
     * device must be non-null and have service and device types.
     */
    public void makeRemoteSoundNotification(ThingsDevice device, String message, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeRemoteSoundNotification context is null");
            return;
        }

        String id, body;

        if (TextUtils.isEmpty(message)) {
            CLog.w(TAG, "makeRemoteSoundNotification empty message");
            return;
        }


        id = NOTI_ID_REMOTESOUND + "";
        if (mNotificationTable.containsKey(id)) {
            CLog.w(TAG, "makeRemoteSoundNotification already added");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeRemoteSoundNotification");
        }
        Intent intentForIUC = makeSolnoLiaIntent(IUC_GOTO_CARD, device.getDeviceId(), device.getName(), device.getAlias(),
                device.getDeviceType().getValue(), device.getServiceType().getValue(), device.getModelName());
        body = message;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intentForIUC))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);
    }

    public void makeCardUpdateNotification(String id, ThingsDevice device, String message, IOnResult onResult) {
    }

    public void makeCommonNotification(String id, ThingsDevice device, String message, IOnResult onResult) {
    }

    /**
     * Posts one notification per URL toss, grouped under a shared summary. The key is
     * NOTI_ID_URL_TOSS followed directly by the URI string, "_" and a running counter, so tosses
     * of the same URL stay separate; an intent without a URI uses the bare prefix. intent and
     * device must be non-null.
     */
    public void makeUrlTossNotification(ThingsDevice device, Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeUrlTossNotification context is null");
            return;
        }

        String id;
        Uri uri = intent.getData();

        if (uri != null) {
            id = uri.toString() + "_" + URLTOSS_ID_COUNT++;
        } else {
            id = "";
        }

        id = NOTI_ID_URL_TOSS + id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeUrlTossNotification");
        }


        String body = mContext.getString(R.string.sp_tv_url_toss_NORMAL, device.getAlias());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setGroup(GROUP_URLTOSS)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);


        // The summary is posted once under a fixed system id and recorded under
        // GROUP_URLTOSS_SUMMARY_ID. Later tosses skip it while that key stays in the table, so its
        // text is the first toss's body.
        id = GROUP_URLTOSS_SUMMARY_ID;

        if (!mNotificationTable.containsKey(id)) {
            builder = new NotificationCompat.Builder(mContext)
                    .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                    .setChannelId(CHANNEL_ID_GENERAL)
                    .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setGroup(GROUP_URLTOSS)
                    .setGroupSummary(true)
                    .setAutoCancel(true);

            notification = builder.build();
            mNotificationTable.put(id, notification);

            // fixed id of the url toss group summary notification
            notify(-333461723, notification);

        }
    }

    /**
     * Posts the single wireless-charge notification, built like the NFC one; a new call replaces
     * the old one.
     */
    public void makeWirelessChargeTagNotification(Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeWirelessChargeTagNotification context is null");
            return;
        }

        String body = mContext.getString(R.string.sp_tv_wireless_charge_tag_NORMAL);

        if (TextUtils.isEmpty(body)) {
            CLog.w(TAG, "makeWirelessChargeTagNotification empty message");
            return;
        }

        String id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeWirelessChargeTagNotification");
        }

        NotificationCompat.Action actionForSolnoliaSetting = new NotificationCompat.Action.Builder(0,
                mContext.getString(R.string.sp_com_register_setting_NORMAL),
                makePendingIntentActivity(intent)).build();
        id = NOTI_ID_WIRELESSCHARGE + "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .addAction(actionForSolnoliaSetting)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        notify(id.hashCode(), notification);
    }

    /**
     * Posts one www item per call under NOTI_ID_WWW plus a running counter, grouped under
     * GROUP_WWW, and posts the group summary if the table does not have it.
     */
    public void makeWwwItemNotification(ThingsDevice device, Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeWwwItemNotification context is null");
            return;
        }

        if (device == null || intent == null) {
            CLog.w(TAG, "makeWwwItemNotification null param device: " + device + ", intent: " + intent);
            return;
        }

        // Example: with the counter at 3 and NOTI_ID_WWW printing as N, the key is "N3"; no "_"
        // separator is used.
        String id = NOTI_ID_WWW + "" + (WWW_ID_COUNT++);
        String body = mContext.getString(R.string.sp_tv_www_item_NORMAL, device.getAlias());

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeWwwNotification");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setGroup(GROUP_WWW)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);
        notify(id.hashCode(), notification);

        if (!mNotificationTable.containsKey(GROUP_WWW_SUMMARY_ID)) {
            makeWwwGroupNotification();
        }
    }

    /**
     * Scene notification without a message. Its key is fixed, so each call replaces the previous
     * scene notification; it joins GROUP_WWW, but this path posts no summary.
     */
    public void makeWwwSceneNotification(ThingsDevice device, Intent intent, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeWwwSceneNotification context is null");
            return;
        }

        if (device == null || intent == null) {
            CLog.w(TAG, "makeWwwSceneNotification null param device: " + device + ", intent: " + intent);
            return;
        }

        String id = NOTI_ID_WWW + "Scene";
        String body = mContext.getString(R.string.sp_tv_www_scene_NORMAL, device.getAlias());

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeWwwSceneNotification");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setGroup(GROUP_WWW)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);
        notify(id.hashCode(), notification);
    }

    /**
     * Scene notification with a caller message; an empty message falls back to the fixed-key
     * overload. Otherwise each call gets a counted key, and the www summary is posted if it is
     * missing.
     */
    public void makeWwwSceneNotification(ThingsDevice device, Intent intent, String message, IOnResult onResult) {
        if (mContext == null) {
            CLog.e(TAG, "makeWwwSceneNotification context is null");
            return;
        }

        if (device == null || intent == null) {
            CLog.w(TAG, "makeWwwSceneNotification null param device: " + device + ", intent: " + intent);
            return;
        }

        if (TextUtils.isEmpty(message)) {
            makeWwwSceneNotification(device, intent, onResult);
            return;
        }

        String id = NOTI_ID_WWW + "Scene" + (WWW_SCENE_ID_COUNT++);
        String body = message;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeWwwSceneNotification");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(makePendingIntentActivity(intent))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setGroup(GROUP_WWW)
                .setAutoCancel(true);

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);
        notify(id.hashCode(), notification);

        if (!mNotificationTable.containsKey(GROUP_WWW_SUMMARY_ID)) {
            makeWwwGroupNotification();
        }
    }

    /**
     * A registration done by control clears the device's prompt; the service type is only checked
     * and logged.
     */
    public void registerDeviceByControl(ThingsModel.ServiceType serviceType, String deviceId) {
        if (serviceType == null || deviceId == null) {
            CLog.e(TAG, "registerDeviceByControl invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDeviceByControl serviceType: " + serviceType + ", deviceId: " + deviceId);
        }

        clearRegistrationNotification(deviceId);
    }

    /**
     * Puts the service into the foreground with this notification, using the key's hash as its id.
     * The notification is stored so updateForegroundNotification can post it again. Nothing
     * happens without a service listener, and failures from the service are logged.
     */
    public void startForegroundNotification(String id, Intent intent, String message) {
        if (mContext == null) {
            CLog.e(TAG, "startForegroundNotification context is null");
            return;
        }

        if (mLmsServiceListener == null) {
            return;
        }

        id = NOTI_ID_FOREGROUND + "_" + id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startForegroundNotification id: " + id);
        }

        NotificationCompat.Action actionCancel = new NotificationCompat.Action.Builder(0,
                mContext.getString(R.string.sp_tv_content_share_allow_cancel_NORMAL),
                makePendingIntentBroadcast(intent)).build();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setColor(mContext.getResources().getColor(R.color.notification_app_name_color))
                .setChannelId(CHANNEL_ID_GENERAL)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentText(message)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .addAction(actionCancel);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if ("com.lge.lms2".equals(mContext.getApplicationInfo().packageName)) {
                builder.setContentTitle(mContext.getString(R.string.app_name));
            } else {
                builder.setContentTitle(mContext.getString(R.string.service_name));
            }
        }

        Notification notification = builder.build();
        mNotificationTable.put(id, notification);

        try {
            Service service = mLmsServiceListener.onGetLmsService();
            service.startForeground(id.hashCode(), notification);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Drops the table entry for the id and calls stopForeground(true), which takes the service out
     * of the foreground and removes its foreground notification; the id selects only the table
     * entry.
     */
    public void stopForeground(String id) {
        if (mLmsServiceListener == null) {
            return;
        }

        id = NOTI_ID_FOREGROUND + "_" + id;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopForeground id: " + id);
        }

        mNotificationTable.remove(id);
        try {
            Service service = mLmsServiceListener.onGetLmsService();
            service.stopForeground(true /*remove notification*/);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Undoes what initialize registered: ForegroundServiceManager, the channels not created here,
     * the receiver and both listeners. Posted notifications and fields are left as they are.
     */
    public synchronized void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        ForegroundServiceManager.getInstance().terminate();

        deleteNotificationChannel();

        unregisterReceiver();
        NotificationSettings.getInstance().unregisterListener(mListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
    }

    /**
     * Unlike deviceRemoved, it clears the common and device-update notifications whatever the
     * service type.
     */
    public void unregisterDeviceByControl(ThingsModel.ServiceType serviceType, String deviceId) {
        if (serviceType == null || deviceId == null) {
            CLog.e(TAG, "unregisterDeviceByControl invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDeviceByControl serviceType: " + serviceType + ", deviceId: " + deviceId);
        }

        clearCommonNotification(deviceId);
        clearCardUpdateNotification(deviceId);
    }

    /**
     * Posts the stored foreground notification again under the same hash through startForeground.
     * It returns without posting when startForegroundNotification never stored one for that id or
     * stopForeground removed it.
     */
    public void updateForegroundNotification(String id) {
        if (mContext == null) {
            CLog.e(TAG, "updateForegroundNotification context is null");
            return;
        }

        if (mLmsServiceListener == null) {
            return;
        }

        String key = NOTI_ID_FOREGROUND + "_" + id;

        Notification notification = mNotificationTable.get(key);

        if (notification == null) {
            CLog.d(TAG, "updateForegroundNotification not exist noti");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateForegroundNotification id: " + key);
        }

        try {
            Service service = mLmsServiceListener.onGetLmsService();
            service.startForeground(key.hashCode(), notification);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
