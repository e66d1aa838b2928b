package com.lge.upnp2.dcp.ra.racmn;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.service.RASVCObject;
import com.lge.upnp2.uda.device.HostDevice;
import com.lge.upnp2.uda.device.IHostDeviceListener;
import com.lge.upnp2.uda.http.HttpHeader;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.ProgressInfo;
import com.lge.upnp2.uda.service.Result;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Base for a hosted UPnP device: loads device and service descriptions, serves them over HTTP,
 * dispatches actions to RASVCObject entries by service ID and tracks a four-value state over an
 * async HostDevice.
 */
public abstract class RADeviceObject implements IHostDeviceListener {
	public static final int HD_STATE_STOP = 0;
	public static final int HD_STATE_STOPPING = 1;
	public static final int HD_STATE_START = 2;
	public static final int HD_STATE_STARTING = 3;

	private static final int DEFAULT_HTTP_PORT = 8080;

	/**
	 * Static and shared by all instances; each StartDevice(boolean) on the shared port
	 * post-increments it, so successive devices get 8080, 8081 and so on.
	 */
	private static int httpPort = DEFAULT_HTTP_PORT;

	protected HostDevice hdObj = new HostDevice(this);

	protected String name;
	protected String devDoc;
	protected String devDocURL;

	protected ArrayList<RASVCObject> svcObjectList;

	private int state = HD_STATE_STOP;

	private ArrayList<String> ipList = new ArrayList<String>();
	private ArrayList<HttpHeader> httpHdrList = new ArrayList<HttpHeader>();
	/**
	 * Zero means use the shared port counter; any other value is used as a non-shared port.
	 */
	private int nonSharedHttpPort = 0;

	private boolean bAnnounced = false;
	private boolean bAutoAnnounce = false;

	protected abstract void CreateSVCObjects();

	protected abstract void InitDevInfo(String UUID);

	private HttpHeader[] ConvHttpHdrListToHttpHdrArray() {
		HttpHeader[] headerArr = null;
	
		int nNumOfHndr = httpHdrList.size();
		if (nNumOfHndr > 0) {
			headerArr = new HttpHeader[nNumOfHndr];
			for (int i = 0; i < nNumOfHndr; i++) {
				HttpHeader httpHdr = httpHdrList.get(i);
				headerArr[i] = httpHdr;
			}
		}		
		return headerArr;
	}
	
	/**
	 * Walks the device tree recursively, giving each service object whose ID equals a service's ID
	 * that service's info, so child device services are covered too.
	 */
	private void InitStateVarList(IDeviceInfo devInfo) {
		RASVCObject svcObj;
		IServiceInfo svcInfo;
		int nNumSvcs = devInfo.getNumServices();
		int nSvcObjs = svcObjectList.size();
		
		for (int i = 0; i < nNumSvcs; i++) {
			svcInfo = devInfo.getService(i);
			for (int j = 0; j < nSvcObjs; j++) {
				svcObj = svcObjectList.get(j);
				String serviceId = svcInfo.getServiceId();

				if (serviceId.equals(svcObj.GetSVCId().toString())) {
					svcObj.InitStateVarList(svcInfo);
				}
			}
		}
		
		if (devInfo.hasChildren()) {
			IDeviceInfo[] childDevs = devInfo.getChildren();
			for (int i = 0; i < childDevs.length; i++) {
				IDeviceInfo childDevInfo = childDevs[i];
				InitStateVarList(childDevInfo);
			}
		}
	}

	static {
		System.loadLibrary("lgra");
		System.loadLibrary("mjson");
		System.loadLibrary("rac");
	}	
	
	public boolean AddHttpHeaderValue(String Name, String Value) {
		HttpHeader httpHeader = new HttpHeader(Name, Value);
		this.httpHdrList.add(httpHeader);
		
		return true;
	}
	
	public boolean AddIPAddress(String ipAddr) {
		this.ipList.add(ipAddr);
		return true;
	}
	
