package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.firstuse.FirstUseManager;

public class ConnectSdkRegisterHelper {
    private static final String TAG = ConnectSdkRegisterHelper.class.getSimpleName();
    private static final String TAG_WAIT_ACCOUNT_SYNC = "tag_wait_account_sync";
    private static final String KEY_CONTROL_REASON_RESULT = "key_controlreson_result";

    /**
     * Returns null for bad input, missing SDX header info, an unsupported country or a SolnoLia
     * account that is not logged in; an exception after the feature is built returns it only
     * partly set.
     */
    public static ThingsFeature.AccountSync makeAccountSyncFeature(ControlHandler ch, ConnectableDevice cd, boolean isRegister) {
        if (ch == null || cd == null) {
            CLog.w(TAG, "makeAccountSyncFeature invalid Param ch: " + ch + ", cd: " + cd);
            return null;
        }

        ThingsFeature.AccountSync accountSync = null;
        try {
            ConnectSdkUtils.SDXHeaderInfo sdxHeaderInfo = ConnectSdkUtils.getSDXHeaderInfo(ch, cd);
            if (sdxHeaderInfo == null) {
                CLog.e(TAG, "makeAccountSyncFeature getSDXHeaderInfo fail");
                return null;
            }

            if (!ConnectSdkUtils.isSupportedLGAccountSync(cd, sdxHeaderInfo.country)) {
                if (CLog.sIsEnabled) CLog.w(TAG, "makeAccountSyncFeature accountSync not supported country: " + sdxHeaderInfo.country);
                return null;
            }

            ThingsAccount account = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
            if (account == null || account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
                CLog.w(TAG, "makeAccountSyncFeature account not login");
                return null;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "makeAccountSyncFeature id: " + cd.getId() + ", skipCheckRegistered: " + isRegister);

            ThingsFeature.AccountValue accountValue = new ThingsFeature.AccountValue(account.getUserNo(), account.getUserId(), account.getDisplayName(), account.getUserName(), account.getCountryCode());

            accountSync = new ThingsFeature.AccountSync(true, accountValue);

            String ricCode = ConnectSdkUtils.getRicCode(ch, cd);
            // Request type is set only for AI speaker support: 1 for account sync only, else 0;
            // otherwise the feature's default stays.
            if (ConnectSdkUtils.isSupportedAISpeaker(cd, sdxHeaderInfo.country, sdxHeaderInfo.product, sdxHeaderInfo.platform, sdxHeaderInfo.model, sdxHeaderInfo.fck, sdxHeaderInfo.brand, ricCode)) {
                accountSync.setIsSupportAISpeaker(true);
                if (ConnectSdkUtils.isAccountSyncOnly(cd)) {
                    accountSync.setRequestType(1);
                } else {
                    accountSync.setRequestType(0);
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return accountSync;
    }

    /**
     * Blocks the calling thread for up to 30 seconds, so it must not run on the main thread.
     */
    public static ControlReason registerLGAccount(Context context, ControlHandler ch, ThingsDevice td, ConnectableDevice cd, ThingsFeature.AccountSync accountSync, boolean isFirstConnection) {
        if (context == null || ch == null || td == null || cd == null || accountSync == null) {
            CLog.w(TAG, "registerLGAccount invalid Param context: " + context + ", ch: " + ch + ", td: " + td + ", cd: " + cd);
            return ControlReason.UNKNOWN;
        }

        ThingsAccount account = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
        if (account == null || account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            CLog.w(TAG, "registerLGAccount getAccount failed thingsAccount: " + account);
            return ControlReason.UNKNOWN;
        }

        final boolean isSupportAISpeaker = accountSync.getIsSupportAISpeaker();
        final int requestType = accountSync.getRequestType();

        if (CLog.sIsEnabled) CLog.d(TAG, "registerLGAccount id: " + td.getDeviceId() + ", isFirstUse: " + isFirstConnection + ", isSupportAISpeaker: " + isSupportAISpeaker + ", requestType: " + requestType);

        ControlReason result = ControlReason.UNKNOWN;
        try {
            // Paired with complete() in the finally block, so the first-use session always ends,
            // even on an exception.
            FirstUseManager.getInstance().ping(cd);

            // Seeds the slot with UNKNOWN before the sync starts, so a callback arriving at any
            // time overwrites a known baseline.
            ch.setData(KEY_CONTROL_REASON_RESULT, result);

            if (isFirstConnection) {
                AccountSyncManager.getInstance().syncAccountBackground(ch, context, cd, isSupportAISpeaker, requestType, new AccountSyncManager.IAccountSyncManager() {
                    @Override
                    public void onResult(boolean isSuccess, ThingsModel.ControlReason reason) {
                        if (CLog.sIsEnabled) CLog.d(TAG, "registerLGAccount onResult result: " + isSuccess + ", reason: " + reason);

                        ch.setData(KEY_CONTROL_REASON_RESULT, reason);
                        ch.notifyPrepare(TAG_WAIT_ACCOUNT_SYNC);
                    }
                });
            } else {
                AccountSyncManager.getInstance().syncAccount(ch, context, cd, true, isSupportAISpeaker, requestType, "TV", new AccountSyncManager.IAccountSyncManager() {
                    @Override
                    public void onResult(boolean isSuccess, ThingsModel.ControlReason reason) {
                        if (CLog.sIsEnabled) CLog.d(TAG, "registerLGAccount onResult result: " + isSuccess + ", reason: " + reason);

                        ch.setData(KEY_CONTROL_REASON_RESULT, reason);
                        ch.notifyPrepare(TAG_WAIT_ACCOUNT_SYNC);
                    }
                });
            }

            // Waits only while the slot still holds UNKNOWN; a callback that already ran on this
            // thread would otherwise make the wait last the full timeout.
            if (result.equals(ch.getData(KEY_CONTROL_REASON_RESULT))) {
                // 30 * 1000 ms = 30 s; on timeout the slot stays UNKNOWN and the method returns
                // UNKNOWN.
                ch.waitPrepare(30 * 1000l, TAG_WAIT_ACCOUNT_SYNC); //timeout 30s
            }

            if (ch.isCanceled() || ch.isFinished()) {
                return ControlReason.CANCELED;
            } else if (ControlReason.SUCCESS.equals(ch.getData(KEY_CONTROL_REASON_RESULT))) {
                result = ControlReason.SUCCESS;
            } else if (ControlReason.ACCESS_DENIED.equals(ch.getData(KEY_CONTROL_REASON_RESULT))) {
                result = ControlReason.REQUEST_CONFIRMATION;
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            FirstUseManager.getInstance().complete(cd);
        }

        // Checked again after the try, since cancel or finish may occur during the wait or an
        // exception and must win over any result.
        if (ch.isCanceled() || ch.isFinished()) {
            result = ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerLGAccount end id: " + td.getDeviceId() + " result : " + result);

        return result;
    }
}
