package com.lge.upnp2.uda.device;

import com.lge.upnp2.uda.http.HttpHeader;
import com.lge.upnp2.uda.http.HttpMessage;
import com.lge.upnp2.uda.http.HttpRequest;
import com.lge.upnp2.uda.http.HttpResponse;
import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.http.IHttpRequest;
import com.lge.upnp2.uda.service.ActionInfo;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.Bool;
import com.lge.upnp2.uda.service.DeviceInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.NetworkInfo;
import com.lge.upnp2.uda.service.Result;
import com.lge.upnp2.uda.service.ServiceInfo;
import com.lge.upnp2.uda.service.StateVarInfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the maker's UPnP library (com.lge.upnp2.uda, not served by any registry): a hosted
 * UPnP device. It serves HTTP on its port (descriptions through the listener's
 * onPrepareHttpResponse, SOAP actions through onActionRequested) and sends SSDP NOTIFY
 * alive/byebye to the SSDP address (HttpMessage.ssdpAddress, a setting), where it also answers
 * M-SEARCH when that address is multicast. Eventing (GENA) has no subscribers here.
 */
public class HostDevice {
    private final IHostDeviceListener listener;
    private String descriptionPath;
    private String description;
    private final Map<String, String> serviceDescriptions = new HashMap<String, String>();
    private ServerSocket server;
    private DatagramSocket ssdpReceiver;
    private DeviceInfo deviceInfo;

    public HostDevice(IHostDeviceListener listener) {
        this.listener = listener;
    }

    public Result loadDeviceDescription(String path, String description) {
        this.descriptionPath = path;
        this.description = description;
        return new Result(description == null ? -1 : 0);
    }

    public Result loadServiceDescription(String serviceId, String description) {
        if (serviceId == null || description == null) {
            return new Result(-1);
        }
        serviceDescriptions.put(serviceId, description);
        return new Result(0);
    }

    /** Starts on a free port. */
    public Result start() {
        return start(0, true);
    }

    public synchronized Result start(int port, boolean nonShared) {
        try {
            server = new ServerSocket(port);
            deviceInfo = DeviceInfo.parse(description, location("127.0.0.1"), null, null, 0);
            for (IServiceInfo service : allServices(deviceInfo)) {
                String scpd = serviceDescriptions.get(service.getServiceId());
                if (scpd != null) {
                    DeviceInfo.parseServiceDescription(service, scpd);
                }
            }
        } catch (Exception e) {
            close();
            return new Result(-1);
        }
        final ServerSocket listening = server;
        new Thread(() -> serve(listening), "HostDevice-http").start();
        if (HttpMessage.ssdpAddress().getAddress().isMulticastAddress()) {
            try {
                ssdpReceiver = HttpMessage.openSsdpReceiver();
                final DatagramSocket receiver = ssdpReceiver;
                new Thread(() -> answerSearches(receiver), "HostDevice-ssdp").start();
            } catch (IOException e) {
                ssdpReceiver = null;
            }
        }
        new Thread(() -> listener.onStartCompleted(new EError(0), 0)).start();
        return new Result(0);
    }

    public synchronized Result stop() {
        if (server == null) {
            return new Result(-1);
        }
        close();
        new Thread(listener::onStopCompleted).start();
        return new Result(0);
    }

    public void destroy() {
        close();
    }

    private synchronized void close() {
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (ssdpReceiver != null) {
            ssdpReceiver.close();
        }
        server = null;
        ssdpReceiver = null;
    }

    /** The hosted device as its description tells it. */
    public IDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ArrayList<String> announce(ArrayList<String> ipList, int cacheControl, int advertisementTimeout) {
        return announce(ipList, null, cacheControl);
    }

