package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.cmnutils.RAMsgHandler;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;
import com.lge.upnp2.dcp.ra.rada.RADA;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;

public class RATANotiSim {
	private static final int RA_NOTISIM_TARGET_PORT = 1900;
	private static InetAddress myAddr;
	private static final String NOTI_PREFIX= "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age = 1800\r\nLOCATION: ";
	private static final String NOTI_POSTFIX = "\r\nNT: upnp:rootdevice\r\nNTS: ssdp:alive\r\nSERVER: myOs/1.0 UPnP/1.1 LGE_RA/1.0\r\nUSN: uuid:a9a9a9a9-a9a9-a9a9-a9a9-a9a9a9a9a9a9::upnp:rootdevice\r\n";
	private static final String BYEBYE_PREFIX = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: upnp:rootdevice\r\nNTS: ssdp:byebye\r\nUSN: uuid:";
	private static final String BYEBYE_POSTFIX = "::upnp:rootdevice\r\n";
	private static DatagramSocket loSock;
	private static DatagramChannel udpCh;
	private static RADA rada = null;
	/**
	 * Selects which RATAMngr instance every call here uses; it starts true and is overwritten only
	 * by SetUp, so calls made before SetUp use the server instance.
	 */
	private static RASystemInfo systemInfo = null;	
	private static boolean bServer = true;
	/**
	 * Set true by a disconnect event and false by a connect event; the server-side notifier thread
	 * reads it to drop a connect notice that a later disconnect has overtaken.
	 */
	private static boolean bRxDisconnNoti = false;
	private static RAMsgHandler raMsgHandler = null;

	public final static int RATA_ADD_SYSINFO = 0;
	public final static int RATA_REMOVE_SYSINFO = 1;
	public final static int RATA_UPDATE_SYSINFO = 2;
	
	static public void Clear()
	{
		if(loSock !=null)
		{
			RADebugPrint.InfoPrintln("RATACONFIG", "NOTISIM: Clear Socket");
			loSock.close();
			loSock = null;
			udpCh = null;
		}
		
		rada = null;
		
		if(raMsgHandler != null)
		{
			synchronized(raMsgHandler)
			{
				raMsgHandler = null;
			}
		}
	}
	
	static public void SetMsgHandler(RAMsgHandler msgHandler)
	{
		if(raMsgHandler != null)
		{
			synchronized(raMsgHandler)
			{
				raMsgHandler = msgHandler;
			}
		}
		else
		{
			raMsgHandler = msgHandler;
		}
	}

	static public void SetRADA(RADA a_rada)
	{
		rada = a_rada;
	}
	
	static public void SetUp(boolean bUseServer, String EthIpAddr)
	{
		String myIpAddr = EthIpAddr;
		int nIdx;
		byte strBuf[];
		byte addrBytes[] = {0,0,0,0};
		int nTmp = 0;
		int i;
		
		try {
			// The socket comes from a DatagramChannel, so udpCh and loSock are always set and
			// cleared together.
			loSock = (udpCh = DatagramChannel.open()).socket();
			strBuf = myIpAddr.getBytes();
			// parse the dotted IPv4 address into its four octets
			for(i = 0, nIdx = 0; i < myIpAddr.length(); i++)
			{
				
				if(strBuf[i] == '.')
				{
					addrBytes[nIdx] = (byte) nTmp;
					nTmp = 0;
					nIdx++;
				}
				else
					nTmp = nTmp * 10 + strBuf[i] - '0';
			}
			// The last octet has no trailing dot, so it is stored after the loop ends.
			addrBytes[nIdx] = (byte) nTmp;

			myAddr = InetAddress.getByAddress(addrBytes);
			
			//socket bind's part
			if(loSock != null)
			{
				InetSocketAddress socketAddress = null;
				socketAddress = new InetSocketAddress(myAddr, 0);
				try
				{
					loSock.setReuseAddress(true);
					// Binding to port 0 on the parsed local address lets the system pick the
					// source port; on failure the socket is dropped and both trigger methods
					// return RA_NOT_OK.
					loSock.bind(socketAddress);		
				}
				catch(SocketException e)
				{
					RADebugPrint.InfoPrintln("RATACONFIG", "NOTISIM: BIND ERROR" + e.toString());
					loSock.close();
					loSock = null;
					udpCh = null;
				}
			}

		} catch (Exception ex) {
			RADebugPrint.InfoPrintln("RATACONFIG", "NOTISIM: SETUP EXCEPTION");
		}
		
		// This runs even when socket setup failed, so the callback is still registered.
		bServer = bUseServer;
		registerCB();
	}

