package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RADeviceObject;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.service.RADASync;
import com.lge.upnp2.dcp.ra.service.RADeviceInfo;
import com.lge.upnp2.dcp.ra.service.RADeviceList;
import com.lge.upnp2.dcp.ra.service.RASVCObject;
import com.lge.upnp2.dcp.ra.service.RASystemInfo;
import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;

import java.util.ArrayList;

/**
 * The Remote Access Discovery Agent: a hosted UPnP device (RADiscoveryAgent, with the RADASync
 * service) that ties the parts together. The listener relay collects the local devices, the sync
 * control point sends them to the remote RADA over the RATA tunnel, the relay mirrors the remote
 * devices locally, and the housekeeping keeps both heartbeats.
 */
public class RADA extends RADeviceObject {
	public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:RADiscoveryAgent:1";

	/** What the RATA tunnel reports about a connection. */
	public class RATAConnInfo {
		public String myIP;
		public String assignedIP;
		public String remoteIP;
		public String credentialID;
		public String proxyPort;
	}

	private final RADASyncCP syncCp;
	private final RADAListenerRelay listenerRelay;
	private final RADAHouseKeeping houseKeeping;
	private String remoteRadaUuid;

	public RADA(boolean bIsServer, String uuidSeed) {
		// syncCp must exist before InitDevInfo, which hands it the UUID. The services are made
		// after the description they belong to.
		syncCp = new RADASyncCP(bIsServer);
		syncCp.SetRADADevice(this);
		listenerRelay = new RADAListenerRelay();
		listenerRelay.SetRADADevice(this);
		houseKeeping = new RADAHouseKeeping(this);
		InitDevInfo(uuidSeed);
		CreateSVCObjects();
	}

	@Override
	protected void CreateSVCObjects() {
		svcObjectList = new ArrayList<RASVCObject>();
		svcObjectList.add(new RADASync(hdObj, this));
	}

	@Override
	protected void InitDevInfo(String uuidSeed) {
		name = "RADiscoveryAgent";
		String uuid = GetDeviceUUID(uuidSeed);
		devDocURL = "/RADiscoveryAgent.xml";
		// The UDN in the description keeps the "uuid:" prefix.
		devDoc = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
				+ "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
				+ "<deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + name + "</friendlyName>"
				+ "<manufacturer>LGE</manufacturer><modelName>RADA</modelName><UDN>" + uuid + "</UDN>"
				+ "<serviceList><service><serviceType>urn:schemas-upnp-org:service:RADASync:1</serviceType>"
				+ "<serviceId>urn:upnp-org:serviceId:RADASync</serviceId><SCPDURL>/RADA/RADASync1.xml</SCPDURL>"
				+ "<controlURL>/RADA/RADASync/control</controlURL><eventSubURL>/RADA/RADASync/event</eventSubURL>"
				+ "</service></serviceList></device></root>";
		// The prefix is cut for the UUID passed on, e.g. "uuid:1234" gives "1234". The code
		// assumes GetDeviceUUID always returns a string with that prefix.
		String radaUuid = uuid.substring("uuid:".length());
		RASystemInfo.GetSystemInfoInstance().SetUUID4LocalRADA(radaUuid);
		syncCp.SetRadaUuid(radaUuid);
	}

	public RADASyncCP GetSyncCp() {
		return syncCp;
	}

	public RADAListenerRelay GetListenerRelay() {
		return listenerRelay;
	}

	/**
	 * The tunnel came up or went down. Up: the sync control point works on the assigned address
	 * and looks for the remote RADA. Down: the remote side is forgotten.
	 */
	public void RataNotification(RATAConnInfo info, boolean bConnected) {
		if (bConnected) {
			// Only the tunnel's assigned address is kept, so the sync control point works on the
			// tunnel alone.
			syncCp.ClearAllIPAddress();
			syncCp.AddIPAddress(info.assignedIP);
			// The sync control point is told this device's own HTTP port.
			syncCp.SetRadaPort(GetHTTPPort());
			syncCp.Start(0, false);
		} else {
			// Teardown stops both heartbeats and drops every mirrored remote device.
			syncCp.StopSyncCp();
			houseKeeping.StopLocalHeartbeat();
			houseKeeping.StopRemoteHeartbeat();
			listenerRelay.RemoveAllRemote();
			remoteRadaUuid = null;
		}
	}

