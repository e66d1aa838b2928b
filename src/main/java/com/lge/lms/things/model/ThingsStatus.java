package com.lge.lms.things.model;

import android.os.RemoteException;

import com.lge.common.CLog;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.serviceapi.IThingsService;

import java.util.Hashtable;

public class ThingsStatus {

    /**
     * Bit flags combined with OR in mNotificationFlag. For example, NORMAL | DEVICE = 0x05.
     */
    public static final int FLAG_NOTIFICATION_NORMAL                = 0x01;
    public static final int FLAG_NOTIFICATION_REGISTRATION          = 0x02;
    public static final int FLAG_NOTIFICATION_DEVICE                = 0x04;

    /**
     * All three notifications start enabled, so the flag is 0x07 until setNotificationFlag
     * replaces the whole value.
     */
    private int mNotificationFlag   = FLAG_NOTIFICATION_NORMAL | FLAG_NOTIFICATION_REGISTRATION | FLAG_NOTIFICATION_DEVICE;
    private Hashtable<String, Boolean>  mNotificationDeviceInfoTable = new Hashtable<String, Boolean>();
    private boolean mIsUseVoiceUnlockByTv = false;
    private String mHomeApInfo = null;

    public String getHomeApInfo() {
        return mHomeApInfo;
    }

    /**
     * Returns the stored table itself, so changes made by callers show up in this object.
     */
    public Hashtable<String, Boolean> getNotificationDeviceInfo() {
        return mNotificationDeviceInfoTable;
    }

    public int getNotificationFlag() {
        return mNotificationFlag;
    }

    public boolean isUseVoiceUnlockByTv() {
        return mIsUseVoiceUnlockByTv;
    }

    public void setHomeApInfo(String homeApInfo) {
        mHomeApInfo = homeApInfo;
    }

    public void setIsUseVoiceUnlockByTv(boolean isUseVoiceUnlockByTv) {
        mIsUseVoiceUnlockByTv = isUseVoiceUnlockByTv;
    }

    /**
     * Keeps the given reference, and null is accepted. After a null, getNotificationDeviceInfo
     * returns null.
     */
    public void setNotificationDeviceInfo(Hashtable<String, Boolean> deviceInfo) {
        mNotificationDeviceInfoTable = deviceInfo;
    }

    public void setNotificationFlag(int flag) {
        mNotificationFlag = flag;
    }

    /** The current flags with the given bits added, e.g. to pass to setNotificationFlag. */
    public int addNotificationFlag(int flag) {
        return mNotificationFlag | flag;
    }

    /** Sets the flags and sends this status to the service of a connected client. */
    public void setNotificationFlag(ApiClient apiClient, int flag) {
        mNotificationFlag = flag;
        IThingsService service = apiClient == null ? null : apiClient.getThingsService();
        if (service == null) return;
        try {
            service.setStatus(ThingsModelUtil.convertThingsStatus(this));
        } catch (RemoteException e) {
            CLog.exception("ThingsStatus", e);
        }
    }
    
    @Override
    public String toString() {
        // Only the flag and the voice unlock setting are printed. The home AP info and the device
        // table are left out.
        return new StringBuffer()
                .append("ThingsStatus")
                .append("[NotificationFlag: ")
                .append(mNotificationFlag)
                .append("IsUseVoiceUnlockByTv: ")
                .append(mIsUseVoiceUnlockByTv)
                .append("]").toString();
    }
}
