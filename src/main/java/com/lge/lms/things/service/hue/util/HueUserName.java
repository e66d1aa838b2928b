package com.lge.lms.things.service.hue.util;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.security.InfoManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Caches and persists Hue user names under one key; every access takes sLock so reads and writes
 * of the store and cache do not interleave.
 */
public class HueUserName {
    public static final String TAG = HueUserName.class.getSimpleName();
    private static final String KEY_HUE_USERNAME = "key.hue.username";

    public static class UserNameInfo implements Serializable {
        public String id;
        public String userName;
        public String address;
    }

    public static class UserNameInfos implements Serializable {
        public List<UserNameInfo> infos = new ArrayList<>();
    }

    private static UserNameInfos sHueInfo = null;
    private static Lock sLock = new ReentrantLock();

    /**
     * Only the stored bytes are removed; the cached sHueInfo is kept until getInfo next finds
     * stored data.
     */
    public static void clear() {
        try {
            sLock.lock();
            InfoManager.getInstance().clear(KEY_HUE_USERNAME);
        } finally {
            sLock.unlock();
        }
    }

    public static UserNameInfos getInfo() {
        try {
            sLock.lock();
            // A stored value always replaces the cached one; if nothing is stored, the last cached
            // value is returned unchanged.
            byte[] values = InfoManager.getInstance().getByteData(KEY_HUE_USERNAME);
            if (values != null) {
                try {
                    sHueInfo = (UserNameInfos) CUtil.convertFromBytes(values);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                    sHueInfo = null;
                    InfoManager.getInstance().clear(KEY_HUE_USERNAME);
                }
            }
            return sHueInfo;
        } finally {
            sLock.unlock();
        }
    }

    /**
     * A null argument is ignored, so this cannot be used to clear the store; use clear() for that.
     */
    public static void updateInfo(UserNameInfos info) {
        if(info == null){
            return;
        }
        try {
            sLock.lock();
            sHueInfo = info;
            InfoManager.getInstance().setByteData(KEY_HUE_USERNAME, CUtil.convertToBytes(sHueInfo));

        } finally {
            sLock.unlock();
        }
    }
}
