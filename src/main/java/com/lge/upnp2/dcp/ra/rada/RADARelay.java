package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RADeviceObject;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.service.RADeviceInfo;
import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.INetworkInfo;
import com.lge.upnp2.uda.service.IStateVarInfo;
import com.lge.upnp2.uda.service.ISubscriberInfo;

import java.util.ArrayList;

public class RADARelay
{
	private static int nRDevice = 0;
	
	private ArrayList<String> ipAddrArray;
	
	private ArrayList<RemoteDevice> m_RemoteList = new ArrayList<RADARelay.RemoteDevice>();
	
	
	private class CleanUpRemoteDevice implements Runnable
	{
		String nameOfRemoved;

		public CleanUpRemoteDevice (String name)
		{
			nameOfRemoved = name;
		}

		@Override
		public void run()
		{
			CleanUp(nameOfRemoved);
		}

	}
	
	
	/**
	 * Runs CleanUp on its own daemon thread rather than inside the stop callback. CleanUp locks
	 * this relay, and the daemon flag keeps a pending cleanup from holding the JVM open.
	 */
	private void CallbackOfStopCompletion(String name)
	{
		CleanUpRemoteDevice toBeRemoved = new CleanUpRemoteDevice(name);
		Thread t = new Thread(toBeRemoved);
		t.setDaemon(true);
		t.start();
	}

	
	
	public void CleanUp(String name)
	{
		RemoteDevice ed;
		int nOfRDevice;

		synchronized (this) {
			// Walks from the end and stops at the first name match, so only one device is
			// destroyed and removed per call. An unknown name changes nothing.
			for (nOfRDevice = m_RemoteList.size(); nOfRDevice > 0; nOfRDevice--) {
				ed = m_RemoteList.get(nOfRDevice - 1);

				if (name.equals(ed.GetDeviceName())) {
					ed.Destroy();
					m_RemoteList.remove(ed);

					RADAR_DebugPrintln("remote device removed ["+String.valueOf(m_RemoteList.size())+"]");
					break;
				}
			}
		}
		
		RADAR_DebugPrintln("CleanUp Thread is ended");
	}
	
	
	
	private class RemoteDevice extends RADeviceObject
	{	
		private String deviceUuid;
		private String deviceDocURL;
		private int	advFreq = 1800;
		
		public RemoteDevice()
		{
			super();
			InitDevInfo(null);
			CreateSVCObjects();
		}
		
		
		public boolean SetDeviceDescriptor (String desc)
		{
			if (desc == null)
			{
				RADAR_ErrorPrintln("Invalid DeviceInfo!!");
				return false;
			}
			
			devDoc = desc;
			// nRDevice is static, so every relay shares one counter. Each descriptor gets a
			// distinct pair, for example the third call gives "dummy2.xml" and "dummy2".
			devDocURL = new String("dummy" + String.valueOf(nRDevice) + ".xml");
			name = new String("dummy" + String.valueOf(nRDevice));
			
			RADAR_DebugPrintln("\tURL : " + devDocURL + "\tname : " + name);
			
			nRDevice++;
			
			return true;		
		}
		
		
		@Override
		public void InitDevInfo(String serviceName) {}
		
		
		@Override
		public void CreateSVCObjects()
		{
			svcObjectList = new ArrayList<>();
		}
		
		
		public String GetDocURL ()
		{
			return deviceDocURL;
		}
		
		
		@Override
		public void OnStartCompletion (EError error, int port)
		{
			RADAR_InfoPrintln("OnStartCompleted => error [" + String.valueOf(error.getErrorCode()) + "] port [" + String.valueOf(port) + "]");
			
			if (error.getErrorCode() == 0)
			{
				// On a successful start, a bye-bye goes out before the new announcement. Any other
				// error code leaves the device silent.
				ByeByeNetwork();
				
				// advFreq is the max-age parsed in AddRemoteDevice and is passed for both announce
				// arguments. It stays 1800 only if parsing never happened.
				if (AnnounceDevice (advFreq, advFreq) == false)
				{
					RADAR_ErrorPrintln("AnnounceDevice fail");
				}
			}
		}
		
		
		@Override
		public void OnStopCompletion()
		{
			RADAR_InfoPrintln("OnStopCompleted");
			
			CallbackOfStopCompletion(name);
		}

		
		@Override
		public void onError (EError err, Object userdata)
		{
			RADAR_InfoPrintln("OnError => error [" + err + "]");
		}
		
		
		@Override
		public void onSearchRequested (String st, INetworkInfo netinfo, IHttpHeader[] headers, Bool doReplyMx) 
		{
			RADAR_InfoPrintln("OnSearchRequested => [" + st + "]");
			RADAR_InfoPrintln("OnSearchRequested => [" + deviceUuid + "]");
			
			// Every search request is answered, whatever the search target.
			doReplyMx.setBoolValue(true);
		}
		
	
		@Override
		public void onSubscriptionRequested (EError err, ISubscriberInfo subInfo, INetworkInfo netinfo, ArrayList<IStateVarInfo> sva) 
		{
			// Subscriptions are always refused with 400, so this proxy never keeps subscribers.
			err.setErrorCode(400);
			RADAR_InfoPrintln("OnSubscriptionRequested => error [" + err + "]");
		}
		
	
		@Override
		public void onUnSubscriptionRequested (EError err, ISubscriberInfo subInfo, INetworkInfo netinfo) 
		{
			err.setErrorCode(400);
			RADAR_InfoPrintln("OnUnSubscriptionRequested => error [" + err + "]");
		}
	}

	
	
