package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.cmnutils.RAMsgHandler;
import com.lge.upnp2.dcp.ra.racmn.RACPObject;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.service.RADeviceInfo;
import com.lge.upnp2.dcp.ra.service.RATANotiSim;
import com.lge.upnp2.uda.http.HttpRequest;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionInfo;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;
import com.lge.upnp2.uda.service.NetworkInfo;
import com.lge.upnp2.uda.service.ProgressInfo;
import com.lge.upnp2.uda.service.ServiceInfo;

import java.util.ArrayList;

public class RADASyncCP extends RACPObject
{
	private String				m_searchTypeRADA;
	private RADA				pRada;
	private RADASyncService		m_radaSyncService;
	private ArrayList<RADeviceInfo>  m_remoteWaitingDevices;
	private String				radaUuid;
	private int					radaPort;
	private String				remoteRadaUuid;
	private boolean 			uuidIsUpdated;
	private boolean 			bIsThisCPInServer;
	private boolean				bAllowRetry;
	private RAMsgHandler		raMsgHandler;


	class RADASyncService {
		private String	m_deviceId;

		public RADASyncService(String uniqdeDeviceName) {
			m_deviceId = uniqdeDeviceName;
		}

		/**
		 * Looked up again on each call, so every action returns RA_NOT_OK once the device is no
		 * longer held by the control point.
		 */
		private IServiceInfo getRemoteRADASync() {
			return getServiceInfoByServiceType( m_deviceId, "urn:schemas-upnp-org:service:RADASync:1");
		}

		public RA_STATUS AddRemoteDevices(String deviceList, String uuid ) {
			RADASYNCCP_Println("AddRemoteDevices start");
			IServiceInfo radaSync = getRemoteRADASync();

			if ( radaSync == null ) {
				RADASYNCCP_ErrorPrintln("didn't register target service");
				return RA_STATUS.RA_NOT_OK;
			}

			ActionInfo actionInfo = new ActionInfo();
			actionInfo.setActionName("AddRemoteDevices");
			actionInfo.addActnInfoArgument("DeviceList", deviceList);
			actionInfo.addActnInfoArgument("ID", uuid);

			boolean result = CallGeneralAction(radaSync, actionInfo);
			return ( result ) ? RA_STATUS.RA_OK : RA_STATUS.RA_ACTION_FAILED;
		}

		public RA_STATUS RemoveRemoteDevices( String deviceList, String uuid ) {
			RADASYNCCP_Println("RemoveRemoteDevices start");
			IServiceInfo radaSync = getRemoteRADASync();

			if ( radaSync == null ) {
				RADASYNCCP_ErrorPrintln("didn't register target service");
				return RA_STATUS.RA_NOT_OK;
			}

			ActionInfo actionInfo = new ActionInfo();
			actionInfo.setActionName("RemoveRemoteDevices");
			actionInfo.addActnInfoArgument("DeviceList", deviceList);
			actionInfo.addActnInfoArgument("ID", uuid);

			boolean result = CallGeneralAction(radaSync,actionInfo);
			return ( result ) ? RA_STATUS.RA_OK: RA_STATUS.RA_ACTION_FAILED;
		}

		public RA_STATUS SetDDDLocation( String dddLocation, String uuid ) {
			RADASYNCCP_DebugPrintln("SetDDDLocation start");
			IServiceInfo radaSync = getRemoteRADASync();

			if ( radaSync == null ) {
				RADASYNCCP_ErrorPrintln("didn't register target service");
				return RA_STATUS.RA_NOT_OK;
			}

			ActionInfo actionInfo = new ActionInfo();
			actionInfo.setActionName("SetDDDLocation");
			actionInfo.addActnInfoArgument("DDDLocation", dddLocation);
			actionInfo.addActnInfoArgument("ID", uuid);

			boolean result = CallGeneralAction(radaSync,actionInfo);
			return ( result ) ? RA_STATUS.RA_OK : RA_STATUS.RA_ACTION_FAILED;
		}

