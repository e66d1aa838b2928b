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
 * Holds one deviceInfo element as both parsed fields and a live DOM; setters update the field and
 * the matching attribute together, while GetDeviceInfoString is refreshed only by
 * UpdateFullDeviceInformation.
 */
public class RADeviceInfo
{
    private String                    m_udi;

    private String                    m_uuid                = null;
    private String                    m_cacheControl        = null;
    private String                    m_descriptionDocument = null;
    private String                    m_server              = null;
    private ArrayList<String>         m_credentialIDList    = null;

    private String                    m_deviceInfoTmp       = null;
    private Document                  m_deviceInfoDoc       = null;
    private Node                      m_deviceInfoNode      = null;
    private Node                      m_accessControlNode   = null;

    private static String m_originalDeviceInfoTemplate = 
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
    "<dads " + 
    "xmlns=\"urn:schemas-upnp-org:ra:dads\" " +
    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
    "xsi:schemaLocation=\"urn:schemas-upnp-org:ra:dads" +
    "http://www.upnp.org/schemas/ra/dads-v1.xsd\">" +
    "<deviceInfo " +
    "uuid=\"31638B2A-AC78-4766-82D5-D53C6480638A\" " +
    "cache-control=\"\" " +
    "descriptionDocument=\"URL to description document\" " +
    "server=\"\">" +
    "<accessControl>" +
    "<access credentialID=\"My Device 1\">" +
    "</access>" +
    "</accessControl>" +
    "</deviceInfo>" +
    "</dads>";

    /**
     * Adds one credential to both the list and the accessControl element; a duplicate ID returns
     * RA_OK without adding a second access element.
     */
    public RA_STATUS AddAccess(String
    credentialID)
    {
        if( credentialID == null )
            return RA_STATUS.RA_NOT_OK;

        if( m_credentialIDList == null )
            m_credentialIDList    = new ArrayList<String>();

        if( m_credentialIDList.contains(credentialID) )
            return RA_STATUS.RA_OK;

        m_credentialIDList.add( credentialID );

        // Needs m_accessControlNode from construction; if the document had no accessControl
        // element this dereferences null.
        Element newElement    = m_accessControlNode.getOwnerDocument().createElement("access");
        newElement.setAttribute("credentialID", credentialID);
        m_accessControlNode.appendChild( newElement );

        return RA_STATUS.RA_OK;
    } /* AddAccess */

    /**
     * Parses the template and copies the deviceInfo attributes into fields; uuid is read without a
     * null check, so a deviceInfo without uuid throws here.
     */
    private RA_STATUS InitDeviceInformation( String deviceInfoTmpl )
    {
        m_deviceInfoTmp   = deviceInfoTmpl;
        m_deviceInfoDoc       = RAXMLUtils.ConvXS2XD( deviceInfoTmpl );
        if( m_deviceInfoDoc == null )
            return RA_STATUS.RA_NOT_OK;

        // Only the first deviceInfo element is used; any others in the string are ignored.
        NodeList deviceInfo    = m_deviceInfoDoc.getElementsByTagName( "deviceInfo" );
        m_deviceInfoNode    = deviceInfo.item(0);

        NamedNodeMap deviceAttributes    = deviceInfo.item(0).getAttributes();

        m_uuid   = deviceAttributes.getNamedItem("uuid").getNodeValue();
        // Optional attributes leave their field null when absent, unlike uuid.
        if( deviceAttributes.getNamedItem("cache-control") != null )
        {
            m_cacheControl    = deviceAttributes.getNamedItem("cache-control").getNodeValue();
        }
        if( deviceAttributes.getNamedItem("descriptionDocument") != null )
        {
            m_descriptionDocument      = deviceAttributes.getNamedItem("descriptionDocument").getNodeValue();
        }
        if( deviceAttributes.getNamedItem("server") != null )
        {
            m_server  = deviceAttributes.getNamedItem("server").getNodeValue();
        }

        NodeList accessControlList = m_deviceInfoDoc.getElementsByTagName("accessControl");
        // getElementsByTagName never returns null, so this block always runs; item(0) is null when
        // there is no accessControl element.
        if( accessControlList != null )
        {
            m_accessControlNode = accessControlList.item(0);

            // Collects every access element in the document, each of which must carry
            // credentialID.
            NodeList accessControlListItem = m_deviceInfoDoc.getElementsByTagName("access");
            for( int i=0; i < accessControlListItem.getLength(); i++ )
            {
                // The list stays null when there are no access elements, so RemoveAccess and
                // RemoveAllAccess then return RA_NOT_OK.
                if( m_credentialIDList == null )
                    m_credentialIDList = new ArrayList<String>();

                // get one credential ID
                NamedNodeMap    credentialAttributes        = accessControlListItem.item(i).getAttributes();
                m_credentialIDList.add( credentialAttributes.getNamedItem("credentialID").getNodeValue() );
            }
        }

        return RA_STATUS.RA_OK;
    } /* InitDeviceInformation */

