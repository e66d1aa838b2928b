package com.lge.upnp2.dcp.ra.rada;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.service.RADeviceInfo;
import com.lge.upnp2.uda.service.IDeviceInfo;

import java.util.ArrayList;

/**
 * Keeps the local device list and IP list. It forwards remote state to RADARelay and, once a
 * connection is established, syncs local changes through RADA.
 */
public class RADAListenerRelay {
	private boolean bConnectionEstablished;
	
	ArrayList<String> ipList;
	ArrayList<RADeviceInfo> m_localDeviceList;
	RADARelay m_pRelay;
	RADAListener m_pListener;
	RADA pRada;
	
	/**
	 * Matches the UUID with the "uuid:" prefix removed and returns its index, or -1.
	 */
	private int CheckDeviceInList(String udn ){
		int nDeviceCount = m_localDeviceList.size();
		if( nDeviceCount == 0 ){
			return -1;
		}

		for ( int i=0; i< nDeviceCount; i++ ){
			RADeviceInfo pInfo = m_localDeviceList.get(i);
			if( pInfo.GetUUID().equals(udn) ){
				return i;
			}
		}
		return -1;
	}
	
	// for GatewayDevice, its first three colon caharacters from DeviceUDI(DeviceMAN)
	// are different from DeviceUUID
	private int CheckDeviceInListByUDI(String udi ){
		int nDeviceCount = m_localDeviceList.size();
		if( nDeviceCount == 0 ){
			return -1;
		}

		for ( int i=0; i< nDeviceCount; i++ ){
			RADeviceInfo pInfo = m_localDeviceList.get(i);
			if( pInfo.GetUDI().equals(udi) ){
				return i;
			}
		}
		return -1;
	}
	
	public RADAListenerRelay(){
		bConnectionEstablished = false;
		m_pListener = new RADAListener( this );
		m_pRelay = new RADARelay();

		ipList = new ArrayList<String>();
		m_localDeviceList = new ArrayList<RADeviceInfo>();
		pRada = null;
	}
	