	static public RA_STATUS TriggerByeBye(String guid)
	{
		String strCmd;
		RA_STATUS retVal = RA_STATUS.RA_OK;

		if(guid == null || loSock == null)
		{
			RADebugPrint.InfoPrintln("RATACONFIG", "NOTISIM: ByeBye => uuid or loSock is NULL!!!");

			return RA_STATUS.RA_NOT_OK;
		}
		
		strCmd = BYEBYE_PREFIX + guid + BYEBYE_POSTFIX;
		
		byte[] strBuf;
		strBuf = strCmd.getBytes();

		// The packet length is the character count, which equals the byte count only when every
		// character encodes to one byte.
		DatagramPacket packet = new DatagramPacket(strBuf,strCmd.length());

		/* Set packet headers*/
		packet.setAddress(myAddr);
		packet.setPort(RA_NOTISIM_TARGET_PORT); 

		try {
			loSock.send(packet);
		} catch (Exception e) {
			return RA_STATUS.RA_NOT_OK;
		}
		RADebugPrint.InfoPrintln("RATACONFIG", "ByeBye IS FIRED!");
		
		return retVal;
	}
	
	static public RA_STATUS TriggerNotify(String locStr)
	{
		String strCmd;
		RA_STATUS retVal = RA_STATUS.RA_OK;
		if(locStr == null || loSock == null)
			return RA_STATUS.RA_NOT_OK;

		strCmd = NOTI_PREFIX + locStr + NOTI_POSTFIX;
		byte[] strBuf;
		strBuf = strCmd.getBytes();

		DatagramPacket packet = new DatagramPacket(strBuf,strCmd.length());

		/* Set packet headers*/
		packet.setAddress(myAddr);
		packet.setPort(RA_NOTISIM_TARGET_PORT); 
		
		try {
			loSock.send(packet);
		} catch (Exception e) {
			return RA_STATUS.RA_NOT_OK;
		}
		RADebugPrint.InfoPrintln("RATACONFIG", "Notification IS FIRED!");
		
		return retVal;
	}
	
	public static void UpdateSystemInfo(String Addon, int mode, boolean isConnected)
	{
		String name = Addon;
		String connected;
		
		if(systemInfo== null)
		{
			// The shared instance is fetched lazily on first use and cached for later calls.
			systemInfo = RASystemInfo.GetSystemInfoInstance();
		}
		
		switch(mode)
		{
			case RATA_ADD_SYSINFO:
				connected = "false";
				break;
				
			case RATA_REMOVE_SYSINFO:
				// Removal writes a single space, not an empty string, as the credential ID.
				name = " ";
				connected = "false";
				break;
				
			case RATA_UPDATE_SYSINFO:
				connected = isConnected ? "true" : "false";
				break;
				
			default:
				RADebugPrint.DebugPrintln("RATACONFIG", "Invalid RATA systemInfo update mode!!");
				
				return;
		}

		/* replace the old name of connected LGRA */
		systemInfo.SetCredentialID4RemoteRATA(name);
		systemInfo.SetConnected4RemoteRATA(connected);
											
		RADebugPrint.DebugPrintln("RATACONFIG", "systemInfo is updated => mode ["+mode+"]");
	}
	
	static class RATACbMsg
	{
		public final static int RATA_EVT_NONE		= -1;
		public final static int RATA_EVT_OK			= 65535;
		public final static int RATA_EVT_LAST		= RATA_EVT_OK;
		
		public final static int RATA_EVT_CONN		= 0;
		public final static int RATA_EVT_ERR_CONN	= 64;
		public final static int RATA_EVT_RMT_ALIVE	= 32;
		
		public final static int RATA_EVT_RMT_GONE	= 33;
		
		public final static int RATA_EVT_DISCON						= 16;
		public final static int RATA_EVT_DISCON_IMPLICIT			= 16;
		public final static int RATA_EVT_DISCON_BY_NEWCONN			= 17;
		public final static int RATA_EVT_DISCON_EXPLICIT_REMOTE		= 18;
		public final static int RATA_EVT_DISCON_EXPLICIT_USER		= 19;
		public final static int RATA_EVT_DISCON_CONNOTHER			= 20;
		public final static int RATA_EVT_DISCON_HBTIMEOUT			= 21;
		public final static int RATA_EVT_DISCON_APPLAYER			= 22;
		public final static int RATA_EVT_DISCON_SPRTSVR				= 23;
		public final static int RATA_EVT_DISCON_NETCHG				= 24;
		public final static int RATA_EVT_ERR_DISCON					= 65;
		
