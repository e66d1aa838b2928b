package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.cmnutils.RAXMLUtils;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for managing & controlling of SystemInformation data. 
 */

public class RASystemInfo
{

	private Node m_systemInfoBaseNode;
	private Node m_localRadaNode;
	private Node m_remoteRadaNode;
	private Node m_remoteRataNode;

	private ArrayList<RADeviceInfo> m_localRada_deviceInfoList;
	private ArrayList<RADeviceInfo> m_remoteRada_deviceInfoList;

	private int m_updateID;
	private String m_systemInfoTmp;
	private Document m_systemInfoDoc;

	private String m_localRada_uuid;
	private String m_localRada_exportControlMode;

	private String m_remoteRada_uuid;
	private String m_remoteRada_dddLocation;
	private String m_remoteRada_importControlMode;
	private String m_remoteRada_heartbeat;

	private String m_remoteRata_credentialID;
	private String m_remoteRata_connected;

	private static RASystemInfo m_pSystemInfoSingletone = null;
	private static boolean m_bInitialized = false;
	private static String m_originalSystemInfoTemplate =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
			"<dads xmlns=\"urn:schemas-upnp-org:ra:dads\" " +
			"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
			"xsi:schemaLocation=\"urn:schemas-upnp-org:ra:dads" +
			"http://www.upnp.org/schemas/ra/dads-v1.xsd\">" +
				"<systemInfo updateID=\"1\">" +
					"<localNetwork>" +
						"<rada uuid=\"31638B2A-AC78-4766-82D5-C53C6480638A\" exportControlMode=\"denyList\">" +
						"</rada>" +
					"</localNetwork>" +
					"<remoteNetwork>" +
						"<rata credentialID=\"My RATA Device 1\" connected=\"true\"></rata>" +
						"<rada uuid=\"31638B2A-AC78-4766-82D5-C53C6480638B\" dddLocation=\"DDD Location\" importControlMode=\"denyList\" heartbeat=\"1800\"></rada>" +
					"</remoteNetwork>" +
				"</systemInfo>" +
			"</dads>";

	/**
	 * Clears both the child elements and the cached list so they stay in step. It returns
	 * RA_NOT_OK without touching either when the node or the list is null, for example before any
	 * device was ever added. The caller ignores that status and still bumps updateID.
	 */
	private RA_STATUS DeleteAllDeviceFromRADANode(Node p_RADANode, ArrayList<RADeviceInfo> p_RADADeviceInfoList)
	{
		if (p_RADANode != null && p_RADADeviceInfoList != null)
		{
			NodeList node_list = p_RADANode.getChildNodes();
			// The loop goes from the end because getChildNodes is live; removing while walking
			// forward would skip the sibling that moves into the freed index.
			for (int i = node_list.getLength(); i > 0; i--)
			{
				if (node_list.item(i - 1).getNodeName().equals("deviceInfo"))
					p_RADANode.removeChild(node_list.item(i - 1));
			}
			for (int i = p_RADADeviceInfoList.size(); i > 0; i--)
			{
				p_RADADeviceInfoList.remove(i - 1);
			}

			return RA_STATUS.RA_OK;
		}
		return RA_STATUS.RA_NOT_OK;
	}

	/**
	 * Removes only the first match, in both the tree and the list. Each deviceInfo child is
	 * expected to carry a uuid attribute, otherwise getNamedItem returns null and the call throws.
	 */
	private void DeleteDeviceFromRADANode(	Node p_RADANode, ArrayList<RADeviceInfo> p_RADADeviceInfoList,
											String p_DeviceUUID)
	{
		if (p_RADANode == null || p_RADADeviceInfoList == null || p_DeviceUUID == null)
			return;
		else
		{
			NodeList node_list = p_RADANode.getChildNodes();
			for (int i = node_list.getLength(); i > 0; i--)
			{
				if (node_list.item(i - 1).getNodeName().equals("deviceInfo") && node_list.item(i - 1).getAttributes().getNamedItem("uuid").getNodeValue().equals(p_DeviceUUID))
				{
					p_RADANode.removeChild(node_list.item(i - 1));
					break;
				}
			}

			if (p_RADADeviceInfoList != null)
			{
				for (int i = p_RADADeviceInfoList.size(); i > 0; i--)
				{
					if (p_DeviceUUID.equals(p_RADADeviceInfoList.get(i - 1).GetUUID()))
					{
						p_RADADeviceInfoList.remove(i - 1);
						break;
					}
				}
			}
		}

	}

