package com.lge.lms.awareness.lg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.lge.PosClusteringApi.MyPlaceEngineAPI;
import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Tracks the in/out status of HOME places per cluster id from broadcasts, once initialize has
 * registered the receiver.
 */
public class MyPlaceHandler {
    public static final String TAG = MyPlaceHandler.class.getSimpleName();

    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;
    private MyPlaceEngineAPI mMyPlaceEngineAPI = null;
    
    public class MyPlaceInfo {
        public int id;
        public Place place;
        public Status status;
    }
    
    private Hashtable<Integer, MyPlaceInfo> myPlaceInfos = new Hashtable<Integer, MyPlaceInfo>();
    
    private IMyPlaceHandler mListener = null; 
    
    public interface IMyPlaceHandler {
        void onUpdateMyPlaceInfo(MyPlaceInfo info);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            if (paramIntent == null) {
                return;
            }

            String action = paramIntent.getAction();
            
            // Only statusChanged is handled; homeDetected and homeChanged are registered but fall
            // through without effect.
            if (action != null && "com.lge.myplace.statusChanged".equals(action)) {
                // (1) Cluster Id를 추출한다.
                int id = paramIntent.getIntExtra("clusterId", -1);
                // (2) Cluster에 해당하는 태그정보를 추출한다.
                String strTagType = paramIntent.getStringExtra("tag");
                // (3) 태그의 IN/OUT 상태를 추출한다.
                String strStatus = paramIntent.getStringExtra("status");
                
                if (CLog.sIsEnabled) CLog.d(TAG, "onReceive ACTION_FOR_INOUT_NOTI clusterId: " + id + ", tagInfo: " + strTagType + ", status: " + strStatus);
                
                // (4) 우리는 Place에 관한것만 필요하다.
                if (Place.getInstance(strTagType) == Place.UNKNOWN) {
                    return;
                }
                
                // The existing entry is reused and updated in place, so objects already handed to
                // the listener or returned by getInfos change too.
                MyPlaceInfo info = myPlaceInfos.get(id);
                if (info == null) {
                    info = new MyPlaceInfo();
                }
                
                info.id = id;
                info.place = Place.getInstance(strTagType);
                // Any status other than exactly "IN", including null, is recorded as OUT.
                info.status = Status.getInstance(strStatus);
                
                myPlaceInfos.put(id, info);
                
                // The listener runs on the thread delivering the broadcast.
                if (mListener != null) {
                    mListener.onUpdateMyPlaceInfo(info);
                }
            }
        }
    };
    
    public enum Status {
        IN(0), OUT(1);
        
        private int mValue = 0;
        
        Status(int value) {
            mValue = value;
        }
        
        public static Status getInstance(String value) {
            if ("IN".equals(value)) {
                return IN;
            } else {
                return OUT;
            }
        }
        
        public int getValue() {
            return mValue;
        }
    }
    
    public enum Place {
        UNKNOWN(-1), HOME(0), OFFICE(1);
        
        private int mValue = -1;
        
        Place(int value) {
            mValue = value;
        }
        
        /**
         * OFFICE is never returned; every non-HOME tag, including null, maps to UNKNOWN.
         */
        public static Place getInstance(String value) {
            if ("HOME".equals(value)) {
                return HOME;
            } else {
                return UNKNOWN;
            }
        }
        
        public int getValue() {
            return mValue;
        }
    }
    
    private void registerReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerReceiver");
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lge.myplace.statusChanged");
        intentFilter.addAction("com.lge.myplace.homeDetected");
        intentFilter.addAction("com.lge.myplace.homeChanged");
        
        try {
            // Registration errors are logged, not thrown, so initialize still completes without a
            // receiver.
            mContext.registerReceiver(mReceiver, intentFilter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }
    
    private void unregisterReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterReceiver");
        
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }
    
    public List<MyPlaceInfo> getInfos() {
        // A snapshot list: later puts do not change it, but the MyPlaceInfo objects in it are
        // shared.
        return new ArrayList<MyPlaceInfo>(myPlaceInfos.values());
    }
    
    /**
     * Clears entries from a previous run before registering, so no stale status survives a
     * restart.
     */
    public void initialize(Context context, IMyPlaceHandler listener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context + ", listener: " + listener);
        mContext = context;
        mListener = listener;
        
        mMyPlaceEngineAPI = new MyPlaceEngineAPI(context);
        
        myPlaceInfos.clear();
        
        registerReceiver();
    }
    
    /**
     * Must follow initialize: unregistering needs mContext, which is cleared only afterwards.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        
        unregisterReceiver();
        
        mMyPlaceEngineAPI = null;
        mListener = null;
        mContext = null;
    }
}
