package com.lge.upnp2.dcp.ra.cmnutils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class RAMsgHandler {

	
	public interface RAMsgCallBack
	{	
		public boolean RAMsgHandler(RAMessage inMsg);
	}
	
	public static class RAMessage
	{
		public int 		sender;
		public int 		msgID;
		public int		msgArg;
		public Object 	msgObj;
	}
	
	/**
	 * Owns a Looper thread; callbacks run on this thread, not on the sender's thread.
	 */
	private class RAMsgThread  extends Thread{
	    private Looper myLooper;
		public Handler msgHandler;
		
		public Handler.Callback msgProcessor = new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				return msgCallBack(msg);
			}
		};
		
		public RAMsgThread(RAMsgCallBack cb)
		{
			// Assigns the outer RAMsgHandler's callBack field, since the inner class has none of
			// its own.
			callBack = cb;
			myLooper = null;

		}
		
		private boolean msgCallBack(Message msg)
		{
			RAMessage raMsg = new RAMessage();
			// Message.what carries the sender, arg1 the ID and arg2 the argument, matching
			// obtainMessage in SendMessage.
			raMsg.sender = msg.what;
			raMsg.msgID = msg.arg1;
			raMsg.msgArg = msg.arg2;
			raMsg.msgObj = msg.obj;
			
			if (callBack != null) {
				return callBack.RAMsgHandler(raMsg);
			} 
			else {
				return false;
			}			
		}
		
		public void quitReceiver(){
			if (myLooper != null) {
				myLooper.quit();
			}
		}
		
		public void run() {
            Looper.prepare();
            // msgHandler is set only after the thread starts running, so sends made right after
            // construction can return false.
            msgHandler = new Handler(msgProcessor);
            myLooper = Looper.myLooper();
			Looper.loop();
		}
	}
	
	private RAMsgCallBack callBack;
	private RAMsgThread msgThread;

	/**
	 * Starts the thread at once; QuitHandler stops its looper, and a stopped handler's send calls
	 * return false.
	 */
	public RAMsgHandler( RAMsgCallBack cbHandler ) {
		msgThread = new RAMsgThread( cbHandler );
		msgThread.start();
	}
	
	public void QuitHandler( ) {
		if ( msgThread == null ) {
			return;
		}
		msgThread.quitReceiver( );
	}

	public boolean SendMessage( int Sender, int ID, int Arg, Object obj ) {
		if ( msgThread == null || msgThread.msgHandler == null ) {
			return false;
		} 
		Message msg = msgThread.msgHandler.obtainMessage(Sender,ID,Arg,obj);
		return msgThread.msgHandler.sendMessage(msg);
	}

	public boolean SendMessageFast( int Sender, int ID, int Arg, Object obj ) {
		if ( msgThread == null || msgThread.msgHandler == null ) {
			return false;
		} 
		Message msg = msgThread.msgHandler.obtainMessage(Sender,ID,Arg,obj);
		// Places the message ahead of pending ones, so it can arrive before earlier messages.
		return msgThread.msgHandler.sendMessageAtFrontOfQueue(msg);
	}

	public static final int RA_MSG_SENDER_RADA		= 0;	
	public static final int RA_MSG_SENDER_RATA		= 1;
	public static final int RA_MSG_SENDER_SYSTEM	= 2;
	public static final int RA_MSG_SENDER_OTHERS	= 3;
	
	public static final int RA_MSG_ID_CONNECTED		= 16;
	public static final int RA_MSG_ID_DISCONNECTED	= 17;
	public static final int RA_MSG_ID_ACT_RESULT	= 18;
	public static final int RA_MSG_ID_RMT_ALIVE		= 19;
	public static final int RA_MSG_ID_RMT_GONE		= 20;
	public static final int RA_MSG_ID_LOGIN		    = 21;
	public static final int RA_MSG_ID_LOGOUT		= 22;
	
	public static final int RA_MSG_ID_DBG_INFO		= 30;
	public static final int RA_MSG_ID_DBG_MSG		= 31;
	
	public static final int RA_MSG_INFO_REMOTEDEVICES = 32;
	public static final int RA_MSG_INFO_LOCALDEVICES = 33;

}
