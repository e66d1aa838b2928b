package com.lge.lms.things.service.util;

import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsModel.ControlReason;

import java.util.Hashtable;

/**
 * Merges control requests that arrive in quick succession for the same id. A new request that
 * comes within the tick of the previous one finishes the earlier handler, and the latest handler
 * is prepared once the tick has passed.
 */
public class HeavyControlManager {

	public static final long DEFAULT_TICK 	= 300;
	public static final String TAG 			= HeavyControlManager.class.getSimpleName();
	
	private static HeavyControlManager sInstance = new HeavyControlManager();
	
	public static HeavyControlManager getInstance()
	{
		return sInstance;
	}
	
	private class HeavyControlData {
		public String id;
		public long tick;
		public long lastWorkTime;
		public ControlHandler lastControlHandler;
	}
	
	private class HeavyWorkRunnable implements Runnable {
		
		private String mId 			= null;
		
		HeavyWorkRunnable(String id) {
			mId = id;
		}
		
		@Override
		public void run() {
			try {
				synchronized (mDataTable) {
					HeavyControlData data = mDataTable.get(mId);
					if (data != null && data.lastControlHandler != null) {
						// The timer may fire before a newer request's lastWorkTime, and then the
						// entry is kept. The call to checkHeavyWork below schedules the next check
						// in either case.
						if (data.lastWorkTime <= System.currentTimeMillis()) {
							
							data.lastControlHandler.notifyPrepare(TAG);
							mDataTable.remove(mId);
						}
					}
				}
				checkHeavyWork();
			}
			catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	}
	
	private Hashtable<String, HeavyControlData> mDataTable = new Hashtable<String, HeavyControlData>();
	
	private Handler mWorkerHandler 		= null;
	private Looper 	mWorkerLooper 		= null;
	
	private HeavyControlManager() {
	}
	
	// Schedules a check for the work with the smallest tick (upper bound one week)
	private void checkHeavyWork() {
		
		synchronized (mDataTable) {
			String id = null;
			long delayTime = 60 * 60 * 24 * 7 * 1000;
			
			for (HeavyControlData data : mDataTable.values()) {
				if (data.tick < delayTime) {
					id = data.id;
					delayTime = data.tick;
				}
			}
			
			if (id != null && mWorkerHandler != null) {
				mWorkerHandler.postDelayed(new HeavyWorkRunnable(id), delayTime);
			}
		}
	}
	
	/**
	 * This check is true unless the handler is both finished and canceled.
	 */
	private void finish(HeavyControlData data, ControlReason controlReason) {
		
		if (data != null) {
			if (data.lastControlHandler != null) {
				if (data.lastControlHandler.isFinished() == false || data.lastControlHandler.isCanceled() == false) {
					data.lastControlHandler.finish(controlReason);
				}
			}
		}
	}
	
	public void initialize() {
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "initialize");
		
        Thread worker = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        
        worker.setName(TAG + "Thread");
        worker.start();
	}

	public void terminate() {
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "terminate");
		
		clear();
		
		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
	}
	
	public void addWork(String id, long tick, ControlReason controlReason, ControlHandler controlHandler) {
		
		if (id == null || tick <= 0 || controlHandler == null) {
			CLog.w(TAG, "addWork invalid parameter");
			return;
		}
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "addWork id: " + id + ", tick: " + tick + ", lastControlReason: " + controlReason + ", controlHandler: " + controlHandler);
		
		boolean sendMessage = false;
		HeavyControlData data = null;
		
		synchronized (mDataTable) {
			data = mDataTable.get(id);
			if (data == null) {
				data = new HeavyControlData();
				data.id = id;
				data.tick = tick;
				// The first request is not prepared at once; a HeavyWorkRunnable prepares it after
				// the tick, for example 300 ms later with DEFAULT_TICK.
				data.lastWorkTime = System.currentTimeMillis() + data.tick;
				data.lastControlHandler = controlHandler;
				mDataTable.put(id, data);
			}
			else {
				sendMessage = true;
				
				// When the window has passed, the old handler is prepared and a new window starts;
				// otherwise the old handler is finished with the new reason, and the new handler
				// takes its place.
				if (data.lastWorkTime <= System.currentTimeMillis()) {
					data.lastControlHandler.notifyPrepare(TAG);
					data.lastWorkTime = System.currentTimeMillis() + tick;
				} 
				else {
					finish(data, controlReason);
				}
				
				data.tick = tick;
				data.lastControlHandler = controlHandler;
			}
		}
		
		checkHeavyWork();
		
		if (sendMessage)
			controlHandler.waitPrepare(data.tick + 1000, TAG);
	}
	
	public void clear(String id, ControlReason controlReason) {
		
		synchronized (mDataTable) {
			HeavyControlData data = mDataTable.remove(id);
			if (data != null) {
				finish(data, controlReason);
			}
		}
	}
	
	private void clear() {
		
		synchronized (mDataTable) {
			for (HeavyControlData data : mDataTable.values()) {
				if (data != null) {
					finish(data, ControlReason.UNKNOWN);
				}
			}
			
			mDataTable.clear();
		}
	}
}