    private void RADACMN_ErrorPrintln(String format, Object... args)
    {
        RADebugPrint.ErrorPrintln("RADBGMENU", format, args);
    }

    public Node GetAccessControlNode()
    {
        return m_accessControlNode;
    } /* GetAccessControlNode */

    public String GetCacheControl()
    {
        return m_cacheControl;
    } /* GetCacheControl */

    public ArrayList<String> GetCredentialIDList()
    {
        return m_credentialIDList;
    } /* GetCredentialIDList */

    public String GetDescriptionDocument()
    {
        return m_descriptionDocument;
    } /* GetDescriptionDocument */

    public String GetUDI()
    {
    	return m_udi;
    }
    
    public String GetUUID()
    {
        return m_uuid;
    } /* GetUUID */

    public Document GetDeviceInfoDocument()
    {
        return m_deviceInfoDoc;
    } /* GetDeviceInfoDocument */

    public Node GetDeviceInfoNode()
    {
        return m_deviceInfoNode;
    } /* GetDeviceInfoNode */

    public String GetDeviceInfoString()
    {
        return m_deviceInfoTmp;
    } /* GetDeviceInfoString */

    public String GetServer()
    {
        return m_server;
    } /* GetServer */

    /**
     * Uses the built-in default template with one sample credential.
     */
    public RADeviceInfo()
    {
        InitDeviceInformation( m_originalDeviceInfoTemplate );
    } /* RADeviceInfo */

    /**
     * A null string falls back to the default template; a parse failure leaves the DOM fields
     * null.
     */
    public RADeviceInfo( String deviceInfo )
    {
        if(deviceInfo == null )
        {
            // Use Default Device Information
            InitDeviceInformation( m_originalDeviceInfoTemplate );
        }
        else
        {
            // Use a Device Information constructed by caller
            InitDeviceInformation( deviceInfo );
        }
    } /* RADeviceInfo */

    /**
     * Replaces all fields and rebuilds the DOM and string; credentialIDList must not be null and
     * is copied, so later changes to it are not seen.
     */
    public RA_STATUS MakeNewDeviceInformation( String uuid, String cacheControl, 
        String descriptionDocument, String server, ArrayList<String> credentialIDList )
    {
        m_uuid                = uuid;
        m_cacheControl        = cacheControl;
        m_descriptionDocument= descriptionDocument;
        m_server            = server;

        m_credentialIDList    = null;
        m_credentialIDList = new ArrayList<String>();

        for( int i=0; i < credentialIDList.size(); i++ )
            m_credentialIDList.add( credentialIDList.get(i) );

        return UpdateFullDeviceInformation();
    } /* MakeNewDeviceInformation */

    public RA_STATUS RemoveAccess(String credentialID)
    {
        if( m_credentialIDList == null )
        {
            RADACMN_ErrorPrintln("m_credentialIDList is Null ==> Stopped !!!\n");
            return RA_STATUS.RA_NOT_OK;
        }

        // Removes only the first matching entry from the list, and the loop below removes only the
        // first matching element.
        m_credentialIDList.remove(credentialID);

        NodeList deviceInfoAccess    = m_deviceInfoDoc.getElementsByTagName("access");
        for( int i=0; i < deviceInfoAccess.getLength(); i++ )
        {
            Node item    = deviceInfoAccess.item(i);

            String _credentialID    = item.getAttributes().getNamedItem("credentialID").getNodeValue();

            if( _credentialID.equals(credentialID) )
            {
                m_accessControlNode.removeChild(item);
                break;
            } /* end if */
        } /* end for */

        return RA_STATUS.RA_OK;
    } /* RemoveAccess */