	/**
	 * Replaces the matching deviceInfo in place of the old one, but the new node is inserted
	 * through InsNewCN rather than at the old position, so child order may change. If no uuid
	 * matches, nothing is inserted, yet the caller still bumps updateID. A null list is tolerated;
	 * a null node is not.
	 */
	private void EditDeviceOnNode(	Node p_RADANode, ArrayList<RADeviceInfo> p_RADADeviceInfoList,
									RADeviceInfo p_deviceInfo)
	{
		String device_uuid = p_deviceInfo.GetUUID();

		NodeList node_list = p_RADANode.getChildNodes();
		int i;
		for (i = 0; i < node_list.getLength(); i++)
		{
			if (node_list.item(i).getNodeName().equals("deviceInfo") && node_list.item(i).getAttributes().getNamedItem("uuid").getNodeValue().equals(device_uuid))
			{
				// The removal comes before the insert. Because the loop breaks straight after, the
				// live list's shifted indices are never read again.
				p_RADANode.removeChild(node_list.item(i));
				RAXMLUtils.InsNewCN(p_RADANode, p_deviceInfo.GetDeviceInfoNode());
				break;
			}
		}

		if (p_RADADeviceInfoList != null)
		{
			for (i = 0; i < p_RADADeviceInfoList.size(); i++)
			{
				if (device_uuid.equals(p_RADADeviceInfoList.get(i).GetUUID()))
				{
					p_RADADeviceInfoList.remove(i);
					p_RADADeviceInfoList.add(p_deviceInfo);
					break;
				}
			}
		}
	}

	/**
	 * Lazy creation is unsynchronized, so two threads making the first call at once could each
	 * build an instance.
	 */
	public static RASystemInfo GetSystemInfoInstance()
	{
		if (m_pSystemInfoSingletone == null)
		{
			m_pSystemInfoSingletone = new RASystemInfo();
		}
		return m_pSystemInfoSingletone;
	}

	/**
	 * Every change to the tree must end here. The updateID attribute and the serialized
	 * m_systemInfoTmp are refreshed together, so a caller that skips this call leaves the string
	 * out of step with the document. The counter is an int with no bound check.
	 */
	private int IncreaseSystemInfoUpdateID()
	{
		m_updateID++;

		Element systemInfoRootElement = (Element) GetSystemInfoRootNode();
		systemInfoRootElement.setAttribute("updateID", String.valueOf(m_updateID));

		m_systemInfoTmp = RAXMLUtils.ConvXD2XS(m_systemInfoDoc);

		return m_updateID;
	}

	private void InitSystemInfoMemberVariables()
	{
		m_systemInfoTmp = null;
		m_systemInfoDoc = null;
		m_systemInfoBaseNode = null;
		m_updateID = 0;
		m_localRada_uuid = null;
		m_localRada_exportControlMode = null;
		m_localRada_deviceInfoList = null;
		m_localRadaNode = null;
		m_remoteRata_credentialID = null;
		m_remoteRata_connected = null;
		m_remoteRada_uuid = null;
		m_remoteRada_dddLocation = null;
		m_remoteRada_importControlMode = null;
		m_remoteRada_heartbeat = null;
		m_remoteRada_deviceInfoList = null;
		m_remoteRadaNode = null;
		m_remoteRataNode = null;
	}

