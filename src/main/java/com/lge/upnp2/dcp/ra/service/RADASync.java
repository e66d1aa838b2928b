/*
 * Implements the RADASync UPnP service, which serves a fixed service description and handles four
 * actions through inner handler classes that InitActionList registers by name. Each action checks
 * its argument count, names and values, then checks the caller ID against the remote RADA UUID
 * held in the shared RASystemInfo singleton. Successful actions update the "remoteNetwork" device
 * set there and notify the RADA object and its sync control point. Within this class, only
 * SetDDDLocation stores the UUID that the other actions compare against. Add and remove also
 * recompute the smallest cache-control value across remote devices and push it as the heartbeat
 * period when it changes.
 */
package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.rada.RADA;
import com.lge.upnp2.dcp.ra.rada.RADASyncCP;
import com.lge.upnp2.uda.device.HostDevice;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.Argument;
import com.lge.upnp2.uda.service.IArgument;
import com.lge.upnp2.uda.service.IStateVarInfo;

import java.util.ArrayList;

/**
 * Every action handler reports its outcome twice: it sets a SOAP error code and string on the
 * request, and it returns RA_NOT_OK.
 */
public class RADASync extends RASVCObject {
	private RASystemInfo m_systemInfo;
	/**
	 * Set once in the constructor and dereferenced by the add, remove and heartbeat actions
	 * without a null check; it stays null when the constructor receives a null RADA.
	 */
	private RADA pRada; 
	/**
	 * The sync control point obtained from pRada; it fetches remote device and description data
	 * and reports connection status.
	 */
	private RADASyncCP pSyncCp;
	
	public static final int INVALID_DEVICELIST = 702;
	/**
	 * Sent when the ID argument does not match the expected remote RADA UUID; the add and remove
	 * actions use this constant, while the other actions set the same value as a literal.
	 */
	public static final int REMOTE_RADA_ID_NOT_KNOWN = 701;
	public static final int DDD_NOT_FOUND = 703;
	
	/**
	 * Upper bound used by CalculateMaxAge and the initial heartbeat value; string copies of it go
	 * to RASystemInfo.
	 */
	private static final int DEFAULT_CACHECONTROL = 1800;
	/**
	 * Service description document served at svcDocURL; every state variable has sendEvents="no",
	 * which is why OnSubscribe has nothing to send.
	 */
	private static String radaSyncXml = 
		"<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
		+ "<actionList>"
		+ 	"<action><name>AddRemoteDevices</name><argumentList>"
		+		"<argument><name>DeviceList</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_DeviceInfoList</relatedStateVariable></argument>"
		+		"<argument><name>ID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_UUID</relatedStateVariable></argument>"
		+	"</argumentList></action>"
		+	"<action><name>RemoveRemoteDevices</name><argumentList>"
		+		"<argument><name>DeviceList</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_DeviceInfoList</relatedStateVariable></argument>"
		+		"<argument><name>ID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_UUID</relatedStateVariable></argument>"
		+	"</argumentList></action>"
		+	"<action><name>SetDDDLocation</name><argumentList>"
		+		"<argument><name>DDDLocation</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_DDDLocation</relatedStateVariable></argument>"
		+		"<argument><name>ID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_UUID</relatedStateVariable></argument>"
		+	"</argumentList></action>"
		+	"<action><name>HeartbeatUpdate</name><argumentList>"
		+		"<argument><name>ID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_UUID</relatedStateVariable></argument>"
		+	"</argumentList></action>"
		+ "</actionList>"
		+ "<serviceStateTable>"
		+	"<stateVariable sendEvents=\"no\"><name>SystemInfo</name><dataType>string</dataType></stateVariable>"
		+	"<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_DDDLocation</name><dataType>string</dataType></stateVariable>"
		+	"<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_DeviceInfoList</name><dataType>string</dataType></stateVariable>"
		+	"<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_UUID</name><dataType>string</dataType></stateVariable>"
		+ "</serviceStateTable></scpd>";
	