		public RA_STATUS HeartbeatUpdate(String localUuid) {
			RADASYNCCP_DebugPrintln("HeartbeatUpdate start");
			IServiceInfo radaSync = getRemoteRADASync();
			if ( radaSync == null ) {
				RADASYNCCP_ErrorPrintln("didn't register target service");
				return RA_STATUS.RA_NOT_OK;
			}
			
			ActionInfo actionInfo = new ActionInfo();
			actionInfo.setActionName("HeartbeatUpdate");
			actionInfo.addActnInfoArgument("ID", localUuid);
	
			boolean result = CallGeneralAction(radaSync,actionInfo);
			return ( result ) ? RA_STATUS.RA_OK : RA_STATUS.RA_ACTION_FAILED;
		}
		
		public String getRemoteRADAID() {
			return m_deviceId;
		}
	}

	/**
	 * radaPort defaults to 1900 until SetRadaPort changes it; it is used only in the description
	 * URL sent to the remote side.
	 */
	public RADASyncCP( boolean bIsThisCPInServer) {
		super();
		this.bIsThisCPInServer = bIsThisCPInServer;
		InitCPInfo();
		m_remoteWaitingDevices = new ArrayList<RADeviceInfo>();
		uuidIsUpdated = false;
		bAllowRetry = true;
		radaPort = 1900;
	}

	@Override
	public void OnStartCompletion(EError eError, int nMode) {
        RADASYNCCP_InfoPrintln("onStartCompleted ==> eError ["+Integer.valueOf(eError.getErrorCode())+"]");
	}

	@Override
	public void OnStopCompletion() {
		RADASYNCCP_InfoPrintln("onStopCompleted");
		// Local addresses are cleared on stop; AddRatIp must supply them again before requests can
		// be sent.
		ClearAllIPAddress();
	}

	@Override
	public void InitCPInfo() {
		m_searchTypeRADA = new String("urn:schemas-upnp-org:device:RADiscoveryAgent:1");
	}

	/**
	 * Always returns false; discovery is driven by GetRemoteDeviceByDDD.
	 */
	public boolean Search(){
		return false;
	}

	/**
	 * Returns the list index or -1. Callers hold the lock on this object while the index is used.
	 */
	private int IsInWaitingDeviceList( String uuid ) {
		int size = m_remoteWaitingDevices.size();
		for ( int i= 0 ; i < size ; i++ ) {
			if ( m_remoteWaitingDevices.get(i).GetUUID().equals(uuid) ) {
				RADASYNCCP_DebugPrintln("it's mine");
				return i;
			}
		}
		return -1;
	}
	
	@Override
	public void onDeviceFound(EError eError, IDeviceInfo deviceInfo,
			long searchHandle) {
        RADASYNCCP_InfoPrintln("onDeviceFound");

        if ( deviceInfo == null ) {
        	RADASYNCCP_ErrorPrintln(" onDeviceFound - null device info ");
        	return;
        }
        
        if ( deviceInfo.getDeviceType().equals(m_searchTypeRADA) ) {
            RADASYNCCP_DebugPrintln(" RADA found ");
            remoteRadaUuid = deviceInfo.getUniqueDeviceName();
            // Keeps only the part after "uuid:". For example, "uuid:abcd" becomes "abcd", which is
            // the form compared in onDeviceRemoved and passed to RATANotiSim.
            remoteRadaUuid = remoteRadaUuid.substring( remoteRadaUuid.indexOf("uuid:") + "uuid:".length() );
            uuidIsUpdated = true;
            if ( RegisterRemoteRADA(deviceInfo) == RA_STATUS.RA_OK ) {

            	// The server side first tells the remote RADA where our description lives; sync
            	// starts later in onActionSent. The client side starts sync at once.
            	if ( bIsThisCPInServer ) {
	            	pRada.RegisterRemoteRada( remoteRadaUuid );

	            	String urlString = new String( "http://");
		            urlString += GetIPAddressList().get(0); // assume that there would be only one IP address of this side, maybe we should check whether this is in same sub-net of the device's...
		            urlString += ":";
		            urlString += String.valueOf(radaPort);
		            urlString += "/";
		            urlString += "RADiscoveryAgent.xml";

	            	RADASYNCCP_DebugPrintln("device IP : " + deviceInfo.getURLBase());
	            	RADASYNCCP_DebugPrintln("assigned IP : " + GetIPAddressList().get(0));
	            	m_radaSyncService.SetDDDLocation(urlString, radaUuid);
            	} else {
            		StartSyncProcess(pRada.MakeInitialDeviceList());
            	}
            	
            	// Reached only when a RADASync service was found on the device. Connection status
            	// and the local heartbeat start whether or not the sync call succeeded.
            	SendRadaConnectionStatus(true);
            	pRada.StartLocalHeartbeat();
            }
        }
}