    /** Sends ssdp:alive for each address; gives the addresses it was sent for. */
    public ArrayList<String> announce(ArrayList<String> ipList, HttpHeader[] headers, int cacheControl) {
        ArrayList<String> sent = new ArrayList<String>();
        if (server == null || ipList == null) {
            return sent;
        }
        StringBuilder extra = new StringBuilder();
        if (headers != null) {
            for (HttpHeader h : headers) {
                extra.append(h.getName()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        for (String ip : ipList) {
            if (notify(ip, "ssdp:alive", "CACHE-CONTROL: max-age=" + cacheControl + "\r\nLOCATION: " + location(ip)
                    + "\r\nSERVER: Android UPnP/1.0 RA/1.0\r\n" + extra)) {
                sent.add(ip);
            }
        }
        return sent;
    }

    public Result byebye(ArrayList<String> ipList) {
        boolean ok = deviceInfo != null && ipList != null;
        if (ok) {
            for (String ip : ipList) {
                ok &= notify(ip, "ssdp:byebye", "");
            }
        }
        return new Result(ok ? 0 : -1);
    }

    /** Nothing subscribes to this host's events, so there is no one to notify. */
    public Result sendEventNotification(IServiceInfo serviceInfo, StateVarInfo[] stateVars, Object appData) {
        return new Result(deviceInfo == null ? -1 : 0);
    }

    private String location(String ip) {
        return "http://" + ip + ":" + server.getLocalPort() + descriptionPath;
    }

    private boolean notify(String ip, String nts, String headers) {
        String udn = deviceInfo.getUniqueDeviceName();
        ArrayList<String[]> targets = new ArrayList<String[]>();
        targets.add(new String[] {"upnp:rootdevice", udn + "::upnp:rootdevice"});
        addTargets(deviceInfo, targets);
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String[] t : targets) {
                HttpMessage.sendSsdp(socket, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + t[0]
                        + "\r\nNTS: " + nts + "\r\nUSN: " + t[1] + "\r\n" + headers + "\r\n");
            }
            return true;
        } catch (IOException e) {
            listener.onError(new EError(-1), e.toString());
            return false;
        }
    }

    private static void addTargets(IDeviceInfo device, ArrayList<String[]> targets) {
        String udn = device.getUniqueDeviceName();
        targets.add(new String[] {udn, udn});
        targets.add(new String[] {device.getDeviceType(), udn + "::" + device.getDeviceType()});
        for (IServiceInfo s : device.getServices()) {
            targets.add(new String[] {s.getServiceType(), udn + "::" + s.getServiceType()});
        }
        for (IDeviceInfo child : device.getChildren()) {
            addTargets(child, targets);
        }
    }

    private static ArrayList<IServiceInfo> allServices(IDeviceInfo device) {
        ArrayList<IServiceInfo> list = new ArrayList<IServiceInfo>(java.util.Arrays.asList(device.getServices()));
        for (IDeviceInfo child : device.getChildren()) {
            list.addAll(allServices(child));
        }
        return list;
    }

    private void answerSearches(DatagramSocket receiver) {
        byte[] buffer = new byte[4096];
        while (!receiver.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                HttpMessage search = HttpMessage.parse(packet.getData(), packet.getLength());
                String st = search.headers.get("ST");
                if (!search.startLine.startsWith("M-SEARCH") || st == null) {
                    continue;
                }
                NetworkInfo networkInfo = new NetworkInfo();
                networkInfo.setRemoteIPAddress(packet.getAddress().getHostAddress());
                networkInfo.setRemotePort(packet.getPort());
                Bool doReply = new Bool();
                listener.onSearchRequested(st, networkInfo, new IHttpHeader[0], doReply);
                if (!doReply.getBoolValue()) {
                    continue;
                }
                try (DatagramSocket reply = new DatagramSocket()) {
                    reply.connect(packet.getSocketAddress());
                    String ip = reply.getLocalAddress().getHostAddress();
                    byte[] data = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: " + st + "\r\nUSN: "
                            + deviceInfo.getUniqueDeviceName() + "::" + st + "\r\nLOCATION: " + location(ip)
                            + "\r\nEXT:\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    reply.send(new DatagramPacket(data, data.length));
                }
            } catch (IOException e) {
                // closed or a datagram that is no SSDP message
            }
        }
    }

    private void serve(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                new Thread(() -> handle(socket)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            HttpMessage request = HttpMessage.read(s.getInputStream());
            String[] start = request.startLine.split(" ");
            NetworkInfo networkInfo = new NetworkInfo();
            networkInfo.setLocalIPAddress(s.getLocalAddress().getHostAddress());
            networkInfo.setRemoteIPAddress(s.getInetAddress().getHostAddress());
            networkInfo.setRemotePort(s.getPort());
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            byte[] reply;
            if ("POST".equals(start[0])) {
                reply = action(start[1], request, networkInfo, headers);
            } else {
                HttpRequest httpRequest = new HttpRequest();
                httpRequest.setRequestURI(start[1]);
                for (Map.Entry<String, String> h : request.headers.entrySet()) {
                    httpRequest.addHeader(h.getKey(), h.getValue());
                }
                HttpResponse response = new HttpResponse();
                listener.onPrepareHttpResponse(httpRequest, response, networkInfo);
                reply = HttpMessage.format("HTTP/1.1 " + response.getResponseCode().code + " "
                        + response.getResponseCode().reason, headers, response.getContent());
            }
            s.getOutputStream().write(reply);
            s.getOutputStream().flush();
        } catch (IOException e) {
            listener.onError(new EError(-1), e.toString());
        }
    }

    /** A SOAP action: Body's first element is the action, its children the arguments. */
    private byte[] action(String path, HttpMessage request, NetworkInfo networkInfo, Map<String, String> headers) {
        ServiceInfo service = null;
        for (IServiceInfo s : allServices(deviceInfo)) {
            if (path.equals(((ServiceInfo) s).getControlURL())) {
                service = (ServiceInfo) s;
            }
        }
        ActionInfo actionInfo = new ActionInfo();
        ActionReqInfo actionReqInfo = new ActionReqInfo(actionInfo, service);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.body))
                    .getDocumentElement();
            Element action = firstElement(firstElement(envelope));
            actionInfo.setActionName(action.getLocalName());
            for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    actionInfo.addActnInfoArgument(n.getLocalName(), n.getTextContent());
                }
            }
        } catch (Exception e) {
            actionReqInfo.set_SoapErrorCode(401);
            actionReqInfo.set_ErrorString("Invalid Action");
        }
        if (service == null) {
            actionReqInfo.set_SoapErrorCode(401);
            actionReqInfo.set_ErrorString("Invalid Action");
        } else if (actionReqInfo.get_SoapErrorCode() == 0) {
            listener.onActionRequested(actionReqInfo, networkInfo);
        }
        String body;
        String status;
        if (actionReqInfo.get_SoapErrorCode() == 0) {
            status = "HTTP/1.1 200 OK";
            body = "<u:" + actionInfo.getActionName() + "Response xmlns:u=\"" + service.getServiceType() + "\"/>";
        } else {
            status = "HTTP/1.1 500 Internal Server Error";
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>"
                    + actionReqInfo.get_SoapErrorCode() + "</errorCode><errorDescription>"
                    + escape(actionReqInfo.get_ErrorString()) + "</errorDescription></UPnPError></detail></s:Fault>";
        }
        return HttpMessage.format(status, headers, ("<?xml version=\"1.0\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("empty " + parent.getNodeName());
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
