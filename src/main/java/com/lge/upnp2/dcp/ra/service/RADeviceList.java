package com.lge.upnp2.dcp.ra.service;

import com.lge.upnp2.dcp.ra.cmnutils.RADebugPrint;
import com.lge.upnp2.dcp.ra.cmnutils.RAXMLUtils;
import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a deviceInfoList DOM plus one RADeviceInfo per deviceInfo element and a count kept in step
 * with that list.
 */
public class RADeviceList
{
    private ArrayList<RADeviceInfo>    m_deviceInfoList      = null;
    private Node                    m_deviceListNode      = null;
    private String                    m_deviceListString      = null;
    private Document                m_deviceListDocument  = null;
    private int                        m_deviceNumber          = 0;

    private static String m_originalDeviceListTemplate = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    "<dads " +
    "xmlns=\"urn:schemas-upnp-org:ra:dads\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"urn:schemas-upnp-org:ra:dads" +
    "http://www.upnp.org/schemas/ra/dads-v1.xsd\">" +
    "<deviceInfoList>" +
    "<deviceInfo " +
    "uuid=\"31638B2A-AC78-4766-82D5-D53C6480638A\" " +
    "cache-control=\"\" " +
    "descriptionDocument=\"URL to description document\" " +
    "server=\"\"/>" +
    "</deviceInfoList>" +
    "</dads>";

    /**
     * Each deviceInfo child is serialized and reparsed into its own RADeviceInfo, so those objects
     * own separate documents, not nodes of this one.
     */
    private RA_STATUS InitDeviceListInformation( String deviceInfoListTmpl )
    {
        m_deviceListString       = deviceInfoListTmpl;
        m_deviceListDocument     = RAXMLUtils.ConvXS2XD( deviceInfoListTmpl );
        if( m_deviceListDocument == null )
            return RA_STATUS.RA_NOT_OK;

        NodeList deviceList        = m_deviceListDocument.getElementsByTagName( "deviceInfoList" );
        m_deviceListNode        = deviceList.item(0);

        NodeList deviceInfoList = m_deviceListDocument.getElementsByTagName( "deviceInfo" );
        m_deviceNumber             = deviceInfoList.getLength();
        // The list is created before the loop, so with no deviceInfo elements it is empty
        // and AddDeviceInfo can still add entries.
        m_deviceInfoList         = new ArrayList<RADeviceInfo>();
        for( int i=0; i < m_deviceNumber; i++ )
        {
            String deviceInfoString    = RAXMLUtils.ConvN2XS( deviceInfoList.item(i) );
            RADeviceInfo newDeviceInfo = new RADeviceInfo( deviceInfoString );
            m_deviceInfoList.add( newDeviceInfo );
        }

        return RA_STATUS.RA_OK;
    } /* InitDeviceListInformation */

    private void RADACMN_ErrorPrintln(String format, Object... args)
    {
        RADebugPrint.ErrorPrintln("RADBGMENU", format, args);
    }

    /**
     * The node comes from another document, so it is handed to InsNewCN to be placed under
     * deviceInfoList; the cached string is then reserialized.
     */
    public RA_STATUS AddDeviceInfo( RADeviceInfo newDeviceInfo )
    {
        if( m_deviceInfoList == null )
        {
            RADACMN_ErrorPrintln("m_deviceInfoList is Null ==> Stopped !!!\n");
            return RA_STATUS.RA_NOT_OK;
        }

        // Add a device information into m_deviceInfoList.
        m_deviceInfoList.add( newDeviceInfo );

        m_deviceNumber++;

        Node node = newDeviceInfo.GetDeviceInfoNode();
        RAXMLUtils.InsNewCN( m_deviceListNode, node );
        m_deviceListString        = RAXMLUtils.ConvXD2XS( m_deviceListDocument );

        return RA_STATUS.RA_OK;
    } /* AddDeviceInfo */

    public ArrayList<RADeviceInfo> GetDeviceInfoList()
    {
        return m_deviceInfoList;
    } /* GetDeviceInfoList */

    public Document GetDeviceListDocument()
    {
        return m_deviceListDocument;
    } /* GetDeviceListDocument */

    public Node GetDeviceListNode()
    {
        return m_deviceListNode;
    } /* GetDeviceListNode */

    public String GetDeviceListString()
    {
        return m_deviceListString;
    } /* GetDeviceListString */

    public int GetNumOfDeviceInfo()
    {
        return m_deviceNumber;
    } /* GetNumOfDeviceInfo */

    public RADeviceList()
    {
        InitDeviceListInformation( m_originalDeviceListTemplate );
    } /* RADeviceList */

    /**
     * No null fallback here, unlike RADeviceInfo; a null or unparsable string leaves the DOM
     * fields null.
     */
    public RADeviceList( String deviceInfoListString )
    {
        InitDeviceListInformation( deviceInfoListString );
    } /* RADeviceList */

    public RA_STATUS RemoveAllDeviceInfo()
    {
        if( m_deviceInfoList == null )
        {
            RADACMN_ErrorPrintln("m_deviceInfoList is Null ==> Stopped !!!\n");
            return RA_STATUS.RA_NOT_OK;
        }

        NodeList allNodes    = m_deviceListNode.getChildNodes();
        // Walks the live child list from the end so removals do not shift unvisited indexes, and
        // skips non-deviceInfo children such as text nodes.
        for( int i=allNodes.getLength(); i > 0; i-- )
        {
            if( allNodes.item(i-1).getNodeName().equals("deviceInfo") )
            {
                Node item    = allNodes.item(i-1);
                m_deviceListNode.removeChild(item);
            } /* end if */

        } /* end for */

        for( int i=m_deviceInfoList.size(); i > 0; i-- )
            m_deviceInfoList.remove(i-1);

        // Reset so the count matches the now empty list; the list object is kept, so later adds
        // still work.
        m_deviceNumber        =     0;

        m_deviceListString    = RAXMLUtils.ConvXD2XS(m_deviceListDocument);

        return RA_STATUS.RA_OK;
    } /* RemoveAllDeviceInfo */

} /* end RADeviceList class */
