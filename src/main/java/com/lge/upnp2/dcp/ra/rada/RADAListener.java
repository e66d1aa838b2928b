package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RACPObject;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;

import java.util.ArrayList;

/**
 * Control point that discovers devices with ssdp:all, tracks RA servers by UDI, and passes
 * qualifying local devices to the relay.
 */
public class RADAListener extends RACPObject{
	private RADAListenerRelay m_pListenerRelay;
	private String searchType;
	ArrayList<String> serverList;
	
	public RADAListener() {
		super();
		
		m_pListenerRelay = null;
		serverList = new ArrayList<String>();
		InitCPInfo();
	}

	public RADAListener(RADAListenerRelay p) {
		super();
		
		m_pListenerRelay = p;
		serverList = new ArrayList<String>();
		InitCPInfo();
	}
	
	/**
	 * Element 0 of a new Throwable's stack trace is this helper itself, so the method name and
	 * line logged are those of the helper, not of its caller.
	 */
	private void RADAL_DebugPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.DebugPrintln( "RADALISTENER", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADAL_ErrorPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.ErrorPrintln("RADALISTENER", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADAL_InfoPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.InfoPrintln("RADALISTENER", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	@Override
	public void InitCPInfo( ){
		searchType = new String("ssdp:all");
	}
	
	public boolean InitNetInfo( ArrayList<String> ipList ) {
		int i=0;
		if (ipList == null) {
			return false;
		}
		if (ipList.size() == 0) {
			return false;
		}
		
		for (i=0; i< ipList.size(); i++) {
			String str = ipList.get(i);
			this.AddIPAddress(str);
		}		
		return true;
	}
	
	/**
	 * Expects a UUID of at least 32 characters with no dashes, or substring throws. It is
	 * rewritten in 8-4-4-4-12 form, for example 0123456789abcdef0123456789abcdef becomes
	 * 01234567-89ab-cdef-0123-456789abcdef, and matched as a substring of each stored UDI.
	 */
	public boolean IsInServerList(String uuid) {
		if (serverList.size() <= 0) {
			return false;
		}
		RADAL_InfoPrintln("org uuid = " + uuid );
		int start = 0, end = 8;
		
		String seg1 = uuid.substring(start,end); // 0 to 7
		String seg2 = uuid.substring(start = end, end += 4); // 8 to 11
		String seg3 = uuid.substring(start = end, end += 4); // 12 to 15
		String seg4 = uuid.substring(start = end, end += 4); // 16 to 19
		String seg5 = uuid.substring(start = end, end += 12); // 20 to 31
		
		uuid = seg1 + "-" + seg2 + "-" + seg3 + "-" + seg4 + "-" + seg5;
		RADAL_InfoPrintln("rearranged uuid = " + uuid );
		
		// This iteration holds the lock, so callbacks cannot change serverList meanwhile.
		StringBuffer strBuff = new StringBuffer();
		synchronized(this){
			for (String str :serverList) {
				strBuff.append(str + ", ");
			}
		}
		RADAL_InfoPrintln("server List=" + strBuff.toString() );
		
		boolean bret = false;
		int idx = -1;
		synchronized(this){
			for( int i=0; i<serverList.size(); i++ ){
				String id = serverList.get(i);
				if( id.contains(uuid) ){
					idx = i;
				}
			}
			if (idx >= 0) {
				bret = true;
			}
			else {
				bret = false;
			}
		}
		return bret;
	}
	
	@Override
	public void OnStartCompletion(EError err, int p) { //Event Callback Function 1 : upnp Server is started
		RADAL_InfoPrintln("onStartCompleted ==> eError [" + String.valueOf(err.getErrorCode()) + "]");
		// Error code 0 means the stack started, and only then is a search issued.
		if (err.getErrorCode() == 0) {
			SearchAll();
		}
	}
	
	@Override
	public void OnStopCompletion(){
		RADAL_InfoPrintln("onStopCompleted");
		synchronized(this) {
			serverList.clear();
		}
	}
	
	public boolean Search( ){
		return SearchAll();
	}
	
	public boolean SearchAll( ){
		ArrayList<String> ipAddrList = GetIPAddressList();

		// A non-empty returned list is treated as a successful search. The device results arrive
		// later through callbacks.
		ArrayList<String> list = ctrlP.search(ipAddrList, searchType, 5, true, appData );
		if( list != null && list.size()>0 ){
			return true;
		}
		return false;
	}
	
	@Override
	public void onActionSent(EError err, ActionReqInfo actInfo, Object p) { //Event Callback Function 2 : Action is Sent from RA
	}
	
	@Override
	public void onDeviceAdded(IDeviceInfo devInfo){
		RADAL_InfoPrintln("onDeviceAdded, [" + devInfo.getFriendlyName() + "]");
		
		String devType = devInfo.getDeviceType();
		// Every RAServer is recorded before the filters below, including servers that are remote
		// or loopback.
		if( devType.contains("RAServer") ){
			synchronized(this){
				serverList.add( devInfo.getUniqueDeviceId() );
			}
		}
		
		String myAddress = devInfo.getNetworkInfo().getLocalIPAddress();
		String devAddress = devInfo.getNetworkInfo().getRemoteIPAddress();
		
		String devDescDocument = devInfo.getAbsPath();
		//Check if this device is from remote device or not
		//If this Device Description Document is too long(or this string has a http string twice), 
		//Don't add(this device is remote)
		//because there is "no need to maintain other device's tree"
		//Ex) http://127.0.0.1:49153http://192.168.1.187:49154 (<--False. this device is from local)
		//Ex) http://127.0.0.1:49153 (<--True. this device is from local)
		
		if( !myAddress.equals(devAddress) ){
			RADAL_DebugPrintln("client wants to add device on same physical");
		}
		else if( devAddress.equals("127.0.0.1") ){ //This is looopback address
			RADAL_DebugPrintln("listener doesn't want to add looopback device");
		}
		else if( devDescDocument.indexOf("http:")!= devDescDocument.lastIndexOf("http:") ) //devBaseUrl has a string twice >> Remote Device
		{
			RADAL_DebugPrintln("this device is from remote, not local");
		}
		else if( devType.contains("RADiscoveryAgent") ){
			RADAL_DebugPrintln("remote RADA added");
		}
		//do not handle RAClient and RAServer in UI
		else if( devType.contains("RAServer") || devType.contains("RAClient") )
		{
			RADAL_DebugPrintln("server/client cannot go to device list");
		}
		else if( devType.contains("GatewayDevice") ){
			RADAL_DebugPrintln("gateway also excluded");
		}
		else{
			// Assumes the relay was passed to the constructor. The no-argument constructor leaves
			// it null.
			m_pListenerRelay.AddLocalDevice( devInfo );
		}
	}
	
	@Override
	public void onDeviceFound(EError err, IDeviceInfo devInfo, long expTime ){	
		RADAL_InfoPrintln("onDeviceFound");

	}
	
	@Override
	public void onDeviceRemoved(String devUdi){
		RADAL_InfoPrintln("onDeviceRemoved [" + devUdi + "]");
		
		// Removal goes through the relay by UDI before the server list is updated.
		m_pListenerRelay.RemoveLocalDeviceByUDI(devUdi);
		
		synchronized(this){
			if( serverList.indexOf(devUdi) >= 0 ){
				serverList.remove(devUdi);
			}
		}
	}

	public void onError(EError err) {
		RADAL_InfoPrintln("onError ==> eError [" + String.valueOf(err.getErrorCode()) + "]");

	}
	
	@Override
	public void onEventNotified(ISubscriberInfo subInfo, IStateVarInfo[] stateVars, Object p) {
	}
	
	public boolean onPrepareHttpResponse(IHttpRequest request, IHttpResponse response) {
		return true;
	}
	
	@Override
	public void onSearchCompleted(EError err, Object p){
		RADAL_InfoPrintln("SEARCH COMPLETED ==> eError [" + String.valueOf(err.getErrorCode()) + "]");

	}
	
	@Override
	public void onServiceDescLoaded(EError err, IDeviceInfo deviceInfo, Object p) {
		RADAL_InfoPrintln("onServiceDescLoaded ==> eError [" + String.valueOf(err.getErrorCode()) + "]");
	}
	
	@Override
	public void onSubscribeCompleted(EError err, ISubscriberInfo subInfo, Object p) {
		
	}
	@Override
	public void onUnSubscribeCompleted(EError err, ISubscriberInfo subInfo, Object p) {
		
	}
}