		public RADA.RATAConnInfo connInfo;
		public String evtDesc;
		public int event;
		
		public RATACbMsg(){};
		
		public RATACbMsg(int evt, String[] in) 
		{
			this.event = evt;
			
			// An array of exactly five entries is read as connection info (myIP, assignedIP,
			// remoteIP, credentialID, proxyPort); any other length leaves connInfo null and stores
			// only in[0] as evtDesc.
			if(in.length == 5) // 5 mean recv infos of String[] type. Don't change this value.
			{
				// The inner RATAConnInfo needs a RADA instance, so rada must be set through
				// SetRADA before a five-entry message is built.
				this.connInfo = rada.new RATAConnInfo();
				this.connInfo.myIP			= in[0];
				this.connInfo.assignedIP	= in[1];
				this.connInfo.remoteIP		= in[2];
				this.connInfo.credentialID	= in[3];
				this.connInfo.proxyPort		= in[4];
			}
			else
			{
				this.evtDesc = in[0];
				if(this.evtDesc == null){
					this.evtDesc = "";
				}
			}
		}
	}
	
	private static void rataCB(RATACbMsg noti)
	{
		// Connection events report with code 16; disconnects switch to 0x11 further down.
		int msgCode = 16;
		int status = 0; // RATA_CONN_OK
		String msg = "";
		
		if(noti == null)
			return;

		boolean bIsConnected = true;
		
		// Connection-error and remote-alive or gone events send their own message and return
		// early; RATA_EVT_ERR_DISCON and unknown codes are dropped without any notice.
		switch (noti.event) {
			case RATACbMsg.RATA_EVT_CONN:
				break;
				
			// RATA_EVT_DISCON and RATA_EVT_DISCON_IMPLICIT share the value 16, so both land here.
			case RATACbMsg.RATA_EVT_DISCON:
				bIsConnected = false;
				status = RATA_DISCON_UNKNOWN;
				break;
			case RATACbMsg.RATA_EVT_DISCON_BY_NEWCONN:
				bIsConnected = false;
				status = RATA_DISCON_BY_NEWCONN;
				break;
			case RATACbMsg.RATA_EVT_DISCON_EXPLICIT_REMOTE:
				bIsConnected = false;
				status = RATA_DISCON_EXPLICIT_REMOTE;
				break;
			case RATACbMsg.RATA_EVT_DISCON_EXPLICIT_USER:
				bIsConnected = false;
				status = RATA_DISCON_EXPLICIT_USER;
				break;
			case RATACbMsg.RATA_EVT_DISCON_CONNOTHER:
				bIsConnected = false;
				status = RATA_DISCON_OTHERCON;
				break;
			case RATACbMsg.RATA_EVT_DISCON_HBTIMEOUT:
				bIsConnected = false;
				status = RATA_DISCON_HBTIMEOUT;
				break;
			case RATACbMsg.RATA_EVT_DISCON_APPLAYER:
				bIsConnected = false;
				status = RATA_DISCON_APPLAYER;
				break;
			case RATACbMsg.RATA_EVT_DISCON_SPRTSVR:
				bIsConnected = false;
				status = RATA_DISCON_SPRTSVR;
				break;
			case RATACbMsg.RATA_EVT_DISCON_NETCHG:
				bIsConnected = false;
				status = RATA_DISCON_NETCHG;
				break;
			case RATACbMsg.RATA_EVT_ERR_CONN:
				RADebugPrint.InfoPrintln("RATACONFIG", "Connection Failed");

				if(raMsgHandler != null)
				{
					synchronized(raMsgHandler)
					{
						raMsgHandler.SendMessage(1, 0x10, 1, "Connection Error");
					}
				}

				return;
				
			case RATACbMsg.RATA_EVT_RMT_ALIVE:
				if(raMsgHandler != null)
				{
					synchronized(raMsgHandler)
					{
						raMsgHandler.SendMessage(1, 0x13, 0, noti.evtDesc);
					}
				}
				return;
				
			case RATACbMsg.RATA_EVT_RMT_GONE:
				if(raMsgHandler != null)
				{
					synchronized(raMsgHandler)
					{
						raMsgHandler.SendMessage(1, 0x14, 0, noti.evtDesc);
					}
				}				
				return;
								
			case RATACbMsg.RATA_EVT_ERR_DISCON:
			default:
				return;
		}
		
		// From here on noti.connInfo is dereferenced, so connection and disconnection events must
		// be built from a five-entry array.
		RADebugPrint.DebugPrintln("RATACONFIG",
			"event=%d, myIP=%s, assignedAddr=%s", noti.event, noti.connInfo.myIP, noti.connInfo.assignedIP);
		RADebugPrint.DebugPrintln("RATACONFIG",
			"remoteIP=%s, credentialID=%s", noti.connInfo.remoteIP, noti.connInfo.credentialID);
		
		UpdateSystemInfo(noti.connInfo.credentialID, RATA_UPDATE_SYSINFO, bIsConnected);
		
		if(bIsConnected)
		{
			bRxDisconnNoti = false;
			/* we inform RA of RemoteConnected!!! */
			RATAMngr.GetInstance(bServer).SetConnectionStatus(bIsConnected);
			if(rada != null)
			{
				if(bServer == true)
				{
					// On the server side the RADA notice runs on a daemon thread, so this callback
					// returns without waiting for it; the thread checks bRxDisconnNoti first, so a
					// disconnect that arrives before it runs suppresses the connect notice.
					class CServerConnNoti  implements Runnable {
						private RADA.RATAConnInfo connInfo4Rada;

					    public CServerConnNoti(RADA.RATAConnInfo connInfo)
					    {
					    	this.connInfo4Rada = connInfo;
					    }

						@Override
						public void run()
						{
							if(bRxDisconnNoti == true)
							{
								RADebugPrint.WarnPrintln("RATACONFIG", "Remote Disconnected Before Completing Connection Process!!!");
							}
							else
							{
								rada.RataNotification(this.connInfo4Rada, true);									
							}
						}
					}
					 
					CServerConnNoti clnt = new CServerConnNoti(noti.connInfo);
					Thread sendMsgThread = new Thread(clnt);
					sendMsgThread.setDaemon(true);
					sendMsgThread.start();
				}
				else
					rada.RataNotification(noti.connInfo, true);
			}
			
			RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t[Remote Connected]");
			
			status = RATA_CONN_OK;
			msg = "Connected";
		}
		else
		{
			// Setting the flag before the 20 ms sleep gives a pending server-side connect thread
			// time to see it.
			bRxDisconnNoti = true;

			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
			}
			
			// Support-server and network-change disconnects keep their own status and skip the
			// connected check.
			if((status == RATA_DISCON_SPRTSVR)
				|| (status == RATA_DISCON_NETCHG)
			)
			{
				RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t[Low level RATA Internal Disconnection]");
			}
			else if(RATAMngr.GetInstance(bServer).IsRataConnected() == true)
			{
				RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t[Remote Disconnected]");
			}
			else
			{
				RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t[Remote Connection Canceled]");
				status = RATA_DISCON_CONCANCEL;
			}

			// Only a user-initiated disconnect clears the manager's connection status here.
			if(status == RATA_DISCON_EXPLICIT_USER)
			{
				RATAMngr.GetInstance(bServer).SetConnectionStatus(false);
			}
			
			if(rada != null)
				rada.RataNotification(noti.connInfo, false);
			
			msgCode = 0x11;
			msg = "RA Disconnected";
		}
		
