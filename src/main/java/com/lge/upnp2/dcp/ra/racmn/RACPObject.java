package com.lge.upnp2.dcp.ra.racmn;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.uda.controller.ControlPoint;
import com.lge.upnp2.uda.controller.IControlPointListener;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.http.IHttpResponse;
import com.lge.upnp2.uda.service.DeviceInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.ProgressInfo;
import com.lge.upnp2.uda.service.Result;

import java.util.ArrayList;

/**
 * Base for a UPnP control point wrapper: tracks a four-value start/stop state over an async
 * ControlPoint, and subclasses fill in InitCPInfo and the completion hooks.
 */
public abstract class RACPObject implements IControlPointListener {
	public static final int CP_STATE_STOP = 0;
	public static final int CP_STATE_STOPPING = 1;
	public static final int CP_STATE_START = 2;
	public static final int CP_STATE_STARTING = 3;
	
	/**
	 * Constructed with this object as listener, so every ControlPoint callback lands on the
	 * methods below.
	 */
	protected ControlPoint ctrlP = new ControlPoint(this);
	protected Object		appData;
	protected long			actionHandle = 0;
	protected DeviceInfo	curCtrlDevInfo;
	protected String		curCtrlDevID;
	
	private ArrayList<String> ipList = new ArrayList<String>();	
	private int state = CP_STATE_STOP;

	public boolean AddIPAddress(String ipAddr) {
		this.ipList.add(ipAddr);
		return true;
	}
	
	public boolean CancelSubscribe(String svcName) {
		if (curCtrlDevInfo == null) return false;

		int nNumServices = curCtrlDevInfo.getNumServices();
		for (int i = 0; i < nNumServices; i++) {
			if (IsSvcNameMatched(i, svcName)) {
				IServiceInfo cSvcInfo = curCtrlDevInfo.getService(i);
				// Only the first service whose type contains svcName is tried; a non-zero result
				// stops the search rather than trying a later match.
				if (ctrlP.cancelSubscribe(cSvcInfo).res.getResultCode() == 0) return true;
				break;
			}
		}
		return false;
	}


	public boolean CancelUnSubscribe(String svcName) {
		if (curCtrlDevInfo == null) return false;

		int nNumServices = curCtrlDevInfo.getNumServices();
		for (int i = 0; i < nNumServices; i++) {
			if (IsSvcNameMatched(i, svcName)) {
				IServiceInfo cSvcInfo = curCtrlDevInfo.getService(i);
				if (ctrlP.cancelUnSubscribe(cSvcInfo).res.getResultCode() == 0) return true;
				break;
			}
		}
		return false;
	}

	
	public boolean ClearAllIPAddress() {
		this.ipList.clear();
		return true;
	}

	/**
	 * Returns null, not an empty array, when no address has been added.
	 */
	public String[] ConvIPListToIPArray() {
		String[] ipArr = null;
		int nNumOfIP = this.ipList.size();
		if (nNumOfIP > 0) {
			ipArr = new String[nNumOfIP];
			for (int i = 0; i < nNumOfIP; i++) {
				String ipStr = this.ipList.get(i);
				ipArr[i] = ipStr;
			}
		}
	
		return ipArr;
	}
	
	public void Destroy() {
		if ((this.state == CP_STATE_START) || (this.state == CP_STATE_STARTING)) {
			RADebugPrint.WarnPrintln("RACPOBJ", "Can't destroy CP object => STOP first!");
			return;
		}
		
		// Polls every 20 ms for at most 5000 ms (250 polls) waiting for onStopCompleted; on
		// time-out it still destroys the control point.
		int WAIT_TIME = 20;
		int waitMili = 5000;
		while ((this.state != CP_STATE_STOP) && (waitMili > 0)) {
			try {
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				String emsg = e.getMessage();
				System.out.println(emsg);
			}
			waitMili -= WAIT_TIME;
		}
		if (waitMili <= 0) {
			RADebugPrint.WarnPrintln("RACPOBJ", "NOT STOP STATE BUT TIME-OUT!!!");
		}
		
		this.ctrlP.destroy();
	}
	
	public IDeviceInfo[] GetDevices() {
		int nFilter = 6;		
		return this.ctrlP.getDevices(null, nFilter);
	}
	
	public IDeviceInfo[] GetDevices(String strDeviceName) {
		int nFilter = 1;		
		return this.ctrlP.getDevices(strDeviceName, nFilter);
	}

	public ArrayList<String> GetIPAddressList() {
		// Returns the live list, so callers' changes alter the addresses this object holds.
		return this.ipList;
	}

	public int GetState() {
		return this.state;
	}

	/**
	 * Requires a selected device; curCtrlDevInfo is dereferenced without a null check, so callers
	 * test it first.
	 */
	public boolean IsSvcNameMatched(int serviceIndex, String svcName) {
		IServiceInfo 	cSvcInfo;
		String			serviceType;
		
		cSvcInfo = curCtrlDevInfo.getService(serviceIndex);
		serviceType = cSvcInfo.getServiceType().toString();
		
		String chkServiceType = new String(serviceType);
		String strNameToChk = new String(svcName);

		// Substring search over the service type; the <= means a name ending exactly at the
		// last character is found, e.g. type "abc" with name "bc" tries i=0 and i=1 (1+2<=3) and
		// matches at i=1.
		for (int i = 0; (i + strNameToChk.length()) <= chkServiceType.length(); i++) {
			if (chkServiceType.regionMatches(i, strNameToChk, 0, strNameToChk.length())) {
				return true;				
			}
		}
		return false;
	}

	public void onError(EError errorCode, Object errorMessage) {
	}

	public void onHttpResponse(IHttpRequest request, IHttpResponse response, Object cookie) {
	}