	public RADARelay()
	{
	
	}
	
	
	public boolean InitNetInfo(ArrayList<String> ip)
	{
		if (ip == null)
		{
			return false;
		}
		
		this.ipAddrArray = ip;
		
		return true;
	}

	
	public RA_STATUS AddRemoteDevice(String devDoc, RADeviceInfo _dev)
	{		
		if (devDoc == null || _dev == null)
		{
			RADAR_ErrorPrintln("DeviceInfo is null");
			return RA_STATUS.RA_NOT_OK;
		}
				
		RemoteDevice ed = new RemoteDevice();		
				
		if (ed.SetDeviceDescriptor(devDoc) == false)
		{
			RADAR_ErrorPrintln("Failed to set device descriptor!!!!");
			return RA_STATUS.RA_NOT_OK;
		}
		
		ed.deviceUuid = _dev.GetUUID();
		
		// InitNetInfo must have supplied the address list before this call. An empty list adds no
		// addresses.
		for(int i = 0, k = ipAddrArray.size(); i < k; i++)
		{
			ed.AddIPAddress(ipAddrArray.get(i));
			
			RADAR_DebugPrintln("Relay broadcast IP added - " + ipAddrArray.get(i));
		}

		// add HTTP header to RADeviceObject
		String strHeader;
		strHeader = _dev.GetDescriptionDocument();
		ed.AddHttpHeaderValue("LOCATION", strHeader);
		
		RADAR_DebugPrintln("new LOCATION header - " + strHeader);
		
		// The LOCATION value is kept as the doc URL because RemoveRemoteDevice matches on it along
		// with the UUID.
		ed.deviceDocURL = strHeader;
		
		strHeader = _dev.GetServer();
		
		// An empty server string sends no SERVER header at all, rather than an empty one.
		if (strHeader.length() != 0)
		{
			ed.AddHttpHeaderValue("SERVER", strHeader);
		}
		else
		{
			RADAR_DebugPrintln("new SERVER header has zero-length, skip it");
		}

		strHeader = "max-age=" + _dev.GetCacheControl();
		ed.AddHttpHeaderValue("CACHE-CONTROL", strHeader);
		// The cache-control value must be a plain integer. For "1800" the header is "max-age=1800"
		// and advFreq is 1800. A non-numeric value throws here, after the headers are already
		// added.
		ed.advFreq = Integer.parseInt(_dev.GetCacheControl());

		// The device enters the list only after it starts. On failure it is destroyed and never
		// listed.
		if (ed.StartDevice() == true)
		{
			synchronized (this)
			{
				m_RemoteList.add(ed);
			}
		}
		else
		{
			//need to delete ed
			RADAR_ErrorPrintln("Start proxy device error for " + ed.deviceUuid);
			RADAR_ErrorPrintln("delete proxy device");
			ed.Destroy();
			return RA_STATUS.RA_NOT_OK;
		}
		
		return RA_STATUS.RA_OK;
	}

	