	/**
	 * Reads the cached fields from the document. The string is parsed only while m_bInitialized is
	 * false; once it is true the argument is ignored and the current m_systemInfoDoc is re-read.
	 * The first systemInfo, localNetwork and remoteNetwork elements and every listed attribute
	 * must exist, or a NullPointerException follows. A non-numeric updateID makes parseInt throw
	 * NumberFormatException.
	 */
	private RA_STATUS InitSystemInformation(String p_systemInformation)
	{
		int i, j;

		if (!m_bInitialized)
		{
			m_systemInfoTmp = p_systemInformation;
			m_systemInfoDoc = RAXMLUtils.ConvXS2XD(m_systemInfoTmp);
		}

		// Get RADA's UUID, exportControlMode & DeviceInfo(s) in LocalNetwork
		m_systemInfoBaseNode = m_systemInfoDoc.getElementsByTagName("systemInfo").item(0);
		// updateID is parsed from the attribute so later increments continue from the stored
		// value. For example, "1" becomes 1, and the first change writes "2".
		m_updateID = Integer.parseInt(m_systemInfoBaseNode.getAttributes().getNamedItem("updateID").getNodeValue());
		NodeList localNodeList = m_systemInfoDoc.getElementsByTagName("localNetwork").item(0).getChildNodes();
		// If several rada elements are present, each overwrites the cached node and attributes, so
		// the last one wins, and all their deviceInfo entries go into one list.
		for (i = 0; i < localNodeList.getLength(); i++)
		{
			if (localNodeList.item(i).getNodeName().equals("rada"))
			{
				m_localRadaNode = localNodeList.item(i);
				NamedNodeMap nnm = m_localRadaNode.getAttributes();

				m_localRada_uuid = nnm.getNamedItem("uuid").getNodeValue();
				m_localRada_exportControlMode = nnm.getNamedItem("exportControlMode").getNodeValue();

				NodeList rootChildnodes = m_localRadaNode.getChildNodes();
				for (j = 0; j < rootChildnodes.getLength(); j++)
				{
					// The list is created on the first child of any kind, so a rada with only
					// whitespace text gets an empty list, while a rada with no children at all
					// leaves it null.
					if (m_localRada_deviceInfoList == null)
					{
						m_localRada_deviceInfoList = new ArrayList<RADeviceInfo>();
					}

					if (rootChildnodes.item(j).getNodeName().equals("deviceInfo"))
					{
						String tmpDeviceInfo = RAXMLUtils.ConvN2XS(rootChildnodes.item(j));
						RADeviceInfo tmpList = new RADeviceInfo(tmpDeviceInfo);
						m_localRada_deviceInfoList.add(tmpList);
					}
				}

			}
		}

		// Get RATA's credentialID & connected, and RADA's UUID, dddLocation,
		// importControlMode, heartbeat & DeviceInfo(s) in RemoteNetwork
		NodeList remoteNodeList = m_systemInfoDoc.getElementsByTagName("remoteNetwork").item(0).getChildNodes();
		// rata and rada are checked separately, so both may appear in any order under
		// remoteNetwork. As with localNetwork, the last one of each name wins.
		for (i = 0; i < remoteNodeList.getLength(); i++)
		{
			if (remoteNodeList.item(i).getNodeName().equals("rata"))
			{
				m_remoteRataNode = remoteNodeList.item(i);
				NamedNodeMap nnm = remoteNodeList.item(i).getAttributes();

				m_remoteRata_credentialID = nnm.getNamedItem("credentialID").getNodeValue();
				m_remoteRata_connected = nnm.getNamedItem("connected").getNodeValue();

			}

			if (remoteNodeList.item(i).getNodeName().equals("rada"))
			{
				m_remoteRadaNode = remoteNodeList.item(i);
				NamedNodeMap nnm = m_remoteRadaNode.getAttributes();

				m_remoteRada_uuid = nnm.getNamedItem("uuid").getNodeValue();
				m_remoteRada_dddLocation = nnm.getNamedItem("dddLocation").getNodeValue();
				m_remoteRada_importControlMode = nnm.getNamedItem("importControlMode").getNodeValue();
				m_remoteRada_heartbeat = nnm.getNamedItem("heartbeat").getNodeValue();

				NodeList rootChildnodes = m_remoteRadaNode.getChildNodes();
				for (j = 0; j < rootChildnodes.getLength(); j++)
				{
					if (m_remoteRada_deviceInfoList == null)
					{
						m_remoteRada_deviceInfoList = new ArrayList<RADeviceInfo>();
					}

					if (rootChildnodes.item(j).getNodeName().equals("deviceInfo"))
					{
						String tmpDeviceInfo = RAXMLUtils.ConvN2XS(rootChildnodes.item(j));
						RADeviceInfo tmpList = new RADeviceInfo(tmpDeviceInfo);
						m_remoteRada_deviceInfoList.add(tmpList);
					}
				}

			}
		}

		return RA_STATUS.RA_OK;
	}

