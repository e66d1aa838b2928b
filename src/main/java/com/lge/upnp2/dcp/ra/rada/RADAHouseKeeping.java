package com.lge.upnp2.dcp.ra.rada;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a local and a remote heartbeat, each on its own daemon Timer, and reports expiry to RADA.
 * Period changes only take effect at the next expiry, which reschedules that task.
 */
public class RADAHouseKeeping {
	private class RescheduleLocalTimer implements Runnable{
		public void run(){
			RestartLocalTimer();
		}
	}
	
	private class RescheduleRemoteTimer implements Runnable{
		public void run(){
			RestartRemoteTimer();
		}
	}
	
	/**
	 * The Timer thread runs this task, so a period change reschedules it from a separate thread in
	 * CallbackOfLocalTimer instead of from inside this run().
	 */
	private class ScheduledJobLocal extends TimerTask{
		@Override
	    public void run(){
			LocalTimerExpired();
	    }
	}
	
	private class ScheduledJobRemote extends TimerTask{
		@Override
	    public void run(){
			RemoteTimerExpired();
	    }
	}
	
	/**
	 * Periods are given in seconds and kept in milliseconds, so the default is 1800 * 1000 =
	 * 1,800,000 ms.
	 */
	private static final int DEFAULT_PERIOD = 1800;
	private static final int TIME_IN_MS = 1000;

	private long localPeriod = DEFAULT_PERIOD * TIME_IN_MS;
	private long remotePeriod = DEFAULT_PERIOD * TIME_IN_MS;
	private boolean bLocalPeriodChanged, bRemotePeriodChanged;
	private boolean m_bIsRemoteHeartbeat;
	
	private RADA raDa;
	private Timer localTimer;
	private Timer remoteTimer;
	private TimerTask taskforLocal, taskforRemote;
	
	public RADAHouseKeeping( RADA p ){
		raDa = p;
		bLocalPeriodChanged = bRemotePeriodChanged = false;
		m_bIsRemoteHeartbeat = false;
		
		//Create two Timer --> one for local and the other for remote
		localTimer = new Timer("localTimer", true); // true means, timer thread is daemon thread
		remoteTimer = new Timer("remoteTimer", true); // true means, timer thread is daemon thread
	}
	
	/**
	 * Restarting runs on a new daemon thread, so the running task cancels itself and is replaced
	 * without doing that work on the Timer thread.
	 */
	private void CallbackOfLocalTimer(){
		Thread thH;
		RescheduleLocalTimer rescheduleLocalTimer = new RescheduleLocalTimer();
		thH = new Thread( rescheduleLocalTimer );
		thH.setName("RescheduleLocalTimerThread");
		thH.setDaemon(true);
		thH.start();
	}
	
	private void CallbackOfRemoteTimer(){
		Thread thH;
		RescheduleRemoteTimer rescheduleRemoteTimer = new RescheduleRemoteTimer();
		thH = new Thread( rescheduleRemoteTimer );
		thH.setName("RescheduleRemoteTimerThread");
		thH.setDaemon(true);
		thH.start();
	}
	
	/**
	 * A cancelled TimerTask cannot be scheduled again, so a new task object is built before
	 * rescheduling. This assumes taskforLocal is not null.
	 */
	private void RestartLocalTimer(){
		if( !taskforLocal.cancel()){
			Log.d("upnpra", "fail to cancel taskforLocal ");
		}
		
		taskforLocal = null;
		taskforLocal = new ScheduledJobLocal();
    	
    	if( localTimer == null ){
    		Log.e("upnpra", "localTimer is deleted");
    		return;
    	}
    	
		try{
    		// The local heartbeat fires every half period: with the 1800 s default it fires first
    		// after 900,000 ms and then every 900,000 ms.
    		localTimer.schedule(taskforLocal, localPeriod/2, localPeriod/2);
    	}catch (IllegalStateException e) {
    		Log.d("upnpra", e.getMessage() );
		}
	}
	
	/**
	 * Same order as the local restart: cancel, replace the task, then schedule it on the remote
	 * timer with the full period.
	 */
	private void RestartRemoteTimer(){
		if( !taskforRemote.cancel()){
			Log.d("upnpra","fail to cancel taskforRemote ");
		}
		
		taskforRemote = null;
		taskforRemote = new ScheduledJobRemote();
    	
    	if( remoteTimer == null ){
    		Log.e( "LGRA", "remoteTimer is deleted");
    		return;
    	}
    	
		try{
    		remoteTimer.schedule(taskforRemote, remotePeriod, remotePeriod);
			
    	}catch (IllegalStateException e) {
    		Log.d("upnpra", e.getMessage() );
		}
	}
	