	public void SetRadaUuid( String uuid ) {
		radaUuid = uuid;
	}
	public void SetRadaPort( int port ) {
		radaPort = port;
	}

	public boolean GetRemoteDeviceByInfo(RADeviceInfo radInfo) {
		// Requests go out only when GetState() is 2 and at least one local IP is known. The first
		// local IP is used as the source address.
		if ( GetState() == 2 && GetIPAddressList().size() != 0 ) {
			synchronized (this ) {
				// Added before the request is sent so that onHttpResponse can match the reply by
				// UUID. The entry stays queued if the request is never answered, until StopSyncCp
				// clears it.
				m_remoteWaitingDevices.add(radInfo);
			}
			NetworkInfo networkInfo = new NetworkInfo();
			networkInfo.setLocalIPAddress(GetIPAddressList().get(0));

			String rEmOteAddress = radInfo.GetDescriptionDocument();
			String address = rEmOteAddress.substring(rEmOteAddress.indexOf("http://") + "http://".length() );
			String itmp = address.substring( address.indexOf(":") + ":".length() );
			String ip = address.substring( 0 , address.indexOf(":") );
			String port = itmp.substring( 0, itmp.indexOf("/") );

			RADASYNCCP_DebugPrintln("remote address - " + "http://" + ip + ":" + port + "/" );

			networkInfo.setRemoteIPAddress( ip );
			networkInfo.setRemotePort(Integer.parseInt(port));
			HttpRequest httpReq = new HttpRequest();
			String httpRequestURI ="/";
			String addr =radInfo.GetDescriptionDocument();
			String hostAndPath = addr.substring ( addr.indexOf("//") + "//".length() );

			httpRequestURI += hostAndPath.substring(hostAndPath.indexOf("/")+1);

			RADASYNCCP_DebugPrintln("httpRequestURI : " + httpRequestURI );

			httpReq.setRequestURI(httpRequestURI);
			httpReq.setRequestMethod( IHttpRequest.HTTP_REQUEST_METHODS.HTTP_REQUEST_GET );
			httpReq.addHeader("Host", ip + ":" + port );
			String uuid = radInfo.GetUUID();
			// The UUID goes in as appData and comes back in onHttpResponse to find the waiting
			// entry.
			ctrlP.sendHttpReq(httpReq, networkInfo, uuid );
			return true;
		}

		RADASYNCCP_DebugPrintln("NOT STARTED or NO AVAILABLE IPs");
		return false;
	}