	private void RADALR_DebugPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.DebugPrintln( "RADA", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADALR_ErrorPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.ErrorPrintln("RADA", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADALR_InfoPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.InfoPrintln("RADA", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADALR_Println(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.InfoPrintln("RADA", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	private void RADALR_WarnPrintln(String msg)
	{
		Throwable throwable = new Throwable();
		RADebugPrint.WarnPrintln("RADA", msg,
				throwable.getStackTrace()[0].getMethodName(),
				throwable.getStackTrace()[0].getLineNumber() );
	}
	
	public boolean AddIPAddress( String strIPAddress ){
		this.ipList.add(strIPAddress);
		return true;
	}
	
	public RA_STATUS AddLocalDevice( IDeviceInfo pDeviceInfo ){
		if( pDeviceInfo == null ){
			RADALR_ErrorPrintln( "DeviceInfo is null" );
			return RA_STATUS.RA_INVALID_PARAMS;
		}

		String udn = pDeviceInfo.getUniqueDeviceName();

		// remove "uuid:" for retain uuid to prevent duplicate uuid in RADL
		String tmpUdn = udn.substring( udn.indexOf("uuid:") + 5 );
		
		// Duplicate UUIDs are ignored and count as success.
		if( this.CheckDeviceInList( tmpUdn ) >= 0 ){
			RADALR_DebugPrintln( "already added" );
			return RA_STATUS.RA_OK;
		}

		RADeviceInfo pInfo = new RADeviceInfo();

		pInfo.SetUUID( tmpUdn );
		//GatewayDevice's fisrt three colon character is different from UDN
		//ex) org:sem-0000:15 == uuid:sem-0000(Udn)
		pInfo.SetUDI(pDeviceInfo.getUniqueDeviceName());
		
		pInfo.SetCacheControl( String.valueOf(pDeviceInfo.getDevExpTime() ));
		
		String url = new String( pDeviceInfo.getAbsPath() 
				+ pDeviceInfo.getRelativeName() );
		RADALR_DebugPrintln( url );
		pInfo.SetDescriptionDocument( url );

		pInfo.SetServer(pDeviceInfo.getServerName());
		
		pInfo.RemoveAllAccess();
		pInfo.UpdateFullDeviceInformation();
		
		this.m_localDeviceList.add( pInfo );

		// pRada is set through SetRADADevice, and it must be set before the connection is marked
		// established.
		if( bConnectionEstablished ){
			return pRada.UpdateSyncState( true, pInfo );
		}
		else{
			return RA_STATUS.RA_OK;
		}
	}
	
	public RA_STATUS AddRemoteState( String udi, RADeviceInfo pDeviceInfo ){
		if( udi == null || pDeviceInfo == null ){
			RADALR_ErrorPrintln("data missing");
			return RA_STATUS.RA_INVALID_PARAMS;
		}

		return m_pRelay.AddRemoteDevice( udi, pDeviceInfo );
	}

	public boolean AskToListenerIsInSameSubnet( String udi ){
		return m_pListener.IsInServerList( udi );
	}
	
	public void Destroy( ){
		m_pListener.Destroy( );
	}
	
	public ArrayList<RADeviceInfo> EstablishInitialDeviceState( ){
		return m_localDeviceList;
	}
	
	public RADAListenerRelay GetListenerRelay( ){
		return this;
	}
	
	public RA_STATUS RemoveAllRemote( ){
		return m_pRelay.RemoveAllRemoteDevice( );
	}
	
	public RA_STATUS RemoveLocalDevice( String strDevUuid ){
		if( strDevUuid == null ){
			RADALR_ErrorPrintln("strDevUuid is null");
			return RA_STATUS.RA_INVALID_PARAMS;
		}
		String tmpUuid = strDevUuid.substring( strDevUuid.indexOf("uuid:") + 5 );
		int dev = this.CheckDeviceInList(tmpUuid);
		if( dev < 0 ){
			RADALR_DebugPrintln( "This device isn't in LocalDeviceList, no need to remove" );
			return RA_STATUS.RA_OK;
		}

		// Sync removal is sent before the entry leaves the list, while the info object is still
		// reachable by index.
		if( this.bConnectionEstablished ){
			RADeviceInfo pDevice = m_localDeviceList.get( dev );
			pRada.UpdateSyncState( false, pDevice );
		}

		m_localDeviceList.remove( dev );
		return RA_STATUS.RA_OK;
	}
	
	
	public RA_STATUS RemoveLocalDeviceByUDI( String strDevUdi ){
		if( strDevUdi == null ){
			RADALR_ErrorPrintln("strDevUdi is null");
			return RA_STATUS.RA_INVALID_PARAMS;
		}
		int dev = this.CheckDeviceInListByUDI(strDevUdi);
		if( dev < 0 ){
			RADALR_DebugPrintln( "This device isn't in LocalDeviceList, no need to remove" );
			return RA_STATUS.RA_OK;
		}

		if( this.bConnectionEstablished ){
			RADeviceInfo pDevice = m_localDeviceList.get( dev );
			pRada.UpdateSyncState( false, pDevice );
		}

		m_localDeviceList.remove( dev );
		return RA_STATUS.RA_OK;
	}
	
	public RA_STATUS RemoveRemoteState( RADeviceInfo pDeviceInfo ){
		if( pDeviceInfo == null ){
			RADALR_ErrorPrintln("DeviceInfo is null");
			return RA_STATUS.RA_INVALID_PARAMS;
		}
		
		return m_pRelay.RemoveRemoteDevice( pDeviceInfo );
	}
	
	public void SetConnectionState( boolean bEstablished ){
		this.bConnectionEstablished = bEstablished;
	}
	
	public void SetRADADevice( RADA pdevice ){
		this.pRada = pdevice;
	}
	
	public RA_STATUS Start( ){
		// AddIPAddress must be called first, otherwise nothing is started.
		if( ipList.size() == 0 ){
			RADALR_ErrorPrintln("I have no ip address, please call AddIPAddress and Start again!!");
			return RA_STATUS.RA_NOT_OK;
		}
		
		m_pListener.InitNetInfo(ipList);
		m_pListener.Start(0, false);

		ArrayList<String> list = new ArrayList<String>();
		
		// With a RADA attached, the relay binds only to loopback. Otherwise it shares the same
		// list object as ipList, so Stop clearing ipList also empties the list the relay was
		// given.
		if( this.pRada != null ){
			list.add("127.0.0.1"); //Loop Back Address
		}
		else{
			list = ipList;
		}
		
		//Run Relay
		m_pRelay.InitNetInfo(list);
		
		return RA_STATUS.RA_OK;
	}
	
	public RA_STATUS Stop( ){		
		m_pListener.Stop();
		m_pListener.ClearAllIPAddress();
		
		m_pRelay.RemoveAllRemoteDevice();
		
		int size = this.m_localDeviceList.size();
		// Removing from the end leaves the indexes still to be removed unchanged.
		for( int i=size; i> 0; i-- ){
			this.m_localDeviceList.remove(i-1);
		}
		
		int ipCount = this.ipList.size();
		for( int i=ipCount; i> 0; i-- ){
			this.ipList.remove(i-1);
		}
		ipList.clear();
		
		return RA_STATUS.RA_OK;
	}
}