	/**
	 * For iIntervalSecond = 60 the period becomes 60,000 ms. The multiplication is done in int, so
	 * values above about 2,147,483 s overflow before widening. The new period only applies after
	 * the next expiry.
	 */
	public void ChangePeriod( boolean bLocal, int iIntervalSecond ){
		long temp = iIntervalSecond * TIME_IN_MS;
		if( bLocal ){
			if( localPeriod != temp ){
				localPeriod = temp;
				bLocalPeriodChanged = true;
			}
		}else{
			if( remotePeriod != temp ){
				remotePeriod = temp;
				bRemotePeriodChanged = true;
			}
		}
	}
	
	/**
	 * Cancelled Timers cannot be reused, so after this every Start or Restart call finds a null
	 * timer and schedules nothing.
	 */
	public void DestroyHouseKeeping(){
		if ( taskforLocal != null ){ //Stop
	    	taskforLocal.cancel();
	    	taskforLocal = null;
	    }
		
	    if ( localTimer != null ){
	    	localTimer.cancel();
	    	localTimer.purge();
	    	localTimer = null;
	    }
	    
	    if ( taskforRemote != null ){ //Stop
	    	taskforRemote.cancel();
	    	taskforRemote = null;
	    }
	    
	    if ( remoteTimer != null ){
	    	remoteTimer.cancel();
	    	remoteTimer.purge();
	    	remoteTimer = null;
	    }
	}
	
	/**
	 * Reports only whether a task object exists, not whether it has been scheduled.
	 */
	public boolean IsWorkingLocalHeartbeat( ){
		if( taskforLocal != null ){
			return true;
		}
		return false;
	}
	
	public boolean IsWorkingRemoteHeartbeat( ){
		if( taskforRemote != null ){
			return true;
		}
		return false;
	}
	
	/**
	 * The heartbeat expires before any pending period change is applied, so that change starts
	 * with the next cycle.
	 */
	public void LocalTimerExpired(){
		raDa.expireLocalHeartbeat();
		
		if( bLocalPeriodChanged ){
			CallbackOfLocalTimer();
			bLocalPeriodChanged = false;
		}	
	}
	
	public void ReceiveRemoteHeartbeat() {
		m_bIsRemoteHeartbeat = true;
	}
	
	/**
	 * Expires only when no heartbeat arrived since the previous tick. While no heartbeat arrives,
	 * the flag is not cleared and a pending period change is not applied.
	 */
	public void RemoteTimerExpired(){
		if (! m_bIsRemoteHeartbeat){
			// no heartbeat received during the last period
			raDa.expireRemoteHeartbeat();
		}
		else{
			m_bIsRemoteHeartbeat = false;
			
			if( bRemotePeriodChanged ){
				CallbackOfRemoteTimer();
				bRemotePeriodChanged = false;
			}
		}
	}
	
	/**
	 * Reuses an existing task. Scheduling the same task twice throws IllegalStateException, which
	 * is only logged, and the method still returns true.
	 */
	public boolean StartLocalHeartbeat(){
		if (taskforLocal == null){
			taskforLocal = new ScheduledJobLocal();
		}
    	
		if( localTimer == null ){
    		Log.e( "upnpra", "localTimer is deleted");
    		return false;
    	}
		
    	try{
    		localTimer.schedule(taskforLocal, localPeriod/2, localPeriod/2);
    	}
    	catch (IllegalStateException ie) {
    		Log.d("LGRA", ie.getMessage());
    	}
    	// The period just used is already applied, so any earlier change request is dropped.
    	bLocalPeriodChanged = false;

    	return true;
    }
	
	public boolean StartRemoteHeartbeat(){
		if (taskforRemote == null){
			taskforRemote = new ScheduledJobRemote();
		}
    	
		if( remoteTimer == null ){
    		Log.e( "upnpra", "remoteTimer is deleted");
    		return false;
    	}
		
    	try{
    		remoteTimer.schedule(taskforRemote, remotePeriod, remotePeriod);
			
    	}catch (IllegalStateException ie) {
    		Log.d("upnpra", ie.getMessage());
    	}
    	bRemotePeriodChanged = false;

    	return true;
    }
	
	/**
	 * Cancels the task but keeps the Timer. The period goes back to the default for the next
	 * start.
	 */
	public void StopLocalHeartbeat(){
		if ( taskforLocal == null ){
			return;
		}
	    //Stop
		if (! taskforLocal.cancel()){
			Log.d("upnpra","fail to cancel taskforLocal ");
		}
	    taskforLocal = null;
	    
	    localPeriod = DEFAULT_PERIOD * TIME_IN_MS;
	    
	}
	
	public void StopRemoteHeartbeat(){
		if ( taskforRemote == null ){
			return;
		}
		//Stop
		if (! taskforRemote.cancel()){
			Log.d("upnpra","fail to cancel taskforRemote ");
		}
		taskforRemote = null;
		
		
		remotePeriod = DEFAULT_PERIOD * TIME_IN_MS;
	}
}