	private void RADACMN_ErrorPrintln(String p_Format, Object... p_Args)
	{
		RADebugPrint.ErrorPrintln("RADBGMENU", p_Format, p_Args);
	}

	private void RADACMN_InfoPrintln(String p_Format, Object... p_Args)
	{
		RADebugPrint.InfoPrintln("RADBGMENU", p_Format, p_Args);
	}

	/**
	 * Replaces every deviceInfo child with the entries of the given list. A null list just empties
	 * the node. The public setters store the caller's list object itself, so later changes the
	 * caller makes to it affect the cache without reaching the XML.
	 */
	private RA_STATUS SetDeviceInfoList4RADA(	ArrayList<RADeviceInfo> p_DeviceInfoList, Node p_RadaNode)
	{
		int i;
		NodeList rootChildnodes = p_RadaNode.getChildNodes();
		// Iterate backwards, removing a child shifts the live NodeList
		for (i = rootChildnodes.getLength(); i > 0; i--)
		{
			if (rootChildnodes.item(i - 1).getNodeName().equals("deviceInfo"))
			{
				p_RadaNode.removeChild(rootChildnodes.item(i - 1));
			}
		}
		if (p_DeviceInfoList != null)
		{
			for (i = 0; i < p_DeviceInfoList.size(); i++)
			{
				RAXMLUtils.InsNewCN(p_RadaNode, p_DeviceInfoList.get(i).GetDeviceInfoNode());
			}
		}
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	private RA_STATUS SetExportControlMode4LocalRADA(String p_exportControlMode)
	{
		m_localRada_exportControlMode = p_exportControlMode;
		((Element) m_localRadaNode).setAttribute("exportControlMode", p_exportControlMode);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	private RA_STATUS SetImportControlMode4RemoteRADA(String p_importControlMode)
	{
		m_remoteRada_importControlMode = p_importControlMode;
		((Element) m_remoteRadaNode).setAttribute("importControlMode", p_importControlMode);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Adds Device to Local or Remote RADA
	 *
	 * @param deviceInfo
	 *            (Device Information : RADeviceInfo)
	 * @param where
	 *            (Location of the device to be added, "localNetwork" if the
	 *            device where the local RADA device is located. "remoteNetwork"
	 *            if the device where the remote RADA device was located)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS AddDeviceToRADA(RADeviceInfo deviceInfo, String where)
	{
		// A duplicate uuid is logged but reported as RA_OK and does not change updateID. The
		// document and the list gain the device only when it is new.
		int i;

		String newDeviceUUID = deviceInfo.GetUUID();

		if (where.equals("localNetwork"))
		{

			Node rootNode = m_localRadaNode;
			NodeList rootChildnodes = rootNode.getChildNodes();
			for (i = 0; i < rootChildnodes.getLength(); i++)
			{
				if (rootChildnodes.item(i).getNodeName().equals("deviceInfo"))
				{
					if (rootChildnodes.item(i).getAttributes().getNamedItem("uuid").getNodeValue().equals(newDeviceUUID))
					{
						RADACMN_ErrorPrintln("There is the same Device : UUID [" + newDeviceUUID + "] ==> Skip to Add !!!");
						return RA_STATUS.RA_OK;
					}
				}
			}
			Node DeviceInfoNode = deviceInfo.GetDeviceInfoNode();
			// Insert new deviceInfo Node to LocalRADA
			RAXMLUtils.InsNewCN(rootNode, DeviceInfoNode);
			// Add new deviceInfo to LocalRADA's deviceInfoList
			if (m_localRada_deviceInfoList == null)
				m_localRada_deviceInfoList = new ArrayList<RADeviceInfo>();
			m_localRada_deviceInfoList.add(deviceInfo);
		}
		else if (where.equals("remoteNetwork"))
		{
			Node rootNode = m_remoteRadaNode;
			NodeList rootChildnodes = rootNode.getChildNodes();
			for (i = 0; i < rootChildnodes.getLength(); i++)
			{
				if (rootChildnodes.item(i).getNodeName().equals("deviceInfo"))
				{
					if (rootChildnodes.item(i).getAttributes().getNamedItem("uuid").getNodeValue().equals(newDeviceUUID))
					{
						RADACMN_ErrorPrintln("There is the same Device : UUID [" + newDeviceUUID + "] ==> Skip to Add !!!");
						return RA_STATUS.RA_OK;
					}
				}
			}

			Node DeviceInfoNode = deviceInfo.GetDeviceInfoNode();
			// Insert new deviceInfo Node to RemoteRADA
			RAXMLUtils.InsNewCN(rootNode, DeviceInfoNode);
			// Add new Device Information to RemoteDeviceInfoList
			if (m_remoteRada_deviceInfoList == null)
				m_remoteRada_deviceInfoList = new ArrayList<RADeviceInfo>();
			m_remoteRada_deviceInfoList.add(deviceInfo);
		}
		else
		{
			RADACMN_ErrorPrintln("Invalid Parameter : Location [ " + where + " ]");
			return RA_STATUS.RA_NOT_OK;
		}

		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Checks the Device to check whether to be added or not.
	 *
	 * @param deviceInfo
	 *            (Device Information : RADeviceInfo)
	 * @param where
	 *            (Location of the device to be added, "localNetwork" if the
	 *            device where the local RADA device is located. "remoteNetwork"
	 *            if the device where the remote RADA device was located)
	 * @return TRUE(If it is found) : FALSE (if not found)
	 */
	public boolean CheckDeviceWithRADA(RADeviceInfo deviceInfo, String where)
	{
		// Local lookups match on uuid alone; remote lookups also require an equal
		// descriptionDocument, which must exist as an attribute on every remote deviceInfo. An
		// unknown location is logged and gives false.
		NamedNodeMap nnm;

		int i;
		String tmpUUID;
		String newDeviceUUID = deviceInfo.GetUUID();
		String newDeviceDescriptionDocument = deviceInfo.GetDescriptionDocument();

		if (where.equals("localNetwork"))
		{
			// Check to be added whether device to be added exists on Local
			Node rootNode = m_localRadaNode;
			NodeList rootChildnodes = rootNode.getChildNodes();
			for (i = 0; i < rootChildnodes.getLength(); i++)
			{
				if (rootChildnodes.item(i).getNodeName().equals("deviceInfo"))
				{
					nnm = rootChildnodes.item(i).getAttributes();
					tmpUUID = nnm.getNamedItem("uuid").getNodeValue();
					if (tmpUUID.equals(newDeviceUUID))
						return true;
				}
			}

		}
		else if (where.equals("remoteNetwork"))
		{
			// Check to be added whether device to be added exists on Remote
			Node rootNode = m_remoteRadaNode;
			NodeList rootChildnodes = rootNode.getChildNodes();
			for (i = 0; i < rootChildnodes.getLength(); i++)
			{
				if (rootChildnodes.item(i).getNodeName().equals("deviceInfo"))
				{
					nnm = rootChildnodes.item(i).getAttributes();
					tmpUUID = nnm.getNamedItem("uuid").getNodeValue();
					String tmpDescDoc = nnm.getNamedItem("descriptionDocument").getNodeValue();

					if ((tmpUUID.equals(newDeviceUUID)) && (tmpDescDoc.equals(newDeviceDescriptionDocument)))
						return true;
				}
			}
		}
		else
			RADACMN_ErrorPrintln("Invalid Parameter : Location [ " + where + " ]");

		return false;
	}

	/**
	 * Deletes all the devices based on the RADA Node
	 * 
	 * @param whichRADA
	 *            (RADA Node's location, "localNetwork" if it is Local RADA
	 *            Node. "remoteNetwork" if it is Remote RADA Node)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS DeleteAllDeviceFromRADA(String whichRADA)
	{
		if (whichRADA.equals("localNetwork"))
		{
			DeleteAllDeviceFromRADANode(m_localRadaNode, m_localRada_deviceInfoList);
		}
		else if (whichRADA.equals("remoteNetwork"))
		{
			DeleteAllDeviceFromRADANode(m_remoteRadaNode, m_remoteRada_deviceInfoList);
		}
		else
		{
			RADACMN_ErrorPrintln("Invalid Parameter : Location [ " + whichRADA + " ]");
			return RA_STATUS.RA_NOT_OK;
		}

		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Delete the Device based on the RADA Node
	 *
	 * @param deviceInfo
	 *            (Device Information : RADeviceInfo)
	 * @param whichRADA
	 *            (RADA Node's location, "localNetwork" if it is Local RADA
	 *            Node. "remoteNetwork" if it is Remote RADA Node)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS DeleteDeviceFromRADA(RADeviceInfo deviceInfo, String whichRADA)
	{
		// A null uuid is rejected here because DeleteDeviceFromRADANode would silently return, and
		// updateID would still change.
		String uuid = deviceInfo.GetUUID();

		if (uuid == null)
		{
			RADACMN_ErrorPrintln("Invalid UUID");
			return RA_STATUS.RA_NOT_OK;
		}

		if (whichRADA.equals("localNetwork"))
		{
			DeleteDeviceFromRADANode(m_localRadaNode, m_localRada_deviceInfoList, uuid);
		}
		else if (whichRADA.equals("remoteNetwork"))
		{
			DeleteDeviceFromRADANode(m_remoteRadaNode, m_remoteRada_deviceInfoList, uuid);
		}
		else
		{
			RADACMN_ErrorPrintln("Invalid Parameter : Location [ " + whichRADA + " ]");
			return RA_STATUS.RA_NOT_OK;
		}

		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Edit the Device then save that on RADA Node
	 *
	 * @param deviceInfo
	 *            (Device Information : RADeviceInfo)
	 * @param whichRADA
	 *            (RADA Node's location, "localNetwork" if it is Local RADA
	 *            Node. "remoteNetwork" if it is Remote RADA Node)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS EditDeviceOnRADA(RADeviceInfo deviceInfo, String whichRADA)
	{
		if (whichRADA.equals("localNetwork"))
		{
			EditDeviceOnNode(m_localRadaNode, m_localRada_deviceInfoList, deviceInfo);
		}
		else if (whichRADA.equals("remoteNetwork"))
		{
			EditDeviceOnNode(m_remoteRadaNode, m_remoteRada_deviceInfoList, deviceInfo);
		}
		else
		{
			RADACMN_ErrorPrintln("Invalid Parameter : Location [ " + whichRADA + " ]");
			return RA_STATUS.RA_NOT_OK;
		}

		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Gets the value of the "connected" attribute in the <code>rata</code>
	 * element, which is a child of the "remoteNetwork" element.
	 * 
	 * @return connected value
	 */
	public String GetConnected4RemoteRADA()
	{
		return m_remoteRata_connected;
	}

	/**
	 * Gets the value of the "credentialID" attribute in the <code>rata</code>
	 * element, which is a child of the "remoteNetwork" element.
	 * 
	 * @return credentialID value
	 */
	public String GetCredentialID4RemoteRADA()
	{
		return m_remoteRata_credentialID;
	}

	/**
	 * Gets the system information based on the UUID.
	 *
	 * @param uuid
	 *            (uuid of the systemInfo, if it uses a "*" it refers to all.)
	 * @return Systeminformations in string form
	 */
	public String GetCurrentSystemInformation(String uuid)
	{
		// "*" returns the whole systemInfo subtree. Otherwise the rada uuids are tried first, then
		// the device lists. A uuid found in both lists yields the remote entry, because the remote
		// loop runs second and overwrites. It returns null when nothing matches.
		String retSysInfo = null;
		if (uuid.equals("*"))
		{
			retSysInfo = RAXMLUtils.ConvN2XS(GetSystemInfoRootNode());
		}
		else if (uuid.equals(GetUUID4LocalRADA()))
		{
			retSysInfo = RAXMLUtils.ConvN2XS(GetLocalRADANode());
		}
		else if (uuid.equals(GetUUID4RemoteRADA()))
		{
			retSysInfo = RAXMLUtils.ConvN2XS(GetRemoteRADANode());
		}
		else
		{
			int i;
			if (m_localRada_deviceInfoList != null)
			{
				for (i = 0; i < m_localRada_deviceInfoList.size(); i++)
				{
					if (uuid.equals(m_localRada_deviceInfoList.get(i).GetUUID()))
					{
						retSysInfo = m_localRada_deviceInfoList.get(i).GetDeviceInfoString();
						break;
					}
				}
			}

			if (m_remoteRada_deviceInfoList != null)
			{
				for (i = 0; i < m_remoteRada_deviceInfoList.size(); i++)
				{
					if (uuid.equals(m_remoteRada_deviceInfoList.get(i).GetUUID()))
					{
						retSysInfo = m_remoteRada_deviceInfoList.get(i).GetDeviceInfoString();
						break;
					}
				}
			}
		}
		return retSysInfo;
	}

	/**
	 * Get the Description Location value of the <code>rada</code> element,
	 * which is a child of "remoteNetwork" element.
	 * 
	 * @return DDD Location value
	 */
	public String GetDDDLocation4RemoteRADA()
	{
		return m_remoteRada_dddLocation;
	}

	/**
	 * Get the Device Information List of the Local RADA of the List type.
	 * 
	 * @return RADeviceInfo Type
	 */
	public ArrayList<RADeviceInfo> GetDeviceInfoList4LocalRADA()
	{
		return (m_localRada_deviceInfoList);
	}

	/**
	 * Get the Device Information List of the Remote RADA of the List type.
	 * 
	 * @return RADeviceInfo Type
	 */
	public ArrayList<RADeviceInfo> GetDeviceInfoList4RemoteRADA()
	{
		return (m_remoteRada_deviceInfoList);
	}

	/**
	 * Get the exportControlMode value from Local RADA.
	 * 
	 * @return ExportControlMode value
	 */
	public String GetExportControlMode4LocalRADA()
	{
		return m_localRada_exportControlMode;
	}

	/**
	 * Get the value of the "heartbeat" attribute in the <code>rada</code>
	 * element, a child of the "remoteNetwork" element.
	 * 
	 * @return heartbeat value
	 */
	public String GetHeartbeat4RemoteRADA()
	{
		return m_remoteRada_heartbeat;
	}

	/**
	 * Get the value of the "importControlMode" attribute in the
	 * <code>rada</code> element, a child of the "remoteNetwork" element.
	 * 
	 * @return ImportControlMode value
	 */
	public String GetImportControlMode4RemoteRADA()
	{
		return m_remoteRada_importControlMode;
	}

	/**
	 * Get Local RADA node
	 * 
	 * @return Local RADA node
	 */
	public Node GetLocalRADANode()
	{
		return m_localRadaNode;
	}

	/**
	 * Get Remote RADA Node
	 * 
	 * @return Remote RADA Node
	 */
	public Node GetRemoteRADANode()
	{
		return m_remoteRadaNode;
	}

	/**
	 * Get Remote RATA Node
	 * 
	 * @return Remote RATA node
	 */
	public Node GetRemoteRATANode()
	{
		return m_remoteRataNode;
	}

	/**
	 * Get the systemInfo node of the system information document
	 * 
	 * @return The systemInfo node
	 */
	public Node GetSystemInfoRootNode()
	{
		return m_systemInfoBaseNode;
	}

	/**
	 * Get the updateID value of the information
	 * 
	 * @return UpdateID Value
	 */
	public int GetSystemInfoUpdateID()
	{
		return m_updateID;
	}

	/**
	 * Get uuid from Local RADA
	 * 
	 * @return UUID value
	 */
	public String GetUUID4LocalRADA()
	{
		return m_localRada_uuid;
	}

	/**
	 * Get uuid from Remote RADA
	 * 
	 * @return UUID Value
	 */
	public String GetUUID4RemoteRADA()
	{
		return m_remoteRada_uuid;
	}

	/**
	 * Set the connected value of the <code>rata</code> element, a child of the
	 * "remoteNetwork" element.
	 * 
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetConnected4RemoteRATA(String connected)
	{
		m_remoteRata_connected = connected;
		((Element) m_remoteRataNode).setAttribute("connected", connected);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Set the credentialID value of the <code>rata</code> element, a child of
	 * the "remoteNetwork" element.
	 * 
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetCredentialID4RemoteRATA(String credentialID)
	{
		m_remoteRata_credentialID = credentialID;
		((Element) m_remoteRataNode).setAttribute("credentialID", credentialID);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Set the Description Location value of the <code>rada</code> element, a
	 * child of the "remoteNetwork" element.
	 * 
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetDDDLocation4RemoteRADA(String oldDDDLocation)
	{
		// The parameter value is stored as the new location, despite its name.
		m_remoteRada_dddLocation = oldDDDLocation;
		((Element) m_remoteRadaNode).setAttribute("dddLocation", oldDDDLocation);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Sets the Device Information List of the Local RADA
	 * 
	 * @param deviceInfoList
	 *            (Device Information List of Local RADA)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetDeviceInfoList4LocalRADA(ArrayList<RADeviceInfo> deviceInfoList)
	{
		m_localRada_deviceInfoList = deviceInfoList;
		return SetDeviceInfoList4RADA(deviceInfoList, m_localRadaNode);
	}

	/**
	 * Sets the Device Information List of the Remote RADA
	 * 
	 * @param deviceInfoList
	 *            (Device Information List of Remote RADA)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetDeviceInfoList4RemoteRADA(ArrayList<RADeviceInfo> deviceInfoList)
	{
		m_remoteRada_deviceInfoList = deviceInfoList;
		return SetDeviceInfoList4RADA(deviceInfoList, m_remoteRadaNode);
	}

	/**
	 * Sets the Hear Beat of Remote RADA
	 * 
	 * @param heartbeat
	 *            (Heart Beat)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetHeartbeat4RemoteRADA(String heartbeat)
	{
		m_remoteRada_heartbeat = heartbeat;
		((Element) m_remoteRadaNode).setAttribute("heartbeat", heartbeat);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Sets uuid of Local RADA
	 *
	 * @param uuid
	 *            (Local RADA's uuid)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetUUID4LocalRADA(String uuid)
	{
		m_localRada_uuid = uuid;
		((Element) m_localRadaNode).setAttribute("uuid", uuid);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Sets uuid of Remote RADA
	 *
	 * @param uuid
	 *            (Remote RADA's uuid)
	 * @return RA_STATUS.RA_OK if succeeded
	 */
	public RA_STATUS SetUUID4RemoteRADA(String uuid)
	{
		m_remoteRada_uuid = uuid;
		((Element) m_remoteRadaNode).setAttribute("uuid", uuid);
		IncreaseSystemInfoUpdateID();
		return RA_STATUS.RA_OK;
	}

	/**
	 * Runs once, from the singleton accessor, and always starts from the built-in template, so
	 * every instance begins with updateID 1 and the template's uuids and modes. Member variables
	 * are cleared first because InitSystemInformation only sets the device lists when a rada
	 * element has children. m_bInitialized is raised only after the parse, so the document is
	 * built from the template exactly once.
	 */
	private RASystemInfo()
	{
		InitSystemInfoMemberVariables();
		RADACMN_InfoPrintln("systemInfo will be initialized with original systemInfo Template data !!!");
		InitSystemInformation(m_originalSystemInfoTemplate);
		m_bInitialized = true;
	}
}