	/**
	 * Registers handlers and service info first, then resets the shared remote state: it drops
	 * every "remoteNetwork" device and restores the default heartbeat before any action can run.
	 */
	public RADASync (HostDevice hostDev, RADA rada) {
		InitActionList();
		InitSVCInfo();
		m_systemInfo = RASystemInfo.GetSystemInfoInstance();
		m_systemInfo.DeleteAllDeviceFromRADA("remoteNetwork");
		m_systemInfo.SetHeartbeat4RemoteRADA(String.valueOf(DEFAULT_CACHECONTROL));
		pRada=rada;
		if(pRada!=null){
			pSyncCp=pRada.GetSyncCp();
			if(pSyncCp==null){
				RADAS_ErrorPrintln("FATAL!! cannot get SyncCp!!!");
			}
		} else {
			RADAS_ErrorPrintln("Something wrong! RADA is missing!!");
		}
	}
	/**
	 * Element 0 of a Throwable created here is this helper's own frame, so the logged function
	 * name and line identify the helper itself, not its caller.
	 */
	private void RADAS_DebugPrintln(String str){
		Throwable t = new Throwable();
		String funcName = t.getStackTrace()[0].getMethodName();
		int lineNo=t.getStackTrace()[0].getLineNumber();
		RADebugPrint.DebugPrintln("RADASYNC", str, funcName, lineNo);
	}
	private void RADAS_InfoPrintln(String str){
		Throwable t = new Throwable();
		String funcName = t.getStackTrace()[0].getMethodName();
		int lineNo=t.getStackTrace()[0].getLineNumber();
		RADebugPrint.InfoPrintln("RADASYNC", str, funcName, lineNo);
	}
	/**
	 * Logs at info level, exactly like RADAS_InfoPrintln.
	 */
	private void RADAS_Println(String str){
		Throwable t = new Throwable();
		String funcName = t.getStackTrace()[0].getMethodName();
		int lineNo=t.getStackTrace()[0].getLineNumber();
		RADebugPrint.InfoPrintln("RADASYNC", str, funcName, lineNo);
	}
	private void RADAS_ErrorPrintln(String str){
		Throwable t = new Throwable();
		String funcName = t.getStackTrace()[0].getMethodName();
		int lineNo=t.getStackTrace()[0].getLineNumber();
		RADebugPrint.ErrorPrintln("RADASYNC", str, funcName, lineNo);
	}
	
	/**
	 * Compares only the count of arguments, not their names; on a mismatch it sets SOAP error 402
	 * and returns RA_NOT_OK.
	 */
	private RA_STATUS CheckArgumentNumber (ActionReqInfo actionReqInfo, int validNum) {
		
		int   argumentNum = actionReqInfo.getActionInfo().getArgumentList().size();

		if (argumentNum != validNum)
		{
			actionReqInfo.set_SoapErrorCode (402);
			actionReqInfo.set_ErrorString ("err 402 Invalid argument number");
			return RA_STATUS.RA_NOT_OK;
			
		}

		return RA_STATUS.RA_OK;
	}
	
	/**
	 * Applies three checks in order: wrong name gives 404, null value gives 600, empty value gives
	 * 600. It returns null on any failure with the error already set, so callers just return
	 * RA_NOT_OK.
	 */
	private String GetArgumentValue (ActionReqInfo actionReqInfo, Argument argument, String validArgName) {
		
		if (!argument.getArgumentName().equals (validArgName)) {
			actionReqInfo.set_SoapErrorCode (404);
			actionReqInfo.set_ErrorString ("err 404 invalid argument - " + validArgName );
			return null;
		}
		
		if (null == argument.getArgumentValue()) {
			RADAS_ErrorPrintln("Invalid argument value - null" );
			actionReqInfo.set_SoapErrorCode (600);
			actionReqInfo.set_ErrorString ("Invalid Argument Value");

			return null;
		}

		String retString = new String(argument.getArgumentValue());

		if (retString.isEmpty()) {
			RADAS_ErrorPrintln("Invalid argument value - no data" );
			actionReqInfo.set_SoapErrorCode (600);
			actionReqInfo.set_ErrorString ("Invalid Argument Value");
			return null;
		}

		return retString;
	}
	
	private void NotifyNewCacheControlValueToRada (int newCacheControlValue) {
		pRada.SetHeartbeatPeriod(false, newCacheControlValue);
	}

