package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;

import java.util.ArrayList;

public class RATAMngr {

	public static class RATAICVParams {
		public String userID = null;
		public String passwdOrAuthNum = null;
		public String alias = null;
		public String url = null;
		public String svcCode = null;
		public String appKey = null;
		public String countryCode = null;
		public String deviceID = null;
		public String deviceType = null;
		public String workingDir = null;
		public boolean bIsAuthNum = false;
	}

	private static RATAMngr mngr = null;
	/**
	 * Several codes share a value, such as INIT and LOGIN at 0 and RUN and LOGOUT at 2. The
	 * server/client role decides which code is sent.
	 */
	public final static int RATA_INIT_SVR = 0;
	public final static int RATA_LOGIN_SVR = 0;
	public final static int RATA_RUN_SVR = 2;
	public final static int RATA_END_SVR = 4;
	public final static int RATA_LIST_SVR = 4;
	public final static int RATA_INIT_CLI = 1;
	public final static int RATA_LOGIN_CLI = 1;
	public final static int RATA_RUN_CLI = 3;
	public final static int RATA_LOGOUT_CLI = 3;
	public final static int RATA_END_CLI = 5;
	public final static int RATA_LOGOUT_SVR = 2;
	public final static int RATA_SET_TARGET_SVR = 5;
	public final static int RATA_NOTI_APP_DISCON = 6;
	public final static int RATA_REG_CB = 7;

	public final static int RATA_GET_CAP_PATH = 8;
	public final static int RATA_GET_CRE_PATH = 9;
	public final static int RATA_GET_PCFG_PATH = 10;

	public final static int RATA_ADD_PCFG = 11;
	public final static int RATA_RMV_PCFG = 12;
	public final static int RATA_RMV_ALLPCFG = 13;

	public final static int RATA_GET_SVRI = 14;
	public final static int RATA_GET_CLII = 15;

	public final static int RATA_DBG_ON = 16;
	public final static int RATA_DBG_OFF = 17;

	public final static int RATA_SHW_LOG = 18;
	public final static int RATA_SHW_INFO = 19;

	public final static int RATA_OPT_CMD = 20;

	public final static int MAX_RATA_DATA_NUM = 4;

	private final static int RA_CHAR_0 = '0'; /* 0x30 */
	private final static int RA_CHAR_9 = '9'; /* 0x39 */

	private boolean bServer = false;
	private boolean bRunning = false;
	private boolean bConnected = false;
	private ArrayList<String> rataNameList = null;
	private String selectedRataName = null;

	public static boolean DestroyRATAMngr() {
		mngr = null;
		return true;
	}

	/**
	 * The role flag only takes effect when the instance is first created; later calls return the
	 * existing instance whatever they pass. Call DestroyRATAMngr first to switch roles.
	 */
	public static RATAMngr GetInstance(boolean bServer) {
		if (mngr == null)
			mngr = new RATAMngr(bServer);
		return mngr;

	}

	public native static int API_RATA_Control(int cmd, String string[]);

	private RATAMngr(boolean server) {
		boolean bFound = false;
		this.bServer = server;
		this.bRunning = false;
		this.bConnected = false;
		rataNameList = new ArrayList<String>();
		String[] ImIt = new String[MAX_RATA_DATA_NUM];
		// Native init fills ImIt with up to MAX_RATA_DATA_NUM names and returns how many it
		// reports. The loop never reads past the array, even if the count is larger.
		int s = API_RATA_Control(server ? RATA_INIT_SVR : RATA_INIT_CLI, ImIt);
		for (int i = 0; i < s && i < MAX_RATA_DATA_NUM; i++) {
			rataNameList.add(ImIt[i]);
			// selectedRataName has not been set yet at this point, so bFound stays false and the
			// first reported name becomes the selection.
			if (selectedRataName != null
					&& selectedRataName.equals(ImIt[i])) {
				bFound = true;
			}
		}
		if (bFound == false) {
			// If no names are reported, selectedRataName stays null and the per-name methods
			// return RA_NOT_OK on the empty list.
			if (s > 0) {
				selectedRataName = rataNameList.get(0);
			}
		}

	}