	public boolean AnnounceDevice(int CACHE_CONTROL_VALUE, int DEFAULT_ADVR_TIMEOUT_SEC) {
		// bAnnounced is set only when both values are non-zero; it later decides whether
		// StopDevice sends byebye first.
		if ((CACHE_CONTROL_VALUE != 0) && (DEFAULT_ADVR_TIMEOUT_SEC != 0)) {
			bAnnounced = true;
		}
	
		ArrayList<String> rValueList = null;

		// With extra headers the three-argument overload is used, which passes no advertisement
		// time-out.
		if (httpHdrList.size() == 0) {
			rValueList = this.hdObj.announce(ipList, CACHE_CONTROL_VALUE,
					DEFAULT_ADVR_TIMEOUT_SEC);
		} else {
			HttpHeader[] httpHdrArr = ConvHttpHdrListToHttpHdrArray();
			rValueList = this.hdObj.announce(this.ipList, httpHdrArr,
					CACHE_CONTROL_VALUE);
		}
	
		if (rValueList == null)	return false;
	
		// Success means at least one entry came back; a null or empty result both return false.
		return rValueList.size() > 0;
	}
	
	public boolean ByeByeNetwork() {
		bAnnounced = false;
	
		Result r = this.hdObj.byebye(this.ipList);
		return (r.getResultCode() == 0);
	}
	
	public boolean ClearAllIPAddress() {
		int nSize = this.ipList.size();
		for (int i = nSize; i > 0; i--) {
			this.ipList.remove(i - 1);
		}
	
		this.ipList.clear();
		return true;
	}

	public boolean ClearHttpHeaderList() {
		int nSize = this.httpHdrList.size();
		for (int i = nSize; i > 0; i--) {
			this.httpHdrList.remove(i - 1);
		}
	
		return true;
	}

	public void Destroy() {
		if ((this.state == HD_STATE_START) || (this.state == HD_STATE_STARTING)) {
			RADebugPrint.WarnPrintln("RADEVOBJ", "Can't destroy HD object => STOP first!");
			return;
		}
		
		int WAIT_TIME = 20;
		int waitMili = 5000;
		while ((this.state != HD_STATE_STOP) && (waitMili > 0)) {
			try {
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				String emsg = e.getMessage();
				System.out.println(emsg);
			}
			waitMili -= WAIT_TIME;
		}
		if (waitMili <= 0) {
			RADebugPrint.WarnPrintln("RADEVOBJ", "NOT STOP STATE BUT TIME-OUT!!!");
		}
		
		this.hdObj.destroy();
	}

	public String GetDeviceName() {
		return this.name;
	}
	
	public String GetDeviceUUID(String seedValue) {
		String uuid = null;
		// Returns null until name is set; a seed gives a name-based UUID that is the same for the
		// same seed bytes, otherwise a random one.
		if ((name != null) && (this.hdObj != null)) {
			uuid = "uuid:";
			if (seedValue != null) {
				UUID u = UUID.nameUUIDFromBytes(seedValue.getBytes());
				uuid += u.toString();
			} else {
				uuid += UUID.randomUUID().toString();
			}
		}
		return uuid;
	}
	
	public int GetHTTPPort() {
		if (nonSharedHttpPort != 0) {
			return nonSharedHttpPort;
		} else {
			return httpPort;
		}
	}

	public ArrayList<String> GetIPAddressList() {
		return this.ipList;
	}

	public RASVCObject GetSVCByName(String svcName) {
		for (int i = 0; i < svcObjectList.size(); i++) {
			String strSVCId = svcObjectList.get(i).GetSVCId();

			if (strSVCId.equals(svcName)) {
				return svcObjectList.get(i);
			}
		}
		return null;
	}

	public int GetState() {
		return this.state;
	}

	public String GetStateVarValue(String SVCName, String varName) {
		RASVCObject svcObj = GetSVCByName(SVCName);
		if (svcObj != null) {
			return svcObj.GetStateVarValue(varName);
		} else {
			return null;
		}
	}

	public void onActionRequested(ActionReqInfo arInfo) {
		boolean bHandled = false;
		RA_STATUS ra_status;
		String receivedSVCId;

		receivedSVCId = new String(arInfo.getServiceInfo().getServiceId());

		for (int i = 0; i < svcObjectList.size(); i++) {
			if (receivedSVCId.equals(svcObjectList.get(i).GetSVCId())) {
				ra_status = svcObjectList.get(i).ActionHandler(arInfo);
				bHandled = true;

				RADebugPrint.InfoPrintln("RADEVOBJ", "onActionRequested : " 
							+ arInfo.getActionInfo().getActionName() + ", result : " + ra_status);
				break;
			}
		}

		if (!bHandled) {
			// No service ID matched, so the request is answered with SOAP error 501.
			arInfo.set_SoapErrorCode(501);
			arInfo.set_ErrorString("Action Failed");
		}
	}