	/**
	 * Parses the device list, records each new device under "remoteNetwork", and asks the sync CP
	 * to fetch it. It then refreshes the heartbeat period if the minimum cache-control value
	 * changed.
	 */
	public RA_STATUS AddRemoteDevices (ActionReqInfo actionReqInfo){
		
		RA_STATUS ret;
		String DeviceListStr; 		
		
		RADeviceList newDeviceList;
		
		RADeviceInfo deviceInfo;
		int i;
		 
		String ID;
		String RadaId;
		
		RA_STATUS radaStatus = RA_STATUS.RA_OK;
		
		int oldCacheControlValue;
		int newCacheControlValue;

		ret = CheckArgumentNumber (actionReqInfo, 2);
		
		if (ret != RA_STATUS.RA_OK) {
			return ret;
		}
			
		ArrayList<IArgument> argList = actionReqInfo.getActionInfo().getArgumentList();
		
		DeviceListStr = GetArgumentValue (actionReqInfo, (Argument) argList.get(0), "DeviceList");
	
		if (DeviceListStr == null) {
			return RA_STATUS.RA_NOT_OK;
		}
	
		ID = GetArgumentValue (actionReqInfo, (Argument) argList.get(1), "ID");

		if (ID == null) {
			return RA_STATUS.RA_NOT_OK;
		}
		
		// The caller must match the UUID stored by an earlier successful SetDDDLocation; otherwise
		// it gets error 701.
		RadaId = m_systemInfo.GetUUID4RemoteRADA();
		
		if(!ID.equals(RadaId)) {
			actionReqInfo.set_SoapErrorCode(REMOTE_RADA_ID_NOT_KNOWN);
			actionReqInfo.set_ErrorString ("err 701 unknown RADA ID");
			return RA_STATUS.RA_NOT_OK;
		}
		
		// An empty list returns success before any state, heartbeat period or heartbeat notice
		// changes.
		newDeviceList = new RADeviceList(DeviceListStr);
		if(newDeviceList.GetNumOfDeviceInfo() == 0) {
			RADAS_InfoPrintln("there is no device to add, no action");
			return RA_STATUS.RA_OK;
		}
		

		ArrayList<RADeviceInfo> newDeviceInfoList = newDeviceList.GetDeviceInfoList();
		
		// A null parsed list is logged but still reported as success to the caller.
		if (newDeviceInfoList == null) {
			RADAS_ErrorPrintln("invalid device info list" );
			return RA_STATUS.RA_OK;
		}
		
		// Taken before any change so the loop's effect on the minimum can be detected afterwards.
		oldCacheControlValue = CalculateMaxAge();
		
		int newDeviceListSize = newDeviceInfoList.size();
		
		RADAS_DebugPrintln("Total [" + String.valueOf(newDeviceListSize) + "] devices");
		
		for(i = 0; i < newDeviceListSize; i++) {
			
			deviceInfo = newDeviceInfoList.get(i);
			
			RADAS_InfoPrintln("device #"+ String.valueOf(i)+" uuid : " + deviceInfo.GetUUID());
			// A device already present is skipped, so repeating a device is not an error.
			boolean result=m_systemInfo.CheckDeviceWithRADA(deviceInfo, "remoteNetwork");
			if(result) {
				RADAS_InfoPrintln("AddRemoteDevices to systemInfo : Already added");
				continue;
			}
			radaStatus = m_systemInfo.AddDeviceToRADA(deviceInfo, "remoteNetwork");
			
			// Short-circuit evaluation means GetRemoteDeviceByInfo runs only if the registry add
			// succeeded. If that fetch fails, only the current device is rolled back; devices
			// added earlier in this call stay registered and the heartbeat is not recalculated.
			if(radaStatus != RA_STATUS.RA_OK || !pSyncCp.GetRemoteDeviceByInfo(deviceInfo)){
				if(radaStatus == RA_STATUS.RA_OK) {
					m_systemInfo.DeleteDeviceFromRADA(deviceInfo, "remoteNetwork");
				}
				actionReqInfo.set_SoapErrorCode (501);
				actionReqInfo.set_ErrorString ("err 501 action fail - cannot add to RADA");
				
				return RA_STATUS.RA_NOT_OK;
			}
			RADAS_Println("AddRemoteDevice OK");
		}
		
		/* check the updated list */
		newCacheControlValue = CalculateMaxAge();
		if( oldCacheControlValue != newCacheControlValue) {
			/* store the cache control information and send it to RADA */
			m_systemInfo.SetHeartbeat4RemoteRADA(String.valueOf(newCacheControlValue));
			NotifyNewCacheControlValueToRada(newCacheControlValue);
		}
		
		// A successful add also counts as a heartbeat from the remote RADA.
		pRada.ReceiveRemoteHeartbeat();
		return RA_STATUS.RA_OK;
	}
	
