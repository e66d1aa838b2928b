package com.lge.lms.util;

import android.content.Context;

import com.lge.lms.database.MatchedDb;
import com.lge.lms.database.MatchedDb.MatchedInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Process-wide cache of matched device records, keyed by Bluetooth address and mirrored into
 * MatchedDb. At most MAX_DEVICE_INFO entries are kept. initialize must run before use, because the
 * database calls need mContext.
 */
public class MatchDataManager {
    public static final String TAG = MatchDataManager.class.getSimpleName();
    
    /**
     * Cap on cached entries. Once it is exceeded, addInfo evicts entries one at a time from both
     * the map and the database.
     */
    private static final int MAX_DEVICE_INFO = 500;
    private static MatchDataManager sInstance = new MatchDataManager();
    
    private Hashtable<String, MatchedData> mMatchInfos = new Hashtable<String, MatchedData>();
    private Context mContext = null;
    
    private class MatchedData {
        long mAccessTime = 0;
        MatchedInfo mMatchedInfo = null;
        
        MatchedData(long accessTime, MatchedInfo matchedInfo) {
            mAccessTime = accessTime;;
            mMatchedInfo = matchedInfo;;
        }
    }
    
    private MatchDataManager() {
    }
    
    public static MatchDataManager getInstance() {
        return sInstance;
    }
    
    public void initialize(Context context) {
        mContext = context;
        // Every entry loaded at startup gets the same load time as its access time. The addInfo
        // loop is the only place that reads mAccessTime.
        ArrayList<MatchedInfo> matchedInfos = MatchedDb.getInfos(context, 0, 0);
        if (matchedInfos != null) {
            for (MatchedInfo info : matchedInfos) {
                mMatchInfos.put(info.btAddress, new MatchedData(System.currentTimeMillis(), info));
            }
        }
    }
    
    public void terminate() {
        mContext = null;
        mMatchInfos.clear();
    }
    
    /**
     * Returns the Bluetooth key of the first record whose isMatched accepts the address. Hashtable
     * iteration order is unspecified, so if several records match, the one returned is arbitrary.
     */
    public String getGroupAddress(String deviceAddress) {
        // Iterating values() is not covered by Hashtable's own per-call locking, so the map lock
        // is held for the whole walk.
        synchronized (mMatchInfos) {
            Collection<MatchedData> infos = mMatchInfos.values();
            for (MatchedData info : infos) {
                if (info.mMatchedInfo.isMatched(deviceAddress)) {
                    return info.mMatchedInfo.btAddress;
                }
            }
        }
        
        return null;
    }

    public void removeDeviceInfo(String address) {
        mMatchInfos.remove(address);
        MatchedDb.deleteInfo(mContext, address);
    }

    public void clearDeviceInfo() {
        mMatchInfos.clear();
        MatchedDb.deleteAll(mContext);
    }

    public MatchedInfo getInfo(String address) {
        MatchedData matchedData = mMatchInfos.get(address);
        return matchedData != null ? matchedData.mMatchedInfo : null;
    }

    /**
     * Merges into an existing record field by field. Null strings and negative isAllow or
     * isWakeUpRegistration values mean "leave unchanged", so a caller cannot clear a field this
     * way. A new address stores the passed object itself.
     */
    public void addInfo(MatchedInfo deviceInfo) {
        if (deviceInfo == null || deviceInfo.btAddress == null) {
            return;
        }
        
        
        synchronized (mMatchInfos) {
            MatchedData matchedData = mMatchInfos.get(deviceInfo.btAddress);
            if (matchedData != null) {
                if (deviceInfo.wifiAddress != null) {
                    matchedData.mMatchedInfo.wifiAddress = deviceInfo.wifiAddress;
                }
                if (deviceInfo.p2pAddress != null) {
                    matchedData.mMatchedInfo.p2pAddress = deviceInfo.p2pAddress;
                }
                if (deviceInfo.uuid != null) {
                    matchedData.mMatchedInfo.uuid = deviceInfo.uuid;
                }
                if (deviceInfo.tvPlusUuid != null) {
                    matchedData.mMatchedInfo.tvPlusUuid = deviceInfo.tvPlusUuid;
                }
                if (deviceInfo.isAllow >= 0) {
                    matchedData.mMatchedInfo.isAllow = deviceInfo.isAllow;
                }
                if (deviceInfo.name != null) {
                    matchedData.mMatchedInfo.name = deviceInfo.name;
                }
                if (deviceInfo.isWakeUpRegistration >= 0) {
                    matchedData.mMatchedInfo.isWakeUpRegistration = deviceInfo.isWakeUpRegistration;
                }
                if (deviceInfo.deviceInfo != null) {
                    matchedData.mMatchedInfo.deviceInfo = deviceInfo.deviceInfo;
                }
            }
            if (matchedData != null) {
                MatchedDb.setInfo(mContext, matchedData.mMatchedInfo);
            } else {
                mMatchInfos.put(deviceInfo.btAddress,
                        new MatchedData(System.currentTimeMillis(), deviceInfo));
                MatchedDb.setInfo(mContext, deviceInfo);
            }
        }
        
        // Eviction is a separate locked step. Another thread's insert may land between the two
        // blocks, and the loop still brings the size back to the cap.
        synchronized(mMatchInfos) {
            while(mMatchInfos.size() > MAX_DEVICE_INFO) {
                long latestUnregistered = -1;
                long latest = -1;
                
                String latestUnregisteredKey = null;
                String latestKey = null;
                
                Set<Entry<String, MatchedData>> infos = mMatchInfos.entrySet();
                // Each pass picks a candidate among records not registered for wake-up, and also
                // tracks a fallback over all records.
                for(Entry<String, MatchedData> info : infos) {
                    if (latest < 0 || latest > info.getValue().mAccessTime) {
                        latest = info.getValue().mAccessTime;
                        latestKey = info.getKey();
                    }
                    // entries registered for wake-up are evicted only as a last resort
                    if (latestUnregistered >= 0 && latestUnregistered <= info.getValue().mAccessTime) {
                        continue;
                    }
                    if (info.getValue().mMatchedInfo.isWakeUpRegistration == 1) {
                        continue;
                    }
                    latestUnregistered = info.getValue().mAccessTime;
                    latestUnregisteredKey = info.getKey();
                }
                if (latestUnregisteredKey != null) {
                    mMatchInfos.remove(latestUnregisteredKey);
                    MatchedDb.deleteInfo(mContext, latestUnregisteredKey);
                } else if (latestKey != null) {
                    mMatchInfos.remove(latestKey);
                    MatchedDb.deleteInfo(mContext, latestKey);
                } else {
                    // Reached only when the map is empty, which stops the loop from spinning.
                    break;
                }
            }
        }
    }

    /**
     * Changes only a cached record. An unknown address leaves the database untouched. The state is
     * stored as 1 or 0 to match the integer field.
     */
    public void updateIsWakeUpRegistartionInfo(String address, boolean state) {
        MatchedData matchedData = mMatchInfos.get(address);
        if (matchedData != null) {
            matchedData.mMatchedInfo.isWakeUpRegistration = state ? 1 : 0;
            MatchedDb.updateIsWakeUpRegistartionInfo(mContext, address, state);
        }
    }
}