	public void onHttpTransferProgress(IHttpResponse response, ProgressInfo progressInfo) {
	}

	public void onPrepareHttpResponse(IHttpRequest request, IHttpResponse response, INetworkInfo networkInfo) {
	}

	public void onStartCompleted(EError errorCode, int errorString, int state) {
	}
	
	public void onStartCompleted(EError errorCode, int type) {
		// A start that failed on the host leaves the control point stopped and is only reported.
		this.state = errorCode.getErrorCode() == 0 ? CP_STATE_START : CP_STATE_STOP;
		this.OnStartCompletion(errorCode, type);
	}
	
	public void onStopCompleted() {
		this.state = CP_STATE_STOP;
		this.OnStopCompletion();
	}

	public void OnStartCompletion(EError errorCode, int type) {
	}

	public void OnStopCompletion() {
	}
	
	abstract public void InitCPInfo();
	
	public void ReleaseDevice(DeviceInfo cDevice) {
		if (cDevice != null) {
			ArrayList<IDeviceInfo> deviceList = new ArrayList<IDeviceInfo>();
			deviceList.add(cDevice);
			this.ctrlP.releaseDevices(deviceList);
		}
	}

	public void ReleaseDevice(ArrayList<IDeviceInfo> deviceList, String devName) {
		if ((deviceList != null) && (deviceList.size() != 0)) {
			if ((devName != null) && (devName.length() != 0)) {
				for (int i = 0; i < deviceList.size(); i++) {
					DeviceInfo cDevInfo = (DeviceInfo)deviceList.get(i);
					String uniqueDevName = cDevInfo.getUniqueDeviceName();
					
					if (uniqueDevName.contains(devName.toString())) {
						ReleaseDevice(cDevInfo);
						deviceList.remove(i);
						break;
					}
				}
			}
		}
	}
	
	public void ReleaseDevice(DeviceInfo[] deviceArr, String devName) {
		if ((deviceArr != null) && (deviceArr.length != 0)) {
			if ((devName != null) && (devName.length() != 0)) {
				for (int i = 0; i < deviceArr.length; i++) {
					DeviceInfo cDevInfo = deviceArr[i];
					if (cDevInfo != null) {
						String uniqueDevName = cDevInfo.getUniqueDeviceName();
						if (uniqueDevName.contains(devName.toString())) {
							ReleaseDevice(cDevInfo);
							break;
						}
					}
				}
			}
		}
	}

	public void ReleaseDevices(ArrayList<IDeviceInfo> deviceList) {
		this.ctrlP.releaseDevices(deviceList);
	}

	public void ReleaseDevices(DeviceInfo[] deviceArr) {
		if (deviceArr != null) {
			int nNumOfDev = deviceArr.length;
			if (nNumOfDev > 0) {
				ArrayList<IDeviceInfo> deviceList = new ArrayList<IDeviceInfo>();
				for (int i = 0; i < nNumOfDev; i++) {
					DeviceInfo cDevInfo = deviceArr[i];
					deviceList.add(cDevInfo);
				}
				this.ctrlP.releaseDevices(deviceList);
			}
		}
	}
	
	public boolean SelectDevice(DeviceInfo cSelectedDev) {
		curCtrlDevInfo = cSelectedDev;
		return true;
	}
	
	public boolean Start(int upnpType, boolean pnpSupport) {
		if ((this.state == CP_STATE_START) || (this.state == CP_STATE_STARTING)) {
			RADebugPrint.InfoPrintln("RACPOBJ", "Already start or in starting...");
			return true;
		}
		
		Result result = this.ctrlP.start(upnpType, pnpSupport);
		// Result codes 0 and 1 both count as accepted; the state becomes STARTING and moves to
		// START only in onStartCompleted.
		if ((result.getResultCode() != 0) && (result.getResultCode() != 1)) {
			return false;
		}

		this.state = CP_STATE_STARTING;
		return true;
	}

	public boolean Stop() {
		if ((this.state == CP_STATE_STOP) || (this.state == CP_STATE_STOPPING)) {
			RADebugPrint.InfoPrintln("RACPOBJ", "Already stop or in stopping....");
			return true;
		}

		Result result = this.ctrlP.stop();		
		// A failed stop request still resets the state to STOP, so a later Start is not blocked.
		if (result.getResultCode() != 0) {
			this.state = CP_STATE_STOP;
			return false;
		}
		this.state = CP_STATE_STOPPING;
		return true;
	}
	
	public boolean Subscribe(String svcName, int leaseInSec) {
		if (curCtrlDevInfo == null) return false;

		int nNumServices = curCtrlDevInfo.getNumServices();
		for (int i = 0; i < nNumServices; i++) {
			if (IsSvcNameMatched(i, svcName)) {
				IServiceInfo cSvcInfo = curCtrlDevInfo.getService(i);
				Result r = ctrlP.subscribe(cSvcInfo, leaseInSec, this.appData);
				if (r.getResultCode() == 0) 		return true;
				// Result code 5 is also reported as a successful subscribe.
				if (r.getResultCode() == 5) 		return true;
				
				break;
			}
		}
		return false;
	}
	
	public boolean UnSubscribe(String svcName) {
		if (curCtrlDevInfo == null) return false;

		int nNumServices = curCtrlDevInfo.getNumServices();
		for (int i = 0; i < nNumServices; i++) {
			if (IsSvcNameMatched(i, svcName)) {
				IServiceInfo cSvcInfo = curCtrlDevInfo.getService(i);
				Result r = ctrlP.unSubscribe(cSvcInfo, this.appData);
				if (r.getResultCode() == 0) 		return true;
				
				break;
			}
		}
		return false;
	}
}