	/**
	 * Returns the smallest cache-control value among remote devices, capped at
	 * DEFAULT_CACHECONTROL. For example, devices with 900 and 3600 give 900, and no devices give
	 * 1800. Integer.parseInt throws NumberFormatException if a stored value is not a decimal
	 * integer.
	 */
	private int CalculateMaxAge() {
		int ret = DEFAULT_CACHECONTROL;
		ArrayList<RADeviceInfo> devList;
		
		devList = m_systemInfo.GetDeviceInfoList4RemoteRADA();
		
		if(devList != null) {
			// Walks the list backwards by counting size down to zero; the order does not affect
			// the minimum.
			for(int size = devList.size(); size != 0; size--) {
				int max_age = Integer.parseInt(devList.get(size-1).GetCacheControl());
				if(max_age < ret) {
					ret = max_age;
				}
			}
		}
		
		return ret;		
		
	}

	/**
	 * Mirrors AddRemoteDevices but deletes devices. Devices not currently registered are skipped,
	 * and a failed delete stops with 501 while keeping deletions already made in this call.
	 */
	public RA_STATUS RemoveRemoteDevices (ActionReqInfo actionReqInfo) {
		RA_STATUS ret;
		String DeviceListStr; 
		
		RADeviceList newDeviceList;
		RADeviceInfo deviceInfo;
		int i;
		 
		String ID;
		String RadaId;
		
		RA_STATUS radaStatus = RA_STATUS.RA_OK;
		
		int oldCacheControlValue;
		int newCacheControlValue;

		ret = CheckArgumentNumber (actionReqInfo, 2);
		
		if (ret != RA_STATUS.RA_OK) {
			return ret;
		}
			
		ArrayList<IArgument> argList = actionReqInfo.getActionInfo().getArgumentList();
		
		DeviceListStr = GetArgumentValue (actionReqInfo, (Argument) argList.get(0), "DeviceList");
	
		if (DeviceListStr == null) {
			return RA_STATUS.RA_NOT_OK;
		}
	
		ID = GetArgumentValue (actionReqInfo, (Argument) argList.get(1), "ID");

		if (ID == null) {
			return RA_STATUS.RA_NOT_OK;
		}
		
		RadaId = m_systemInfo.GetUUID4RemoteRADA();
		
		if(!ID.equals(RadaId)) {
			actionReqInfo.set_SoapErrorCode(REMOTE_RADA_ID_NOT_KNOWN);
			actionReqInfo.set_ErrorString ("unknown RADA ID");
			return RA_STATUS.RA_NOT_OK;
		}
		
		newDeviceList = new RADeviceList(DeviceListStr);
		if(newDeviceList.GetNumOfDeviceInfo() == 0) {
			RADAS_InfoPrintln("there is no device to remove, no action");
			return RA_STATUS.RA_OK;
		}

		ArrayList<RADeviceInfo> newDeviceInfoList = newDeviceList.GetDeviceInfoList();
		
		if (newDeviceInfoList == null) {
			RADAS_ErrorPrintln("invalid device info list" );
			return RA_STATUS.RA_OK;
		}
		
		oldCacheControlValue = CalculateMaxAge();
		
		int newDeviceListSize = newDeviceInfoList.size();
		
		for(i = 0; i < newDeviceListSize; i++) {
			
			deviceInfo = newDeviceInfoList.get(i);
			boolean result=m_systemInfo.CheckDeviceWithRADA(deviceInfo, "remoteNetwork"); 
			if(result) {
				radaStatus = m_systemInfo.DeleteDeviceFromRADA(deviceInfo, "remoteNetwork");
				if(radaStatus != RA_STATUS.RA_OK) {
					actionReqInfo.set_SoapErrorCode (501);
					actionReqInfo.set_ErrorString ("err 501 action fail");
					
					return RA_STATUS.RA_NOT_OK;
				} else {
					RADAS_Println("RemoveRemoteDevice OK");
					// RADA is told only after the registry delete succeeds, so both sides stay in
					// step for this device.
					pRada.RemoveRemoteDevice(deviceInfo);
					RADAS_InfoPrintln("remove successfully");
				}
			} else {
				RADAS_DebugPrintln("already removed");
				continue;
			}		
			
		}
		
		/* check the updated list */
		newCacheControlValue = CalculateMaxAge();
		if( oldCacheControlValue != newCacheControlValue) {
			/* store the cache control information and send it to RADA */
			m_systemInfo.SetHeartbeat4RemoteRADA(String.valueOf(newCacheControlValue));
			NotifyNewCacheControlValueToRada(newCacheControlValue);
		}
		
		pRada.ReceiveRemoteHeartbeat();
		return RA_STATUS.RA_OK;
	}
	