	/**
	 * Same URL parsing as GetRemoteDeviceByInfo, but the control point fetches and parses the
	 * description itself.
	 */
	public boolean GetRemoteDeviceByDDD(String remoteDevDescDoc) {
		String rEmOteAddress = remoteDevDescDoc;

		RADASYNCCP_DebugPrintln("remote address - " + rEmOteAddress);

		if ( GetState() == 2 && GetIPAddressList().size() != 0 ) {
			NetworkInfo networkInfo = new NetworkInfo();
			networkInfo.setLocalIPAddress(GetIPAddressList().get(0));

			String address = rEmOteAddress.substring(rEmOteAddress.indexOf("http://") + "http://".length() );
			String itmp = address.substring( address.indexOf(":") + ":".length() );
			String ip = address.substring( 0 , address.indexOf(":") );
			String port = itmp.substring( 0, itmp.indexOf("/") );

			networkInfo.setRemoteIPAddress( ip );
			networkInfo.setRemotePort(Integer.parseInt(port));
			RADASYNCCP_DebugPrintln("remote address - " + "http://" + ip + ":" + port + "/" );

			// A zero handle means the fetch could not start; the found device is reported later
			// through onDeviceFound.
			long nHandle = ctrlP.findDevice(rEmOteAddress, networkInfo, false);

			if ( nHandle == 0 ) {
		        RADASYNCCP_WarnPrintln("invalid handle");
				return false;
			}
			return true;
		}
		RADASYNCCP_DebugPrintln("NOT STARTED or NO AVAILABLE IPs");
		return false;
	}

	@Override
	public void onActionSent(EError eError,
			ActionReqInfo actionReqInfo, Object appData) {
        RADASYNCCP_InfoPrintln("onActionSent ==> eError ["+Integer.valueOf(eError.getErrorCode())+"]");
        RADASYNCCP_InfoPrintln("Action Name : " + actionReqInfo.getActionInfo().getActionName());

		// Server side only: once the remote side accepts our description location with code 200,
		// the initial device list is pushed. The client side pushes it directly from onDeviceFound
		// instead.
		if ( actionReqInfo.getActionInfo().getActionName().equals("SetDDDLocation") &&
			 eError.getErrorCode() == 200 ) {
				StartSyncProcess(pRada.MakeInitialDeviceList());
		}

		if ( actionReqInfo.getActionInfo().getActionName().equals("HeartbeatUpdate") ) { 
			// bAllowRetry allows one immediate resend after a 500 or 501. It is re-armed only by a
			// 200, so failures without a success in between get no further resend.
			switch ( eError.getErrorCode() ) {
				case 500:
				case 501:
					// retry once; a further failure is left to the next heartbeat
					if ( bAllowRetry ){
						SendHeartbeat();
						bAllowRetry = false;
					} else {
						RADASYNCCP_ErrorPrintln("onActionSent(HeartbeatUpdate) error occured more than 2 times !!");
					}
					break;
				case 200:
						bAllowRetry = true;
						break;
				default:
			}
		}
	}

	@Override
	public void onEventNotified(ISubscriberInfo subscriberInfo,
			IStateVarInfo[] listOfSV, Object appData) {
	}

	@Override
	public void onHttpResponse(IHttpRequest httpRequest,
			IHttpResponse httpResponse, Object appData) {
		byte[] content = httpResponse.getContent();

		if ( content == null || content.length == 0 ) {
	        RADASYNCCP_ErrorPrintln("zero content, no more processing");
			return;
		}

		if ( appData == null ) {
	        RADASYNCCP_ErrorPrintln("onHttpResponse : null uuid, no more processing");
			return;
		}

        RADASYNCCP_InfoPrintln("content length : " + String.valueOf(httpResponse.getContentLength()));
		RADASYNCCP_DebugPrintln("content byte array size : " + String.valueOf(content.length));

		String desc = new String(content);
        // appData is the UUID string given to sendHttpReq in GetRemoteDeviceByInfo.
        String uuid = new String( (String)appData ) ;

        RADASYNCCP_DebugPrintln(uuid );

        // Lookup, hand-off and removal happen under one lock, so StopSyncCp cannot clear the list
        // partway through. A reply whose UUID is not queued is ignored.
        synchronized(this) {
        	int nTarget = IsInWaitingDeviceList(uuid);

        	if ( nTarget >= 0 ) {
        		RADeviceInfo radInfo = m_remoteWaitingDevices.get(nTarget);
        		pRada.AddRemoteDevice( desc, radInfo);
				m_remoteWaitingDevices.remove(nTarget);
        	} else {
        		RADASYNCCP_DebugPrintln("it's not mine");
        	}
        }
	}