		// Access to the handler is synchronized on the handler object itself, so Clear or
		// SetMsgHandler may swap it out between the null check and the lock.
		if(raMsgHandler != null)
		{
			/* Report the connection state to the message handler */
			synchronized(raMsgHandler)
			{
				raMsgHandler.SendMessage(1, msgCode, status, msg);
			}
		}

		RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t   Remote IP [%s]", noti.connInfo.remoteIP);
		RADebugPrint.InfoPrintln("RATACONFIG", "\t\t\t   Credential ID [%s]", noti.connInfo.credentialID);
	}
	
	private static void registerCB()
	{
		RATAMngr.GetInstance(bServer).RegisterCB();
	}
	
	public final static int RATA_CONN_OK				= 0x00000000;
	public final static int RATA_CONN_ERROR				= 0x00000001;
	public final static int RATA_DISCON_UNKNOWN			= 0x00000002;
	public final static int RATA_DISCON_CONCANCEL		= 0x00000003;
	public final static int RATA_DISCON_EXPLICIT_REMOTE	= 0x00000004;
	public final static int RATA_DISCON_EXPLICIT_USER	= 0x00000005;
	public final static int RATA_DISCON_OTHERCON		= 0x00000006;
	public final static int RATA_DISCON_HBTIMEOUT		= 0x00000007;
	public final static int RATA_DISCON_APPLAYER		= 0x00000008;
	public final static int RATA_DISCON_SPRTSVR 		= 0x00000009;
	public final static int RATA_DISCON_NETCHG			= 0x0000000A;
	public final static int RATA_DISCON_BY_NEWCONN		= 0x0000000B;
}
