package com.lge.upnp2.dcp.ra.cmnutils;

import android.graphics.Color;
import android.util.Log;

public class RADebugPrint {
	public static final String RADALISTENER="RADALISTENER";
	public static final String RADA="RADA";
	public static final String RADBGMENU="RADBGMENU";
	public static final String RACLIENT="RACLIENT";
	public static final String RACLIENTSYS="RACLIENTSYS";
	public static final String RAICC="RAICC";
	public static final String RAMNGTC="RAMNGTC";
	public static final String RAUTIL="RAUTIL";
	public static final String RASERVER="RASERVER";
	public static final String RASERVERSYS="RASERVERSYS";
	public static final String RADACONFIG = "RADACONFIG" ;
	public static final String RATACONFIG = "RATACONFIG" ;
	public static final String RASVCOBJ = "RASVCOBJ";
	public static final String RADEVOBJ = "RADEVOBJ";
	public static final String RACPOBJ = "RACPOBJ";
	public static final String RADARELAY = "RADARELAY";
	public static final String RADASYNC = "RADASYNC" ;
	public static final String RADASYNCCP = "RADASYNCCP";
	
	public static final String RATAG = "UpnpRA";
	
	public static final int LOG_LEVEL_ERR = 1;
	public static final int LOG_LEVEL_WARN = 2;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_DBG = 8;
	public static final int LOG_LEVEL_VERB = 16;
	
	/**
	 * Zero means nothing is logged until SetLogLevel is called.
	 */
	private static int logLevelChecker = 0x00000000;

	private static RAMsgHandler raClientMsgHandler;

	
	public static void SetLogLevel( int newLogLevel )
	{
		logLevelChecker = newLogLevel;
	}

	/**
	 * This function sets a message handler pointer to display log messages in a Handler Callback.
	 */
	public static synchronized void SetMsgHandler( RAMsgHandler msgHandler ) {
		RADebugPrint.raClientMsgHandler = msgHandler;
	}
	
	/**
	 * This function sends log messages to the Handler.
	 */
	private static synchronized void ViewPrintln(int Color, String Msg){
    	if (RADebugPrint.raClientMsgHandler != null) {
			RADebugPrint.raClientMsgHandler.SendMessage(RAMsgHandler.RA_MSG_SENDER_OTHERS, RAMsgHandler.RA_MSG_ID_DBG_MSG, Color, Msg);
    	} // if
	}
	
	public static void ErrorPrintln(String fileName, String fmt, Object ... args)
	{
		// Levels are compared numerically, so a value above LOG_LEVEL_VERB (16) disables these
		// checks entirely while a combined bit mask like 3 still passes by size.
		if((logLevelChecker >= LOG_LEVEL_ERR) && (logLevelChecker <= LOG_LEVEL_VERB)){
			// fmt is a String.format pattern, so a literal '%' in it must be written as "%%".
			String msg=String.format(fmt, args); 
			Log.e(RATAG, "[" + fileName + "] " + msg);
			ViewPrintln(Color.RED, "[" + fileName + "] " +  msg );
		}
	}

	public static void WarnPrintln(String fileName, String fmt, Object ... args){
		if((logLevelChecker >= LOG_LEVEL_WARN) && (logLevelChecker <= LOG_LEVEL_VERB)){
			String msg=String.format(fmt, args);
			Log.w(RATAG, "[" + fileName + "] " + msg);
			ViewPrintln(Color.YELLOW, "[" + fileName + "] " + msg );
		}
	}
	
	public static void InfoPrintln(String fileName, String fmt, Object ... args){
		// Info, debug and verbose output is also gated by the global RAProperties.log switch;
		// errors and warnings are not.
		if (RAProperties.log == false)
			return;
			
		if((logLevelChecker >= LOG_LEVEL_INFO) && (logLevelChecker <= LOG_LEVEL_VERB)){
			String msg=String.format(fmt, args);
			Log.i(RATAG, "[" + fileName + "] " + msg);
			ViewPrintln(Color.GREEN, "[" + fileName + "] " + msg );
		}
	}
	
	public static void DebugPrintln(String fileName, String fmt, Object ... args){
		if (RAProperties.log == false)
			return;
			
		if((logLevelChecker >= LOG_LEVEL_DBG) && (logLevelChecker <= LOG_LEVEL_VERB)){
			String msg=String.format(fmt, args);
			Log.d(RATAG, "[" + fileName + "] " + msg);
			ViewPrintln(Color.CYAN, "[" + fileName + "] " + msg );
		}
	}

	public static void VerbosePrintln(String fileName, String fmt, Object ... args){
		if (RAProperties.log == false)
			return;
			
		// Unlike the other levels, this is a bit test, so any value with bit 16 set enables
		// verbose output, for example 17 or 31.
		if((logLevelChecker & LOG_LEVEL_VERB) == LOG_LEVEL_VERB){
			String msg=String.format(fmt, args);
			Log.v(RATAG, "[" + fileName + "] " + msg);
			ViewPrintln(Color.WHITE, "[" + fileName + "] " + msg );
		}
	}
}