	public void onPrepareHttpResponse(IHttpRequest httpRequest,
			IHttpResponse httpResponse, INetworkInfo networkInfo) {
		boolean isDevDoc;

		isDevDoc = false;
		RADebugPrint.DebugPrintln("RADEVOBJ", "OnPrepareHttpResponse [" + httpRequest.getRequestURI()
					+ "] devDocURL [" + devDocURL + "]");
		// Without network info the request is answered with 500.
		if (networkInfo != null) {
			// The device description is also served for the root path "/".
			if (httpRequest.getRequestURI().equals(devDocURL) || httpRequest.getRequestURI().equals("/")) {
				isDevDoc = true;
			}

			if (isDevDoc) {
				httpResponse.setContent(devDoc.getBytes());

				RADebugPrint.InfoPrintln("RADEVOBJ", "OnPrepareHttpResponse : setContent");
			} else {
				/* Check whether the request URI is service doc, getSCPD URL */
				boolean bSVCDocFound = false;
				String strReqURI;
				String strSVCName;

				strReqURI = httpRequest.getRequestURI();
				for (int i = 0; i < svcObjectList.size(); i++) {
					strSVCName = svcObjectList.get(i).GetSVCName();
					// First service whose name occurs anywhere in the URI wins, so one service
					// name contained in another can send the wrong SCPD.
					if (strReqURI.contains(strSVCName)) {
						bSVCDocFound = true;
						/* set SVC doc */
						httpResponse.setContent(svcObjectList.get(i).GetSVCDoc().getBytes());
						break;
					}
				}

				if (bSVCDocFound == false) {
					httpResponse
							.setResponseCode(IHttpResponse.HTTP_RESPONSES.HTTP_404_Page_Not_Found);
				}
			}
		} else {
			httpResponse
					.setResponseCode(IHttpResponse.HTTP_RESPONSES.HTTP_500_Internal_Server_Error);
		}
	}

	public void onSearchRequested(String deviceUDN, INetworkInfo networkInfo, Bool isValid) {
		isValid.setBoolValue(true);
	}

	public void onStartCompleted(EError errorCode, int errorString) {
		// StopDevice may have been called while start was pending; the late completion finishes
		// that stop instead of starting.
		if (state == HD_STATE_STOPPING) {
			state = HD_STATE_STOP;
			return;
		}
		// A start that failed on the host leaves the device stopped and is only reported.
		if (errorCode.getErrorCode() != 0) {
			this.state = HD_STATE_STOP;
			this.OnStartCompletion(errorCode, errorString);
			return;
		}
		this.state = HD_STATE_START;
		
		this.SetSVCStateVarList();

		// Auto-announce sends byebye before announcing, with a fixed 1800 for both arguments.
		if (bAutoAnnounce) {
			bAnnounced = true;
			hdObj.byebye(ipList);
			hdObj.announce(ipList, 1800, 1800);
		}
		
		this.OnStartCompletion(errorCode, errorString);
	}
	private  void SetSVCStateVarList() {
		IDeviceInfo devInfo = hdObj.getDeviceInfo();	
		InitStateVarList(devInfo);
	}

	public void OnStartCompletion(EError errorCode, int errorString) {
	}

	public void onStopCompleted() {
		this.state = HD_STATE_STOP;
		this.OnStopCompletion();
	}

	public void OnStopCompletion() {
	}

	public RA_STATUS SendEventNotification(String SVCName) {
		RASVCObject svcObj = GetSVCByName(SVCName);
		RA_STATUS ra_status = RA_STATUS.RA_NOT_OK;
		
		if (svcObj != null) {
			ra_status = svcObj.SendEventNotification();
		}
		return ra_status;
	}

	public boolean SetHTTPPort(int port) {
		nonSharedHttpPort = port;
		return true;
	}

	public RA_STATUS SetStateVarValue(String SVCName, String varName, String newVar, boolean bForced) {
		RASVCObject svcObj = GetSVCByName(SVCName);
		RA_STATUS ra_status = RA_STATUS.RA_NOT_OK;
		if (svcObj != null) {
			ra_status = svcObj.SetStateVarValue(varName, newVar, bForced);
		}
		return ra_status;
	}