	/**
	 * Zero means success and positive values map to RA_NOT_OK. Negative values -1 to -9 map to
	 * specific errors, and any other negative value maps to RA_NOT_OK.
	 */
	private RA_STATUS CONV_TO_RA_STATUS(int status) {
		RA_STATUS converted = RA_STATUS.RA_NOT_OK;
		if (status > 0)
			converted = RA_STATUS.RA_NOT_OK;
		else if (status == 0)
			converted = RA_STATUS.RA_OK;
		else
			switch (status) {

			case -3:
				converted = RA_STATUS.RA_RATA_ESS_UNKNOWN_ERR;
				break;
			case -4:
				converted = RA_STATUS.RA_RATA_ESS_INVALID_PARAMS;
				break;
			case -5:
				converted = RA_STATUS.RA_RATA_ESS_LCH_ALDY_EXIST;
				break;
			case -6:
				converted = RA_STATUS.RA_RATA_ESS_SVR_ERR;
				break;
			case -7:
				converted = RA_STATUS.RA_RATA_ESS_NO_BUDY;
				break;
			case -8:
				converted = RA_STATUS.RA_RATA_ESS_LCH_ERR;
				break;
			case -9:
				converted = RA_STATUS.RA_RATA_ESS_MISMATCH_AUTH;
				break;
			case -1:
				converted = RA_STATUS.RA_RATA_ERR;
				break;
			case -2:
				converted = RA_STATUS.RA_RATA_NETWORK_ERR;
				break;
			default:
				converted = RA_STATUS.RA_NOT_OK;
				break;
			}
		return converted;
	}

	/**
	 * Two-slot argument array: the name and an optional command string.
	 */
	private int RunRATACommand(String rataName, int CMD, String command) {
		return API_RATA_Control(CMD, new String[] { rataName, command });
	}

	/**
	 * Parses an unsigned decimal and caps it at 65535. Null, empty or any non-digit character
	 * gives 0. For example, "123" gives 1*100 + 2*10 + 3 = 123, and "70000" gives 65535.
	 */
	public static int ConvStrToUINT16(String s) {
		int result = 0;
		int digit = 0;
		int i = 0;
		int j = 0;

		if (s == null)
			return result;

		byte word[] = s.getBytes();
		int ub = 0;
		int lb = s.length();

		for (i = ub; i < lb; i++) {
			if ((word[i] >= RA_CHAR_0) && (word[i] <= RA_CHAR_9)) {
				digit = (word[i] - RA_CHAR_0);
				// Each digit is scaled by its distance from the end of the string, so no running
				// multiply is needed.
				for (j = lb - i - 1; j > 0; j--) {
					digit = digit * 10;
				}
				result = result + digit;
			} else {
				result = 0;
				break;
			}
		}

		if (result > 65535) {
			result = 65535;
		}
		return result;
	}

	public RA_STATUS DBGPrintOnOff(boolean on) {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		int command;
		if (on) {
			command = RATAMngr.RATA_DBG_ON;
			RADebugPrint.InfoPrintln("RATACONFIG", "Turn on RATA debug message!");
		} else {
			command = RATAMngr.RATA_DBG_OFF;
			RADebugPrint.InfoPrintln("RATACONFIG", "Turn off RATA debug message!");
		}
		// The result is RA_OK if any name accepted the command.
		for (int i = 0; i < rataNameList.size(); i++) {
			if (RunRATACommand(rataNameList.get(i), command, null) == 0)
				result = RA_STATUS.RA_OK;
		}
		return result;
	}

