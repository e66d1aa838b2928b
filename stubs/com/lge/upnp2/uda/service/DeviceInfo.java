package com.lge.upnp2.uda.service;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class DeviceInfo implements IDeviceInfo {
    private String deviceType;
    private String friendlyName;
    private String udn;
    private String absPath;
    private String urlBase;
    private String serverName;
    private long expTime;
    private NetworkInfo networkInfo;
    private final ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
    private final ArrayList<IDeviceInfo> children = new ArrayList<IDeviceInfo>();

    /**
     * The device of a description document found at location; its services and child devices
     * come with it. Relative URLs are taken against URLBase, else the location.
     */
    public static DeviceInfo parse(String description, String location, NetworkInfo networkInfo, String serverName,
            long expTime) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(description)));
        Element root = doc.getDocumentElement();
        String urlBase = text(root, "URLBase");
        if (urlBase == null) {
            urlBase = location.substring(0, location.indexOf('/', "http://".length()) + 1);
        }
        Element device = child(root, "device");
        if (device == null) {
            throw new IllegalArgumentException("no device in description");
        }
        return fromElement(device, location, urlBase, networkInfo, serverName, expTime);
    }

    private static DeviceInfo fromElement(Element device, String location, String urlBase, NetworkInfo networkInfo,
            String serverName, long expTime) {
        DeviceInfo info = new DeviceInfo();
        info.deviceType = text(device, "deviceType");
        info.friendlyName = text(device, "friendlyName");
        info.udn = text(device, "UDN");
        info.absPath = location;
        info.urlBase = urlBase;
        info.networkInfo = networkInfo;
        info.serverName = serverName;
        info.expTime = expTime;
        Element serviceList = child(device, "serviceList");
        for (Element s : children(serviceList, "service")) {
            info.services.add(new ServiceInfo(info, text(s, "serviceType"), text(s, "serviceId"),
                    text(s, "SCPDURL"), text(s, "controlURL")));
        }
        Element deviceList = child(device, "deviceList");
        for (Element d : children(deviceList, "device")) {
            info.children.add(fromElement(d, location, urlBase, networkInfo, serverName, expTime));
        }
        return info;
    }

    /** Reads the state variables of a service description (SCPD) into the service. */
    public static void parseServiceDescription(IServiceInfo service, String scpd) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(scpd)));
        ServiceInfo info = (ServiceInfo) service;
        info.stateVars.clear();
        for (Element v : children(child(doc.getDocumentElement(), "serviceStateTable"), "stateVariable")) {
            info.stateVars.add(new StateVarInfo(text(v, "name"), !"no".equals(v.getAttribute("sendEvents"))));
        }
    }

    private static Element child(Element parent, String name) {
        ArrayList<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && name.equals(n.getNodeName())) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    /** The URL of a service's path, which may be relative to URLBase. */
    public String resolve(String path) {
        if (path.startsWith("http://")) {
            return path;
        }
        String base = urlBase.endsWith("/") ? urlBase.substring(0, urlBase.length() - 1) : urlBase;
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getUniqueDeviceName() {
        return udn;
    }

    public String getUniqueDeviceId() {
        return udn;
    }

    public String getAbsPath() {
        return absPath;
    }

    public String getRelativeName() {
        return absPath.substring(absPath.indexOf('/', "http://".length()));
    }

    public String getURLBase() {
        return urlBase;
    }

    public String getServerName() {
        return serverName;
    }

    public long getDevExpTime() {
        return expTime;
    }

    public INetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public int getNumServices() {
        return services.size();
    }

    public IServiceInfo getService(int index) {
        return services.get(index);
    }

    public IServiceInfo[] getServices() {
        return services.toArray(new ServiceInfo[0]);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public IDeviceInfo[] getChildren() {
        return children.toArray(new IDeviceInfo[0]);
    }
}