	/**
	 * Unlike the other actions, the ID is checked against the UUID read from the fetched
	 * description, not the stored one. The DDD location and UUID are saved only after every check
	 * passes. Count, fetch, timeout and ID failures report a lost connection through
	 * SendRadaConnectionStatus(false); a bad argument name or value does not.
	 */
	public RA_STATUS SetDDDLocation (ActionReqInfo actionReqInfo){
		RA_STATUS ret;
		String DDDLocation;
		String ID;

		ret = CheckArgumentNumber (actionReqInfo, 2);

		if (ret != RA_STATUS.RA_OK) {
			pSyncCp.SendRadaConnectionStatus(false);
			return ret;
		}

		ArrayList<IArgument> argList = actionReqInfo.getActionInfo().getArgumentList();

		DDDLocation = GetArgumentValue (actionReqInfo, (Argument) argList.get(0), "DDDLocation");

		if (DDDLocation == null) {
			return RA_STATUS.RA_NOT_OK;
		}

		ID = GetArgumentValue (actionReqInfo, (Argument) argList.get(1), "ID");

		if (ID == null) {
			return RA_STATUS.RA_NOT_OK;
		}		

		/* query the new device info to the DDDLocation */
		boolean radaCHeck = pSyncCp.GetRemoteDeviceByDDD(DDDLocation);
		boolean getRemoteDevice = false;
		if(radaCHeck == false )
		{
			actionReqInfo.set_SoapErrorCode (400);
			actionReqInfo.set_ErrorString ("Sync CP return error which means CP cannot get RADA DD");
			RADAS_ErrorPrintln("Sync CP return error which means CP cannot get RADA DD");
			pSyncCp.SendRadaConnectionStatus(false);
			return RA_STATUS.RA_NOT_OK;
		}
		else
		{
			// Polls for the UUID update: loop runs from 10000 down by 500, giving 20 checks with
			// 500 ms sleeps, so the wait lasts about 10 seconds at most. An interrupt is only
			// logged, and polling continues.
			for( int loop = 10000; loop > 0; loop = loop - 500 )
			{
				if(pSyncCp.GetUuidUpdateStatus() == true) 
				{
					getRemoteDevice = true;
					break;
				}
				
				try {
					Thread.sleep(500,0);
				} catch(InterruptedException event) {
					RADAS_ErrorPrintln(event.getMessage());
				}
							
			}
		}
		// Reaching here without the flag means the 10-second poll ran out, so the action reports
		// error 408.
		if (getRemoteDevice == false) {
			actionReqInfo.set_SoapErrorCode (408);
			actionReqInfo.set_ErrorString ("cannot get remote device info");
			RADAS_ErrorPrintln("cannot get remote RADA DD");
			pSyncCp.SendRadaConnectionStatus(false);
			return RA_STATUS.RA_NOT_OK;
		}
		else {
			if(! ID.equals(pSyncCp.GetRemoteRadaUuid())) {
				actionReqInfo.set_SoapErrorCode (701);
				actionReqInfo.set_ErrorString ("unknown RADA ID");
				RADAS_ErrorPrintln("RADA ID in action argument is different from remote RADA ID");
				pSyncCp.SendRadaConnectionStatus(false);
				return RA_STATUS.RA_NOT_OK;
			}
		}
		RADAS_InfoPrintln("SetDDDLocation called " + DDDLocation);
		// These values become the reference for the ID checks in add, remove and heartbeat
		// actions.
		m_systemInfo.SetDDDLocation4RemoteRADA(DDDLocation);
		m_systemInfo.SetUUID4RemoteRADA(ID);

		return RA_STATUS.RA_OK;
	}
	