	public boolean onPrepareHttpResponse(IHttpRequest httpRequest,
			IHttpResponse httpResponse) {
		return true;
	}

	@Override
	public void onHttpTransferProgress(IHttpResponse httpResponse,
			ProgressInfo progressInfo) {
	}

	@Override
	public void onDeviceAdded(IDeviceInfo deviceInfo) {
        RADASYNCCP_InfoPrintln("onDeviceAdded");
	}

	@Override
	public void onDeviceRemoved(String uniqueDeviceName) {
		 RADASYNCCP_InfoPrintln("onDeviceRemoved");
		String uuid = new String( uniqueDeviceName.substring( uniqueDeviceName.indexOf("uuid:") + "uuid:".length() ) );
		// Only the removal of the registered remote RADA releases the sync service; other devices
		// are ignored.
		if ( uuid.equals(remoteRadaUuid ) ) {
			RADASYNCCP_ErrorPrintln("remote RADA removed, why this event happened???");
			UnRegisterRemoteRADA(); 
		}
	}

	@Override
	public void onServiceDescLoaded(EError eError,
			IDeviceInfo deviceInfo, Object appData) {
        RADASYNCCP_InfoPrintln("onServiceDescLoaded ==> eError ["+Integer.valueOf(eError.getErrorCode())+"]");
	}

	@Override
	public void onSubscribeCompleted(EError eError,
			ISubscriberInfo subscriberInfo, Object appData) {
	}

	@Override
	public void onUnSubscribeCompleted(EError eError,
			ISubscriberInfo subscriberInfo, Object appData) {
	}

	@Override
	public void onSearchCompleted(EError eError, Object appData) {
        RADASYNCCP_InfoPrintln("SEARCH COMPLETED ==> eError ["+Integer.valueOf(eError.getErrorCode())+"]");
	}

	@Override
	public void onError(EError eError, Object appData)
	{
        RADASYNCCP_InfoPrintln("onError ==> eError ["+Integer.valueOf(eError.getErrorCode() )+"]");
	}

	/**
	 * Returns RA_OK and binds m_radaSyncService to the first service whose type is exactly
	 * RADASync version 1. The lookup in getServiceInfoByServiceType uses a prefix match instead.
	 */
	private RA_STATUS RegisterRemoteRADA( IDeviceInfo device ) {
		RADASYNCCP_DebugPrintln("=============RegisterRemoteRADA");

		if ( device == null ) {
			RADASYNCCP_ErrorPrintln("THERE IS NO DEVICE!!\n");
			return RA_STATUS.RA_NOT_OK;
		}

		ServiceInfo[] services = (ServiceInfo[]) device.getServices();
		int nServices = services.length;

		if ( nServices == 0 ) {
			RADASYNCCP_ErrorPrintln("THERE IS NO SERVICE!!\n");
			return RA_STATUS.RA_NOT_OK;
		}

		RADASYNCCP_DebugPrintln("number of services " + String.valueOf(nServices));

		for ( int index = 0; index < services.length ; index++) {
			IServiceInfo service = services[index];
			String serviceType = new String ("urn:schemas-upnp-org:service:RADASync:");
			serviceType += "1";
			
			if ( service.getServiceType().equals(serviceType) ) {
				m_radaSyncService = new RADASyncService( device.getUniqueDeviceName() );
				RADASYNCCP_Println("RADASync Service was found!!!");
				return RA_STATUS.RA_OK;
			} else {
				RADASYNCCP_DebugPrintln("Other Service was found!! ");
			}
		}

		return RA_STATUS.RA_NOT_OK;
	}