	public String[] GetServerList() {
		// Only a client has a server list, so a server instance gets null.
		if (bServer) {
			return null;
		}
		// RATA_OPT_CMD layout is [0] name, [1] sub-command, [2] number of slots after the header.
		// Here that is 3 header slots plus 4*4 = 16 result slots, 19 in all.
		String[] ImIt = new String[MAX_RATA_DATA_NUM * 4 + 3];
		ImIt[0] = selectedRataName;
		ImIt[1] = Integer.toString(RATA_LIST_SVR);
		// number of slots following the header
		ImIt[2] = Integer.toString(MAX_RATA_DATA_NUM * 4);
		int s = API_RATA_Control(RATA_OPT_CMD, ImIt);

		String[] finalS = null;

		// The native layer returns pairs starting at slot 3. Entry i joins slots 2i+3 and 2i+4
		// with CRLF; for example, i=1 joins slots 5 and 6. At most 8 pairs are read.
		if (s > 0) {
			finalS = new String[s];
			for (int i = 0; i < s && i < MAX_RATA_DATA_NUM * 2; i++) {
				finalS[i] = (new String(ImIt[i * 2 + 3]) + "\r\n" + new String(ImIt[i * 2 + 4]));
			}
		} else {
			// On failure the caller gets a single element holding the status name instead of
			// server entries.
			finalS = new String[1];
			finalS[0] = CONV_TO_RA_STATUS(s).name();
		}
		return finalS;
	}

	public RA_STATUS ICVLogInWithParams(RATAICVParams p) {
		String[] ImIt = new String[14];
		ImIt[0] = selectedRataName;
		if (bServer) {
			ImIt[1] = Integer.toString(RATA_INIT_SVR);
		} else {
			ImIt[1] = Integer.toString(RATA_INIT_CLI);
		}
		// Slot 2 carries the RATA_ADD_PCFG code, slots 3 to 12 carry the parameters in field
		// order, and slot 13 is the auth-number flag as "1" or "0".
		ImIt[2] = Integer.toString(RATA_ADD_PCFG);
		ImIt[3] = p.userID;
		ImIt[4] = p.passwdOrAuthNum;
		ImIt[5] = p.alias;
		ImIt[6] = p.url;
		ImIt[7] = p.svcCode;
		ImIt[8] = p.appKey;
		ImIt[9] = p.countryCode;
		ImIt[10] = p.deviceID;
		ImIt[11] = p.deviceType;
		ImIt[12] = p.workingDir;
		ImIt[13] = ((p.bIsAuthNum == true) ? "1" : "0");

		int ret = API_RATA_Control(RATA_OPT_CMD, ImIt);
		return CONV_TO_RA_STATUS(ret);
	}

	public boolean IsRataConnected() {
		return bConnected;
	}

	public boolean IsRataRunning() {
		return bRunning;
	}