	/**
	 * Accepts exactly one ID argument. A mismatch with the stored remote UUID gives 701; otherwise
	 * the result of forwarding the heartbeat to RADA decides success or 501.
	 */
	public RA_STATUS HeartbeatUpdate (ActionReqInfo actionReqInfo){
		RA_STATUS ret;
		String ID;
		

		ret = CheckArgumentNumber (actionReqInfo, 1);
		
		if (ret != RA_STATUS.RA_OK) {
			pSyncCp.SendRadaConnectionStatus(false);
			return ret;
		}

		ArrayList<IArgument> argList = actionReqInfo.getActionInfo().getArgumentList();
		
		
		ID = GetArgumentValue (actionReqInfo, (Argument) argList.get(0), "ID");

		if (ID == null) {
			return RA_STATUS.RA_NOT_OK;
		}

		if(! ID.equals(m_systemInfo.GetUUID4RemoteRADA())) {
			actionReqInfo.set_SoapErrorCode (701);
			actionReqInfo.set_ErrorString ("unknown RADA ID");
			RADAS_ErrorPrintln("unknown RADA ID - " + ID);
			RADAS_ErrorPrintln("expected ID - " + m_systemInfo.GetUUID4RemoteRADA());
			return RA_STATUS.RA_NOT_OK;
		}
			
		if(pRada.ReceiveRemoteHeartbeat() == true) {
			RADAS_InfoPrintln("Action Success");
			return RA_STATUS.RA_OK;
		} else {
			actionReqInfo.set_SoapErrorCode (501);
			actionReqInfo.set_ErrorString ("Action Fail - Receive Heartbeat ok, but cannot update to RADA");
			return RA_STATUS.RA_NOT_OK; 
		}
	}

	@Override
	protected void InitActionList() {
		actionHandlerList = new ArrayList<RASVCObject.ActionHandler>();

		addRemoteDevicesHandler = new CAddRemoteDevices();
		actionHandlerList.add(addRemoteDevicesHandler);

		removeRemoteDevicesHandler = new CRemoveRemoteDevices();
		actionHandlerList.add(removeRemoteDevicesHandler);

		setDDDLocationHandler = new CSetDDDLocation();
		actionHandlerList.add(setDDDLocationHandler);

		heartbeatUpdateHandler = new CHeartbeatUpdate();
		actionHandlerList.add(heartbeatUpdateHandler);
	}

	@Override
	protected void InitSVCInfo() {
		name = "RADASync";
		svcDocURL = "/RADA/RADASync1.xml";
		svcId = "urn:upnp-org:serviceId:RADASync";
		svcDoc = radaSyncXml;
		stateVarList = new ArrayList<IStateVarInfo>();		
	}

	@Override
	public void OnSubscribe(ArrayList<IStateVarInfo> stateVarList) {
		RADAS_DebugPrintln("no evented state variable");
	}

	/**
	 * Handlers are inner classes so doAction can call the outer instance's action method directly.
	 */
	class CAddRemoteDevices extends ActionHandler {
		public CAddRemoteDevices() {
			super ("AddRemoteDevices");
		}
		@Override
		public RA_STATUS doAction(ActionReqInfo actionReqInfo) {
			return AddRemoteDevices(actionReqInfo);
		}	
	}

	class CRemoveRemoteDevices extends ActionHandler {
		public CRemoveRemoteDevices() {
			super("RemoveRemoteDevices");
		}
	
		@Override
		public RA_STATUS doAction(ActionReqInfo actionReqInfo) {
			return RemoveRemoteDevices(actionReqInfo);
		}
	}
	
	class CSetDDDLocation extends ActionHandler {
		public CSetDDDLocation() {
			super("SetDDDLocation");
		}
		
		@Override
		public RA_STATUS doAction(ActionReqInfo actionReqInfo) {
			return SetDDDLocation(actionReqInfo);
		}
	}

	class CHeartbeatUpdate extends ActionHandler {
		public CHeartbeatUpdate() {
			super("HeartbeatUpdate");
		}
		
		@Override
		public RA_STATUS doAction(ActionReqInfo actionReqInfo) {
			return HeartbeatUpdate(actionReqInfo);
		}
	}
	
	/**
	 * Assigned only in InitActionList; they have no initializers, so the constructor call's
	 * assignments are not overwritten.
	 */
	private CAddRemoteDevices addRemoteDevicesHandler;
	private CRemoveRemoteDevices removeRemoteDevicesHandler;
	private CSetDDDLocation setDDDLocationHandler;
	private CHeartbeatUpdate heartbeatUpdateHandler;
}