	public boolean StartDevice(boolean isAutoAnnounce) {
		if ((this.state == HD_STATE_START) || (this.state == HD_STATE_STARTING)) {
			RADebugPrint.InfoPrintln("RADEVOBJ", "Already start or in starting...");
			return true;
		}
		
		RASVCObject svcObj;
		String SVCType;
		String SVCDoc;
		Result result;

		if (svcObjectList.size() < 0)
			return false;

		RADebugPrint.InfoPrintln("RADEVOBJ", "Start [" + name + "] device!!!");
		this.hdObj.loadDeviceDescription(this.devDocURL, this.devDoc);

		for (int i = 0; i < svcObjectList.size(); i++) {
			svcObj = svcObjectList.get(i);

			SVCType = svcObj.GetSVCId();
			SVCDoc = svcObj.GetSVCDoc();

			RADebugPrint.InfoPrintln("RADEVOBJ", 
					"Load service descriptor for service, [" + svcObj.GetSVCName() + "]");

			result = hdObj.loadServiceDescription(SVCType, SVCDoc);
			if (result.getResultCode() == -1)
				RADebugPrint.ErrorPrintln("RADEVOBJ", 
						"Load service descriptor is failed, [" + SVCType + "] [" + SVCDoc + "]");
		}

		this.bAutoAnnounce = isAutoAnnounce;
		if (nonSharedHttpPort == 0) {
			// The port is consumed even if start fails, so a retry uses the next number; the error
			// message prints the advanced value.
			result = hdObj.start(httpPort++, false);
		} else {
			result = hdObj.start(nonSharedHttpPort, true);
		}

		if (result.getResultCode() != 0) {
			RADebugPrint.ErrorPrintln("RADEVOBJ", "start failure, result value is "
							+ result.getResultCode() + " port is " + httpPort);
			return false;
		} else {
			this.state = HD_STATE_STARTING;
			RADebugPrint.InfoPrintln("RADEVOBJ", "start success");
			return true;
		}
	}
	
	public boolean StartDevice() {
		if ((this.state == HD_STATE_START) || (this.state == HD_STATE_STARTING)) {
			RADebugPrint.InfoPrintln("RADEVOBJ", "Already start or in starting...");
			return true;
		}
		
		RASVCObject svcObj;
		String SVCType;
		String SVCDoc;
		Result result;

		if (svcObjectList.size() < 0)
			return false;

		RADebugPrint.InfoPrintln("RADEVOBJ", "Start [" + name + "] device!!!");
		this.hdObj.loadDeviceDescription(this.devDocURL, this.devDoc);

		for (int i = 0; i < svcObjectList.size(); i++) {
			svcObj = svcObjectList.get(i);

			SVCType = svcObj.GetSVCId();
			SVCDoc = svcObj.GetSVCDoc();

			RADebugPrint.InfoPrintln("RADEVOBJ", 
					"Load service descriptor for service, [" + svcObj.GetSVCName() + "]");

			result = hdObj.loadServiceDescription(SVCType, SVCDoc);
			if (result.getResultCode() == -1)
				RADebugPrint.ErrorPrintln("RADEVOBJ", 
						"Load service descriptor is failed, [" + SVCType + "] [" + SVCDoc + "]");

		}
		
		
		this.bAutoAnnounce = false;
		result = hdObj.start();

		if (result.getResultCode() != 0) {
			RADebugPrint.ErrorPrintln("RADEVOBJ", "start failure, result value is "
							+ result.getResultCode() + " port is " + httpPort);
			return false;
		} else {
			this.state = HD_STATE_STARTING;
			RADebugPrint.InfoPrintln("RADEVOBJ", "start success");
			return true;
		}
	}

	public boolean StopDevice() {
		if ((this.state == HD_STATE_STOP) || (this.state == HD_STATE_STOPPING)) {
			RADebugPrint.InfoPrintln("RADEVOBJ", "Already stop or in stopping....");
			return true;
		}

		// Byebye goes out before the host stops, while it can still send it.
		if (bAnnounced) {
			ByeByeNetwork();
			bAnnounced = false;
		}

		Result r = this.hdObj.stop();
		if (r.getResultCode() != 0) {
			// If stop fails during STARTING, the state becomes STOPPING so the pending
			// onStartCompleted settles it to STOP.
			if (this.state == HD_STATE_STARTING) {
				this.state = HD_STATE_STOPPING;
			} else {
				this.state = HD_STATE_STOP;
			}
			return false;
		} else {
			this.state = HD_STATE_STOPPING;
			return true;
		}
	}

	public void onActionRequested(ActionReqInfo arInfo, INetworkInfo arg1) {
		onActionRequested(arInfo);
	}

	public void onHttpTransferProgress(IHttpResponse arg0, ProgressInfo arg1) {
	}


}