	public RA_STATUS RemoveRemoteDevice(RADeviceInfo _dev)
	{
		RemoteDevice ed;
		int nOfRDevice;

		if (_dev == null)
		{
			RADAR_ErrorPrintln("DeviceInfo is null");
			return RA_STATUS.RA_INVALID_PARAMS;
		}

		// This check runs outside the lock.
		if (m_RemoteList.size() == 0)
		{
			RADAR_ErrorPrintln("there is no remote device");
			return RA_STATUS.RA_NOT_OK;
		}
		
		ed = null;

		synchronized (this) {
			RADAR_DebugPrintln("uuid : " + _dev.GetUUID());
			RADAR_DebugPrintln("DD : "+_dev.GetDescriptionDocument());
			
			for (nOfRDevice = m_RemoteList.size(); nOfRDevice > 0; nOfRDevice--) {
				ed = m_RemoteList.get(nOfRDevice - 1);

				// find - ed
				if (_dev.GetUUID().equals(ed.deviceUuid) && _dev.GetDescriptionDocument().equals(ed.GetDocURL())) {
					
					// This only requests a stop. The entry leaves the list later, when
					// OnStopCompletion leads to CleanUp.
					ed.StopDevice();						
					RADAR_DebugPrintln("StopDevice called");
					
					break;
				}
			}

			// loop ran to the end without a match
			if (nOfRDevice == 0)
			{
				ed = null;
			}
		}

		if (ed == null)
		{
			RADAR_WarnPrintln("cannot find remote device to stop");
			return RA_STATUS.RA_NOT_OK;
		}
		else
		{
			return RA_STATUS.RA_OK;
		}
	}
	
	
	public RA_STATUS RemoveAllRemoteDevice()
	{
		int nOfRDevice;

		// An empty list counts as success here, while RemoveRemoteDevice reports RA_NOT_OK for the
		// same case.
		if (m_RemoteList.size() == 0)
		{
			RADAR_ErrorPrintln("there is no remote device");
			return RA_STATUS.RA_OK;
		}

		synchronized (this)
		{			
			for (nOfRDevice = m_RemoteList.size(); nOfRDevice > 0; nOfRDevice--) 
			{
				// Stops every device but removes none. Each one is removed by its own cleanup
				// thread after its stop completes.
				m_RemoteList.get(nOfRDevice - 1).StopDevice();
				
				
				RADAR_DebugPrintln("StopDevice called");
			}
		}
		
		return RA_STATUS.RA_OK;
	}
	
	
	private void RADAR_ErrorPrintln(String msg)
	{
		final Throwable t = new Throwable();
		RADebugPrint.ErrorPrintln("RADARELAY", msg, t.getStackTrace()[0].getMethodName(), t.getStackTrace()[0]
				.getLineNumber());
	}

	
	private void RADAR_DebugPrintln(String msg)
	{
		final Throwable t = new Throwable();
		RADebugPrint.DebugPrintln("RADARELAY", msg, t.getStackTrace()[0].getMethodName(), t.getStackTrace()[0]
				.getLineNumber());
	}
	
	
	private void RADAR_WarnPrintln(String msg)
	{
		final Throwable t = new Throwable();
		RADebugPrint.WarnPrintln("RADARELAY", msg, t.getStackTrace()[0].getMethodName(), t.getStackTrace()[0].getLineNumber());
	}
	
	
	private void RADAR_InfoPrintln(String msg)
	{
		final Throwable t = new Throwable();
		RADebugPrint.InfoPrintln("RADARELAY", msg, t.getStackTrace()[0].getMethodName(), t.getStackTrace()[0].getLineNumber());
	}
}