	public RA_STATUS NotifyAPPDiscon() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		String rataName = null;
		for (int i = 0; i < rataNameList.size(); i++) {
			rataName = rataNameList.get(i);
			// A null selection matches every name, so the command goes to all of them.
			if (selectedRataName == null || selectedRataName.equals(rataName)) {
				int ret = RunRATACommand(rataName, RATAMngr.RATA_NOTI_APP_DISCON, null);
				if (ret == 0) {
					result = RA_STATUS.RA_OK;
				}
			}
		}
		return result;
	}

	public RA_STATUS RegisterCB() {
		return RA_STATUS.RA_OK;
	}

	public RA_STATUS RunRata() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		int ret;
		int RATA_CMD;

		if (bServer) {
			RATA_CMD = RATAMngr.RATA_RUN_SVR;
		} else {
			RATA_CMD = RATAMngr.RATA_RUN_CLI;
		}

		String rataName = null;
		for (int i = 0; i < rataNameList.size(); i++) {
			rataName = rataNameList.get(i);
			if (selectedRataName == null || selectedRataName.equals(rataName)) {
				ret = RunRATACommand(rataName, RATA_CMD, null);
				// The result reflects the last matching name. bRunning stays true once any run
				// succeeds.
				result = CONV_TO_RA_STATUS(ret);
				if (result == RA_STATUS.RA_OK) {
					bRunning = true;
				}
			}
		}
		return result;
	}

	public void SetConnectionStatus(boolean bOn) {
		bConnected = bOn;
	}

	public RA_STATUS SetTargetServer(String udn) {
		if (bServer)
			return RA_STATUS.RA_NOT_OK;
		String[] ImIt = new String[4];
		ImIt[0] = selectedRataName;
		ImIt[1] = Integer.toString(RATA_SET_TARGET_SVR);
		// One argument follows the header: the target UDN.
		ImIt[2] = Integer.toString(1);
		ImIt[3] = udn;
		int ret = API_RATA_Control(RATA_OPT_CMD, ImIt);

		if (ret == 0)
			return RA_STATUS.RA_OK;
		else
			return RA_STATUS.RA_NOT_OK;
	}

	public RA_STATUS ShowRATAInfo() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		String rataName = null;
		for (int i = 0; i < rataNameList.size(); i++) {
			rataName = rataNameList.get(i);
			int ret = RunRATACommand(rataName, RATA_SHW_INFO, null);
			if (ret == 0)
				result = RA_STATUS.RA_OK;
		}
		return result;
	}

	public RA_STATUS ShowRATALog() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		String rataName = null;
		for (int i = 0; i < rataNameList.size(); i++) {
			rataName = rataNameList.get(i);
			int ret = RunRATACommand(rataName, RATA_SHW_LOG, null);
			if (ret == 0)
				result = RA_STATUS.RA_OK;
		}
		return result;
	}

	public RA_STATUS TerminateRata() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		if (rataNameList.size() == 0)
			return result;

		int RATA_CMD;
		if (bServer) {
			RATA_CMD = RATAMngr.RATA_END_SVR;
		} else {
			RATA_CMD = RATAMngr.RATA_END_CLI;
		}

		String rataName = null;
		for (int i = 0; i < rataNameList.size(); i++) {
			rataName = rataNameList.get(i);
			if (selectedRataName == null || selectedRataName.equals(rataName)) {
				int ret = RunRATACommand(rataName, RATA_CMD, null);
				if (ret == 0) {
					result = RA_STATUS.RA_OK;
					// bRunning is cleared only when an end command returns 0.
					bRunning = false;
				}
			}
		}
		return result;
	}

	public RA_STATUS UserLogIn(String login, String pw, String svcName) {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		String[] ImIt = new String[6];
		ImIt[0] = selectedRataName;

		if (bServer) {
			ImIt[1] = Integer.toString(RATA_LOGIN_SVR);
		} else {
			ImIt[1] = Integer.toString(RATA_LOGIN_CLI);
		}
		// Three arguments follow the header: login, password and service name.
		ImIt[2] = Integer.toString(3);
		ImIt[3] = login;
		ImIt[4] = pw;
		ImIt[5] = svcName;
		int ret = API_RATA_Control(RATA_OPT_CMD, ImIt);
		result = CONV_TO_RA_STATUS(ret);
		return result;
	}

	public RA_STATUS UserLogOut() {
		RA_STATUS result = RA_STATUS.RA_NOT_OK;
		String[] ImIt = new String[3];

		ImIt[0] = selectedRataName;
		if (bServer) {
			ImIt[1] = Integer.toString(RATA_LOGOUT_SVR);
		} else {
			ImIt[1] = Integer.toString(RATA_LOGOUT_CLI);
		}
		// Logout sends no arguments after the header.
		ImIt[2] = Integer.toString(0);

		int ret = API_RATA_Control(RATA_OPT_CMD, ImIt);
		if (ret == 0)
			result = RA_STATUS.RA_OK;
		else
			result = RA_STATUS.RA_NOT_OK;
		return result;
	}

}