	/**
	 * Returns RA_OK even when nothing is registered, so it is harmless to call twice, for example
	 * from onDeviceRemoved followed by StopSyncCp.
	 */
	private RA_STATUS UnRegisterRemoteRADA() {
		RADASYNCCP_Println("=============UnRegisterRemoteRADA");

		if ( m_radaSyncService == null ) {
			RADASYNCCP_ErrorPrintln("THERE IS NO Registered Service!!\n");
			return RA_STATUS.RA_OK;
		}

		ctrlP.releaseDevice(m_radaSyncService.getRemoteRADAID());
		m_radaSyncService = null;
		return RA_STATUS.RA_OK;
	}

	/**
	 * Returns null when the id or type is empty, when the control point is not running, or when
	 * the id matches anything other than exactly one device. The service type is matched as a
	 * prefix.
	 */
	private synchronized IServiceInfo getServiceInfoByServiceType(String deviceId, String serviceType) {
		if (deviceId == null || deviceId.isEmpty()) {
			return null;
		} else if (serviceType == null || serviceType.isEmpty()) {
			return null;
		} else if (!ctrlP.isRunning()) {
			return null;
		}

		IDeviceInfo[] deviceInfoList = ctrlP.getDevices(deviceId, 0);

		// exactly one device is expected for the id
		if (deviceInfoList == null || deviceInfoList.length != 1) {
			return null;
		}

		IServiceInfo[] serviceInfoList = deviceInfoList[0].getServices();
		if (serviceInfoList == null || serviceInfoList.length == 0) {
			return null;
		}

		for (IServiceInfo serviceInfo : serviceInfoList) {
			String type = serviceInfo.getServiceType();
			if (type != null && type.startsWith(serviceType)) {
				return serviceInfo;
			}
		}

		return null;
	}

	public RA_STATUS StartSyncProcess( String devList ) {
		if ( m_radaSyncService == null ) {
			RADASYNCCP_ErrorPrintln("There is no registered RADASync service");
			// Connection state is set before the null check, so a null list still marks the relay
			// connected and returns RA_OK.
			return RA_STATUS.RA_NOT_OK;
		}
 		pRada.GetListenerRelay().SetConnectionState(true);
		if ( devList == null ) {
			// not error
			RADASYNCCP_InfoPrintln("There is no device to add, skip StartSyncProcess");
			return RA_STATUS.RA_OK;
		}
		return m_radaSyncService.AddRemoteDevices(devList, radaUuid);
	}

	/**
	 * bIsAdding picks AddRemoteDevices or RemoveRemoteDevices; both carry our RADA UUID as ID.
	 */
	public RA_STATUS UpdateLocalState(boolean bIsAdding, String devList) {
		if ( m_radaSyncService == null ) {
			RADASYNCCP_ErrorPrintln("There is no registered RADASync service");
			return RA_STATUS.RA_NOT_OK;
		}
		return ( bIsAdding ) ? m_radaSyncService.AddRemoteDevices(devList, radaUuid) : m_radaSyncService.RemoveRemoteDevices(devList, radaUuid);
	}

	/**
	 * Fails with RA_NOT_OK until onDeviceFound has registered the remote RADASync service.
	 */
	public RA_STATUS SendHeartbeat() {
		if ( m_radaSyncService == null ) {
			RADASYNCCP_ErrorPrintln("There is no registered RADASync service");
			return RA_STATUS.RA_NOT_OK;
		}
		return m_radaSyncService.HeartbeatUpdate(radaUuid);
	}
	
	public String GetRemoteRadaUuid() {
		return remoteRadaUuid;
	}
	
	public boolean GetUuidUpdateStatus() {
		return uuidIsUpdated;
	}
	