	public void RegisterRemoteRada(String uuid) {
		remoteRadaUuid = uuid;
		// Remote heartbeats are awaited only from here on. Before this, ReceiveRemoteHeartbeat
		// answers false.
		houseKeeping.StartRemoteHeartbeat();
	}

	/** The local devices as a device list for the remote RADA, or null when there are none. */
	public String MakeInitialDeviceList() {
		ArrayList<RADeviceInfo> devices = listenerRelay.EstablishInitialDeviceState();
		// Both null and an empty list give null.
		if (devices == null || devices.isEmpty()) {
			return null;
		}
		RADeviceList list = new RADeviceList();
		for (RADeviceInfo device : devices) {
			list.AddDeviceInfo(device);
		}
		return list.GetDeviceListString();
	}

	/** Tells the remote RADA that a local device came (bAdding) or went. */
	public RA_STATUS UpdateSyncState(boolean bAdding, RADeviceInfo deviceInfo) {
		// A list with just this one device.
		RADeviceList list = new RADeviceList();
		list.AddDeviceInfo(deviceInfo);
		return syncCp.UpdateLocalState(bAdding, list.GetDeviceListString());
	}

	public RA_STATUS AddRemoteDevice(String description, RADeviceInfo deviceInfo) {
		return listenerRelay.AddRemoteState(description, deviceInfo);
	}

	public RA_STATUS RemoveRemoteDevice(RADeviceInfo deviceInfo) {
		return listenerRelay.RemoveRemoteState(deviceInfo);
	}

	public boolean StartLocalHeartbeat() {
		return houseKeeping.StartLocalHeartbeat();
	}

	/** bLocal: the period of the heartbeats sent; otherwise of those awaited. */
	public void SetHeartbeatPeriod(boolean bLocal, int periodSecond) {
		houseKeeping.ChangePeriod(bLocal, periodSecond);
	}

	/** A heartbeat came from the remote RADA; false when none is awaited. */
	public boolean ReceiveRemoteHeartbeat() {
		// No heartbeat is awaited before RegisterRemoteRada or after the remote one expired.
		if (!houseKeeping.IsWorkingRemoteHeartbeat()) {
			return false;
		}
		houseKeeping.ReceiveRemoteHeartbeat();
		return true;
	}

	/** Time for the next heartbeat to the remote RADA. */
	public void expireLocalHeartbeat() {
		syncCp.SendHeartbeat();
	}

	/** The remote RADA stopped sending heartbeats: it is gone, and so are its devices. */
	public void expireRemoteHeartbeat() {
		RADebugPrint.WarnPrintln("RADA", "remote RADA [" + remoteRadaUuid + "] is gone");
		// This is the same cleanup as a tunnel going down, except that the local heartbeat keeps
		// running.
		houseKeeping.StopRemoteHeartbeat();
		listenerRelay.RemoveAllRemote();
		syncCp.StopSyncCp();
		remoteRadaUuid = null;
	}

	public void onError(EError errorCode, Object userData) {
		RADebugPrint.ErrorPrintln("RADA", "error " + errorCode.getErrorCode());
	}

	public void onSearchRequested(String searchTarget, INetworkInfo networkInfo, IHttpHeader[] headers, Bool doReply) {
		// Every search request is answered.
		doReply.setBoolValue(true);
	}

	public void onSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo,
			ArrayList<IStateVarInfo> stateVars) {
	}

	public void onUnSubscriptionRequested(EError errorCode, ISubscriberInfo subscriberInfo, INetworkInfo networkInfo) {
	}
}
