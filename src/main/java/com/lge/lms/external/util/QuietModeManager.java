package com.lge.lms.external.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lge.bluetooth.LGBluetoothFeatureConfig;
import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.common.CUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * manager of Quiet Mode for BLE scan background
 */
public class QuietModeManager {

    public static final String TAG = QuietModeManager.class.getSimpleName();
    private static QuietModeManager sInstance = new QuietModeManager();
    private static boolean sIsSupportedFeature = false;

    private Thread mQuietModeEnableThread = null;
    private boolean mQuietModeEnableResult = false;
    private Thread mQuietModeDisableThread = null;
    private boolean mQuietModeDisableResult = false;
    private ArrayList<String> mQuietModeIds = new ArrayList<String>();

    private Hashtable<Integer, IQuietModeManager> mListenerTable = new Hashtable<Integer, IQuietModeManager>();
    private Context mContext = null;
    private boolean mIsEnableBleRetry = false;
    private long mEnableBleDelay = 0;

    private QuietModeManager() {
    }

    public static QuietModeManager getInstance() {
        return sInstance;
    }

    /**
     * callback interface of from QuietModeManager
     */
    public interface IQuietModeManager {
        public void onChanged(Boolean enabled);
    }

    private BroadcastReceiver mQmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isSupported() == false) {
                return;
            }

            if (context == null || intent == null) {
                CLog.e(TAG, "onReceive null parameter");
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                CLog.e(TAG, "invalid onReceive action");
                return;
            }

            try {
                if ("android.bluetooth.adapter.action.BLE_STATE_CHANGED".equals(action)) {
                    final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                            Integer.MIN_VALUE);
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "ACTION_BLE_STATE_CHANGED state: " + state);
                    }
                    if (state == BluetoothAdapter.STATE_BLE_ON) {
                        // Set before notifying so the waiter sees true on wake; if no one is
                        // waiting yet, the flag alone lets waitQuietModeOn skip its wait.
                        mQuietModeEnableResult = true;
                        if (mQuietModeEnableThread != null) {
                            synchronized (mQuietModeEnableThread) {
                                try {
                                    mQuietModeEnableThread.notifyAll();
                                }
                                catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                }
                else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                    final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                            Integer.MIN_VALUE);
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "ACTION_STATE_CHANGED state: " + state);
                    }
                    // Only full STATE_OFF ends the disable wait; intermediate states are ignored.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        mQuietModeDisableResult = true;
                        if (mQuietModeDisableThread != null) {
                            synchronized (mQuietModeDisableThread) {
                                try {
                                    mQuietModeDisableThread.notifyAll();
                                }
                                catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                }
            }
            catch (Error e) {
                CLog.exception(TAG, e);
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };

    /**
     * register quiet mode broadcast receiver of state change
     * 
     * @param context context
     */
    private void registerQmBroadcast(Context context) {
        if (isSupported() == false) {
            return;
        }

        if (context == null) {
            CLog.e(TAG, "registerQmBroadcast context is null");
            return;
        }

        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.BLE_STATE_CHANGED");
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mQmBroadcastReceiver, filter);
        }
        catch (Error e) {
            CLog.exception(TAG, e);
        }
        catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * unregister quiet mode broadcast receiver of state change
     * 
     * @param context context
     */
    private void unregisterQmBroadcast(Context context) {
        if (isSupported() == false) {
            return;
        }

        if (context == null) {
            CLog.e(TAG, "unregisterQmBroadcast context is null");
            return;
        }

        try {
            context.unregisterReceiver(mQmBroadcastReceiver);
        }
        catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * set quiet mode broadcast listener for state off
     * 
     * @param context context
     */
    private void setWaitQuietModeOff(Context context) {
        if (isSupported() == false) {
            return;
        }

        mQuietModeDisableResult = false;
        registerQmBroadcast(context);
    }

    /**
     * unset quiet mode broadcast listener for state off
     * 
     * @param context context
     */
    private void unsetWaitQuietModeOff(Context context) {
        if (isSupported() == false) {
            return;
        }

        unregisterQmBroadcast(context);
    }

    /**
     * wait for quiet mode state changed to off on its broadcast for disabling
     */
    private void waitQuietModeOff() {
        if (isSupported() == false) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "waitQuietModeOff");
        }
        // The flag may already be true if the STATE_OFF broadcast arrived between disableBLE() and
        // this check; then no wait happens and the else branch logs even though the state was
        // reached.
        if (mQuietModeDisableResult == false) {
            // The waiting thread itself is the monitor; the receiver notifies the same object, so
            // the field must be set before waiting and cleared afterwards so a late broadcast
            // finds null and skips notifying.
            mQuietModeDisableThread = Thread.currentThread();
            synchronized (mQuietModeDisableThread) {
                try {
                    // The main looper never blocks here, because the broadcast that ends the wait
                    // is delivered on the main thread; on it the method returns at once and the
                    // caller reads the adapter state as it is.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Waits at most 10000 ms; a spurious wakeup or a timeout ends the wait the
                        // same way, so the caller must check the adapter state rather than assume
                        // success.
                        mQuietModeDisableThread.wait(10000);
                    }
                }
                catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mQuietModeDisableThread = null;
        }
        else {
            CLog.e(TAG, "waitQuietModeOff disable fail");
        }
    }

    /**
     * set quiet mode broadcast listener for state on
     * 
     * @param context context
     */
    private void setWaitQuietModeOn(Context context) {
        if (isSupported() == false) {
            return;
        }

        mQuietModeEnableResult = false;
        registerQmBroadcast(context);
    }

    /**
     * unset quiet mode broadcast listener for state on
     * 
     * @param context context
     */
    private void unsetWaitQuietModeOn(Context context) {
        if (isSupported() == false) {
            return;
        }

        unregisterQmBroadcast(context);
    }

    /**
     * wait for quiet mode state changed to on on its broadcast for enabling
     */
    private void waitQuietModeOn() {
        if (isSupported() == false) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "waitQuietModeOn");
        }
        // Same pattern as waitQuietModeOff, with the longer 15000 ms bound because turning BLE on
        // can take longer than turning it off.
        if (mQuietModeEnableResult == false) {
            mQuietModeEnableThread = Thread.currentThread();
            synchronized (mQuietModeEnableThread) {
                try {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        mQuietModeEnableThread.wait(15000);
                    }
                }
                catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mQuietModeEnableThread = null;
        }
        else {
            CLog.e(TAG, "waitQuietModeOn enable fail");
        }
    }

    /**
     * enable Quiet Mode for BLE scan background
     * 
     * @param id unique id which discriminate each action
     * @return true if successful, else false
     */
    public boolean enableQuietMode(String id) {
        if (mContext == null) {
            return false;
        }

        if (isSupported() == false) {
            CLog.w(TAG, "enableQuietMode not supported id: " + id);
            return false;
        }

        if (CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "isLeEnabled") == false) {
            return false;
        }

        if (isAirplaneModeOn(mContext) == true) {
            CLog.w(TAG, "enableQuietMode not supported isAirplaneModeOn id" + id);
            return false;
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            CLog.w(TAG, "enableQuietMode adapter null id: " + id);
            return false;
        }

        // Ids are kept as a set: a repeated enable for the same id is logged but not counted
        // twice, so one disable releases it.
        if (mQuietModeIds.contains(id)) {
            CLog.w(TAG, "enableQuietMode exist id: " + id);
        }
        else {
            mQuietModeIds.add(id);
        }

        try {
            // If LE is already on, there is no broadcast to wait for, so enableBLE is only
            // requested and nothing waits.
            final boolean needWait = !adapter.isLeEnabled();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "enableQuietMode id: " + id + ", needWait: " + needWait
                        + ", isLeEnabled: " + adapter.isLeEnabled() + ", bt state:"
                        + adapter.getState() + ", le state: " + adapter.getLeState());
            }

            if (needWait == false) {
                try {
                    enableBleRetry();
                }
                catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            else {
                try {
                    // The receiver is registered and the result flag cleared before enableBLE, so
                    // a fast BLE_ON broadcast cannot be missed.
                    setWaitQuietModeOn(mContext);
                    if (enableBleRetry()) {
                        waitQuietModeOn();
                    }
                }
                catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                finally {
                    // Always unregisters, even after an exception, so the temporary receiver does
                    // not outlive this call.
                    unsetWaitQuietModeOn(mContext);
                    if (mQuietModeEnableResult == false) {
                        CLog.e(TAG, "enableQuietMode broadcast enable fail id: " + id);
                    }
                }
            }

            // The return value is the adapter's real LE state, not the broadcast flag, so a
            // timed-out wait can still report true.
            return adapter.isLeEnabled();
        }
        catch (Error e) {
            CLog.exception(TAG, e);
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * disable Quiet Mode for BLE scan background
     * 
     * @param id unique id which discriminate each action
     * @return true if the quiet mode is disabled or still held by other ids, else false
     */
    public boolean disableQuietMode(String id) {
        // Checked before the context, so a manager that was never initialized returns false
        // without logging.
        if (isSupportedFeature() == false) {
            return false;
        }

        if (mContext == null) {
            return false;
        }

        if (isSupported() == false) {
            CLog.w(TAG, "disableQuietMode not supported id: " + id);
            return false;
        }

        if (CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "isLeEnabled") == false ||
                CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "disableBLE") == false) {
            return false;
        }

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            CLog.w(TAG, "disableQuietMode adapter null id: " + id);
            return false;
        }

        // An unknown id returns false and leaves the other holders untouched.
        if (mQuietModeIds.remove(id) == false) {
            CLog.w(TAG, "disableQuietMode not exist id: " + id);
            return false;
        }

        // BLE stays on while any other id still holds quiet mode; only the last holder actually
        // disables it, and the others get true.
        if (mQuietModeIds.isEmpty() == false) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "disableQuietMode has ids: " + mQuietModeIds.size());
            }
            return true;
        }

        boolean result = false;
        try {
            // Only STATE_BLE_ON leads to a wait for STATE_OFF; in any other state disableBLE is
            // just requested and true is returned without confirmation.
            final boolean needWait = (adapter.getState() == BluetoothAdapter.STATE_BLE_ON);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "disableQuietMode id: " + id + ", needWait: " + needWait
                        + ", isLeEnabled: " + adapter.isLeEnabled() + ", bt state:"
                        + adapter.getState() + ", le state: " + adapter.getLeState());
            }

            if (needWait == false) {
                // Cancels a retry loop that may still be running in enableBleRetry so it cannot
                // turn BLE back on after this disable.
                cancelBleRetry();
                try {
                    adapter.disableBLE();
                }
                catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return true;
            }
            else {
                try {
                    setWaitQuietModeOff(mContext);
                    // Cancellation happens after the receiver is registered but before disableBLE,
                    // keeping the same no-missed-broadcast order as the enable path.
                    cancelBleRetry();
                    if (adapter.disableBLE()) {
                        waitQuietModeOff();
                    }
                }
                catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                finally {
                    unsetWaitQuietModeOff(mContext);
                    // Success means the adapter really reached STATE_OFF, regardless of whether
                    // the broadcast was seen.
                    result = (adapter.getState() == BluetoothAdapter.STATE_OFF) ? true : false;
                    if (mQuietModeDisableResult == false) {
                        CLog.e(TAG, "disableQuietMode disable result fail id: " + id);
                    }
                }
            }
        }
        catch (Error e) {
            CLog.exception(TAG, e);
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return result;
    }

    /**
     * try to enable BLE repeatedly until it succeeds, is cancelled or times out
     * 
     * @return true if the BLE enable request succeeded, else false
     */
    public boolean enableBleRetry() {
        if (isSupported() == false) {
            return false;
        }

        boolean hasMethod = CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "enableBLE");
        if (hasMethod == false) {
            return false;
        }

        if (mIsEnableBleRetry == true) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "enableBleRetry update delay");
            }
        }

        // A new call restarts the 10000 ms budget; a loop already running in another thread shares
        // these fields, so its counter is reset too.
        mEnableBleDelay = 0;
        mIsEnableBleRetry = true;
        // With 1000 ms sleeps this gives about 10 attempts, e.g. delays 0, 1000, ... 9000, before
        // giving up.
        for (; (mEnableBleDelay < 10000) && (mIsEnableBleRetry == true);) {
            final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                try {
                    if (adapter.enableBLE()) {
                        mIsEnableBleRetry = false;
                        return true;
                    }
                }
                catch (Error e) {
                    CLog.exception(TAG, e);
                }
                catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            // cancelBleRetry from another thread ends the loop between attempts without waiting
            // for the full timeout.
            if (mIsEnableBleRetry == false) {
                break;
            }

            try {
                Thread.sleep(1000);
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }

            // Counts nominal sleep time, not elapsed time, so an interrupted sleep still uses up
            // 1000 ms of the budget.
            mEnableBleDelay += 1000;
        }

        // Reached on timeout or cancel; clears the flag so a later cancel has nothing to stop.
        mIsEnableBleRetry = false;
        return false;
    }

    /**
     * cancel the running BLE enable retry
     */
    public void cancelBleRetry() {
        if (isSupported() == false) {
            return;
        }

        mIsEnableBleRetry = false;
    }

    private boolean mIsBleEnabled = false;

    /**
     * Notifies every registered listener on the broadcast thread; a null or failing element stops
     * the rest of the walk.
     */
    private void onChanged(boolean enabled) {
        if (isSupported() == false) {
            return;
        }

        try {
            for (final Enumeration<IQuietModeManager> e = mListenerTable.elements();
                    e.hasMoreElements();) {
                IQuietModeManager listener = null;
                try {
                    listener = e.nextElement();
                }
                catch (Exception exception) {
                    CLog.exception(TAG, exception);
                    return;
                }

                if (listener == null) {
                    return;
                }

                listener.onChanged(enabled);
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * check the quiet mode feature is enabled
     * 
     * @return if this feature is enabled, true, for else, false
     */
    public boolean isEnabled() {
        if (isSupported() == false) {
            return false;
        }


        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }

        try {
            if (CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "isLeEnabled")) {
                return adapter.isLeEnabled();
            }
        }
        catch (Error e) {
            CLog.exception(TAG, e);
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isSupported() == false) {
                return;
            }

            if (context == null || intent == null) {
                CLog.e(TAG, "onReceive null parameter");
                return;
            }

            final String action = intent.getAction();
            if (action == null) {
                CLog.e(TAG, "invalid onReceive action");
                return;
            }

            try {
                if ("android.bluetooth.adapter.action.BLE_STATE_CHANGED".equals(action)) {
                    final int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE",
                            Integer.MIN_VALUE);

                    boolean enabled = false;
                    boolean isChanged = false;

                    // STATE_ON and STATE_BLE_ON both count as enabled; other transitional states
                    // leave the stored value unchanged.
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                        case BluetoothAdapter.STATE_BLE_ON:
                            enabled = true;
                            isChanged = true;
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            enabled = false;
                            isChanged = true;
                            break;
                    }

                    if (isChanged) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onReceive action: " + action + ", state: " + state
                                    + ", current: " + enabled + ", before: " + mIsBleEnabled);
                        }

                        // Listeners hear only real transitions, compared against the value seeded
                        // in registerBroadcast.
                        if (mIsBleEnabled != enabled) {
                            mIsBleEnabled = enabled;
                            onChanged(enabled);
                        }
                    }
                }
            }
            catch (Error e) {
                CLog.exception(TAG, e);
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };

    /**
     * register listener for QuietModeManager
     * 
     * @param listener listener of user
     */
    public void registerListener(IQuietModeManager listener) {
        if (isSupported() == false) {
            return;
        }

        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        synchronized (mListenerTable) {
            // Keyed by hashCode, so registering the same listener twice keeps one entry, and two
            // listeners with equal hash codes replace each other.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    /**
     * unregister listener for QuietModeManager
     * 
     * @param listener listener of user
     */
    public void unregisterListener(IQuietModeManager listener) {
        if (isSupported() == false) {
            return;
        }

        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized (mListenerTable) {
            // Removal is also by hashCode, so it can remove a different listener with the same
            // hash code.
            final IQuietModeManager removed = mListenerTable.remove(listener.hashCode());
            if (removed == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    /**
     * A null context skips the system-uid check, so support then depends only on the build, SDK
     * level and class presence.
     */
    private static boolean isSupportedFeature(Context context) {
        if (CBuild.isLGE() == false) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (CUtil.isClass("com.lge.bluetooth.LGBluetoothFeatureConfig") == false) {
            return false;
        }

        if (context != null && ExternalUtils.isSystemUid(context) == false) {
            return false;
        }

        return true;
    }

    /**
     * initialize this module
     * 
     * @param context context
     */
    public void initialize(Context context) {
        // The static flag is recomputed on every initialize, and every other entry point reads it,
        // so nothing works before this call.
        sIsSupportedFeature = isSupportedFeature(context);
        if (isSupported() == false) {
            CLog.w(TAG, "initialize not supported");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        // Stored only when supported; enableQuietMode and disableQuietMode return false while it
        // is null.
        mContext = context;

        registerBroadcast(context);
    }

    /**
     * terminate this module
     */
    public void terminate() {
        if (isSupported() == false) {
            CLog.w(TAG, "terminate not supported");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Unregisters the long-lived receiver, then forgets all holders and listeners without
        // disabling BLE.
        unregisterBroadcast(mContext);

        mContext = null;
        mQuietModeIds.clear();
        synchronized (mListenerTable) {
            mListenerTable.clear();
        }
    }

    /**
     * check the background BLE scan is supported
     * 
     * @return if the background BLE scan is supported, true, for else, false
     */
    public boolean isSupportScan() {
        if (isSupportedFeature() == false) {
            return false;
        }

        try {
            final boolean isLgClass = CUtil.isClass("com.lge.bluetooth.LGBluetoothFeatureConfig");
            if (isLgClass) {
                final Method method = LGBluetoothFeatureConfig.class.getMethod(
                        "isSupportBackgroundBleScan");
                // getMethod throws rather than returning null when the method is missing, so that
                // case ends in the catch and returns false.
                if (method == null) {
                    return false;
                }

                final boolean isSupported = LGBluetoothFeatureConfig.isSupportBackgroundBleScan();
                if (isSupported == false) {
                    CLog.w(TAG, "isSupportScan : " + isSupported);
                }

                return isSupported;
            }
        }
        catch (Error e) {
            CLog.h(TAG, e);
        }
        catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }

    /**
     * check the quiet mode feature is supported
     * 
     * @return if this feature is supported, true, for else, false
     */
    public boolean isSupported() {
        // Combines the cached build and uid check with the vendor feature query; almost every
        // public method gates on this.
        if (isSupportedFeature() == false) {
            return false;
        }

        try {
            boolean isLgClass = CUtil.isClass("com.lge.bluetooth.LGBluetoothFeatureConfig");
            if (isLgClass) {
                Method method = LGBluetoothFeatureConfig.class.getMethod(
                        "isSupportBackgroundBle");
                if (method == null) {
                    return false;
                }

                boolean isSupported = LGBluetoothFeatureConfig
                        .isSupportBackgroundBle();
                if (isSupported == false) {
                    CLog.w(TAG, "isSupported : " + isSupported);
                }

                return isSupported;
            }
        }
        catch (Error e) {
            CLog.h(TAG, e);
        }
        catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }

    private static boolean isSupportedFeature() {
        return sIsSupportedFeature;
    }

    /**
     * Reads the airplane-mode key through Settings.System although the key is declared in
     * Settings.Global; any nonzero value counts as on.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * register broadcast receiver of state change
     * 
     * @param context context
     */
    private void registerBroadcast(Context context) {
        if (isSupported() == false) {
            return;
        }

        if (context == null) {
            CLog.e(TAG, "registerBroadcast context is null");
            return;
        }

        // Seeds the last known state before registering so the first broadcast is compared against
        // reality rather than the default false.
        mIsBleEnabled = isEnabled();

        try {
            final IntentFilter filter = new IntentFilter();
            // This receiver listens only to the BLE state action, unlike the temporary one used
            // while waiting, which also listens to the classic state action.
            filter.addAction("android.bluetooth.adapter.action.BLE_STATE_CHANGED");
            context.registerReceiver(mBroadcastReceiver, filter);
        }
        catch (Error e) {
            CLog.exception(TAG, e);
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * unregister broadcast receiver of state change
     * 
     * @param context context
     */
    private void unregisterBroadcast(Context context) {
        if (isSupported() == false) {
            return;
        }

        if (context == null) {
            CLog.e(TAG, "unregisterBroadcast context is null");
            return;
        }

        try {
            context.unregisterReceiver(mBroadcastReceiver);
        }
        catch (Exception e) {
            CLog.h(TAG, e);
        }
    }
}