	/**
	 * Order matters: bye-bye for the remote RADA uses remoteRadaUuid before it is cleared. Each
	 * waiting device then gets its own bye-bye and is removed from the end of the list.
	 */
	public boolean StopSyncCp() {
		RADASYNCCP_InfoPrintln("Stop Sync CP");

		pRada.GetListenerRelay().SetConnectionState(false);

		RATANotiSim.TriggerByeBye(remoteRadaUuid);

		int size;
		UnRegisterRemoteRADA();
		uuidIsUpdated = false;
		remoteRadaUuid = null;
		synchronized(this) {
			size = m_remoteWaitingDevices.size();
			while( size > 0 ) {
				RATANotiSim.TriggerByeBye(m_remoteWaitingDevices.get(size-1).GetUUID());
				m_remoteWaitingDevices.remove(size-1);
				size--;
			}
		}
		// Stops the base control point only after the remote service and waiting list are
		// released.
		return super.Stop();
	}
	
	public void SetRADADevice ( RADA pRada ) {
		this.pRada = pRada;
	}
	
	private void RADASYNCCP_Println(String msg) {
		Throwable th = new Throwable();
		RADebugPrint.InfoPrintln("RADASYNCCP", msg, th.getStackTrace()[0].getMethodName(), th.getStackTrace()[0].getLineNumber());
	}
	
	private void RADASYNCCP_DebugPrintln(String msg) {
		Throwable th = new Throwable();
		RADebugPrint.DebugPrintln("RADASYNCCP", msg, th.getStackTrace()[0].getMethodName(), th.getStackTrace()[0].getLineNumber());
	}

	private void RADASYNCCP_InfoPrintln(String msg) {
		Throwable th = new Throwable();
		RADebugPrint.InfoPrintln("RADASYNCCP", msg, th.getStackTrace()[0].getMethodName(), th.getStackTrace()[0].getLineNumber());
	}

	private void RADASYNCCP_ErrorPrintln(String msg) {
		Throwable th = new Throwable();
		RADebugPrint.ErrorPrintln("RADASYNCCP", msg, th.getStackTrace()[0].getMethodName(), th.getStackTrace()[0].getLineNumber());
	}

	private void RADASYNCCP_WarnPrintln(String msg) {
		Throwable th = new Throwable();
		RADebugPrint.WarnPrintln("RADASYNCCP", msg, th.getStackTrace()[0].getMethodName(), th.getStackTrace()[0].getLineNumber());
	}

	/**
	 * A zero handle means the action was not sent. A nonzero handle only means it was queued; its
	 * outcome arrives in onActionSent.
	 */
	public boolean CallGeneralAction( IServiceInfo serviceInfo, ActionInfo actionInfo) {
		actionHandle = ctrlP.sendAction(serviceInfo, actionInfo, appData );

		if ( actionHandle == 0 ) {
			RADASYNCCP_DebugPrintln("sendAction error : " + String.valueOf(actionHandle));
			return false;
		}

		RADASYNCCP_DebugPrintln("Service Name [ " + serviceInfo.getServiceType() + " ] ");
		RADASYNCCP_DebugPrintln("Action Name [ " + actionInfo.getActionName() + " ] ");

		return true;
	}
	
    public void SetMsgHandler( RAMsgHandler handler ) {
    	raMsgHandler = handler;
    }
    
    /**
     * Sends 1 with "Remote Device Available" when on, and 0 with "Remote Device Unavailable" when
     * off. Nothing is sent before SetMsgHandler is called.
     */
    public void SendRadaConnectionStatus( boolean isOn ) {
    	if ( raMsgHandler != null ) {
    		int statusVal = ( isOn ) ? 1 : 0;
			String statusStr = ( isOn ) ? "Remote Device Available": "Remote Device Unavailable";
    		raMsgHandler.SendMessage(0, 16, statusVal, statusStr);
    	}
    }

	public boolean AddRatIp(String ipAddr) {
		return AddIPAddress(ipAddr);
	}
}