    public RA_STATUS RemoveAllAccess()
    {
        if( m_credentialIDList == null )
        {
            RADACMN_ErrorPrintln("m_credentialIDList is Null ==> Stopped !!!\n");
            return RA_STATUS.RA_NOT_OK;
        }

        // Removing from the end avoids index shifting; for example with 3 IDs it removes indexes
        // 2, 1, 0.
        for( int i=m_credentialIDList.size(); i > 0; i-- )
            m_credentialIDList.remove( i-1 );

        NodeList deviceInfoAccess    = m_deviceInfoDoc.getElementsByTagName("access");
        // The node list is live, so removing from the end keeps the remaining indexes valid.
        for( int i=deviceInfoAccess.getLength(); i > 0; i-- )
        {
            Node item    = deviceInfoAccess.item(i-1);

            m_accessControlNode.removeChild(item);
        } /* end for */

        return RA_STATUS.RA_OK;
    } /* RemoveAllAccess */

    /**
     * The setters reject null so that no attribute is set to null; they do not refresh
     * GetDeviceInfoString.
     */
    public RA_STATUS SetCacheControl( String newValue )
    {
        if( newValue == null || m_deviceInfoNode == null )
            return RA_STATUS.RA_NOT_OK;

        m_cacheControl      = newValue;
        ((Element)m_deviceInfoNode).setAttribute("cache-control", newValue );

        return RA_STATUS.RA_OK;
    } /* SetCacheControl */

    public RA_STATUS SetDescriptionDocument( String newValue )
    {
        if( newValue == null || m_deviceInfoNode == null )
            return RA_STATUS.RA_NOT_OK;

        m_descriptionDocument        = newValue;
        ((Element)m_deviceInfoNode).setAttribute("descriptionDocument", newValue);

        return RA_STATUS.RA_OK;
    } /* SetDescriptionDocument */

    public RA_STATUS SetUDI( String newValue )
    {
        if( newValue == null || m_deviceInfoNode == null )
            return RA_STATUS.RA_NOT_OK;

        m_udi        = newValue;
        ((Element)m_deviceInfoNode).setAttribute( "udi", newValue );

        return RA_STATUS.RA_OK;
    } /* SetUDI */

    public RA_STATUS SetServer( String newValue )
    {
        if( newValue == null || m_deviceInfoNode == null )
            return RA_STATUS.RA_NOT_OK;

        m_server        = newValue;
        ((Element)m_deviceInfoNode).setAttribute("server", newValue );

        return RA_STATUS.RA_OK;
    } /* SetServer */

    public RA_STATUS SetUUID( String newValue )
    {
        if( newValue == null || m_deviceInfoNode == null )
            return RA_STATUS.RA_NOT_OK;

        m_uuid        = newValue;
        ((Element)m_deviceInfoNode).setAttribute("uuid", newValue );

        return RA_STATUS.RA_OK;
    } /* SetUUID */

    /**
     * Writes the cached fields back into the DOM, replaces every access element with the current
     * list, then reserializes the document into the cached string.
     */
    public RA_STATUS UpdateFullDeviceInformation()
    {
        if( m_deviceInfoDoc == null )
            return RA_STATUS.RA_NOT_OK;

        NodeList deviceNodeList    = m_deviceInfoDoc.getElementsByTagName("deviceInfo");
        m_deviceInfoNode    = deviceNodeList.item(0);
        ((Element)m_deviceInfoNode).setAttribute("uuid", m_uuid );
        ((Element)m_deviceInfoNode).setAttribute("cache-control", m_cacheControl );
        ((Element)m_deviceInfoNode).setAttribute("descriptionDocument", m_descriptionDocument );
        ((Element)m_deviceInfoNode).setAttribute("server", m_server );

        m_accessControlNode    = m_deviceInfoDoc.getElementsByTagName("accessControl").item(0);

        // With a null list the existing access elements are kept unchanged.
        if( m_credentialIDList != null )
        {
            // the node list is live, so remove from the end
            NodeList deviceInfoAccessList    = m_deviceInfoDoc.getElementsByTagName("access");
            for( int j=deviceInfoAccessList.getLength(); j > 0; j-- )
            {
                Node deviceAccess        = deviceInfoAccessList.item(j-1);
                m_accessControlNode.removeChild(deviceAccess);
            } /* end for : Remove Child Nodes */

            for( int j=0; j < m_credentialIDList.size(); j++ )
            {
                Element newElement    = m_accessControlNode.getOwnerDocument().createElement("access");
                newElement.setAttribute("credentialID", m_credentialIDList.get(j) );

                m_accessControlNode.appendChild( newElement );
            } /* end for : Append Child Nodes */
        } /* end if : m_credentialIDList != null */

        m_deviceInfoTmp        = RAXMLUtils.ConvXD2XS(m_deviceInfoDoc);

        return RA_STATUS.RA_OK;
    } /* UpdateFullDeviceInformation */
} /* end RADeviceInfo class */
