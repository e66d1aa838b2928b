package com.lge.upnp2.uda.controller;

import com.lge.upnp2.uda.http.HttpMessage;
import com.lge.upnp2.uda.http.HttpRequest;
import com.lge.upnp2.uda.http.HttpResponse;
import com.lge.upnp2.uda.http.IHttpHeader;
import com.lge.upnp2.uda.service.ActionInfo;
import com.lge.upnp2.uda.service.ActionReqInfo;
import com.lge.upnp2.uda.service.DeviceInfo;
import com.lge.upnp2.uda.service.EError;
import com.lge.upnp2.uda.service.IArgument;
import com.lge.upnp2.uda.service.IDeviceInfo;
import com.lge.upnp2.uda.service.IServiceInfo;
import com.lge.upnp2.uda.service.NetworkInfo;
import com.lge.upnp2.uda.service.Result;
import com.lge.upnp2.uda.service.ServiceInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's UPnP library (com.lge.upnp2.uda, not served by any registry): a UPnP
 * control point. It listens for SSDP NOTIFY on the SSDP address (HttpMessage.ssdpAddress, a
 * setting), sends M-SEARCH there, fetches and reads the description of each device that appears
 * (onDeviceAdded), forgets it on byebye (onDeviceRemoved), and sends SOAP actions and HTTP GETs to
 * the devices. It subscribes to no events (GENA).
 */
public class ControlPoint {
    /** What a cancel call gives back. */
    public static class CancelResult {
        public final Result res;

        CancelResult(Result res) {
            this.res = res;
        }
    }

    private static final Pattern FAULT_CODE = Pattern.compile("<errorCode>\\s*(\\d+)\\s*</errorCode>");

    private final IControlPointListener listener;
    private final Map<String, DeviceInfo> devices = new LinkedHashMap<String, DeviceInfo>();
    private DatagramSocket ssdpReceiver;
    private DatagramSocket searchSocket;

    public ControlPoint(IControlPointListener listener) {
        this.listener = listener;
    }

    public synchronized Result start(int upnpType, final boolean pnpSupport) {
        if (ssdpReceiver != null) {
            return new Result(1);
        }
        try {
            ssdpReceiver = HttpMessage.openSsdpReceiver();
            searchSocket = new DatagramSocket();
        } catch (IOException e) {
            close();
            return new Result(-1);
        }
        final DatagramSocket receiver = ssdpReceiver;
        final DatagramSocket searcher = searchSocket;
        new Thread(() -> receive(receiver), "ControlPoint-notify").start();
        new Thread(() -> receive(searcher), "ControlPoint-search").start();
        final int type = upnpType;
        new Thread(() -> listener.onStartCompleted(new EError(0), type)).start();
        return new Result(0);
    }

    public synchronized Result stop() {
        if (ssdpReceiver == null) {
            return new Result(-1);
        }
        close();
        synchronized (devices) {
            devices.clear();
        }
        new Thread(listener::onStopCompleted).start();
        return new Result(0);
    }

    public void destroy() {
        close();
    }

    public synchronized boolean isRunning() {
        return ssdpReceiver != null;
    }

    private synchronized void close() {
        if (ssdpReceiver != null) {
            ssdpReceiver.close();
        }
        if (searchSocket != null) {
            searchSocket.close();
        }
        ssdpReceiver = null;
        searchSocket = null;
    }

    /** Sends M-SEARCH for the target; gives the addresses it was sent for. */
    public ArrayList<String> search(ArrayList<String> ipList, String searchTarget, int mx, boolean bool, final Object appData) {
        ArrayList<String> sent = new ArrayList<String>();
        DatagramSocket socket;
        synchronized (this) {
            socket = searchSocket;
        }
        if (socket == null || ipList == null) {
            return sent;
        }
        try {
            HttpMessage.sendSsdp(socket, "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                    + "MX: " + mx + "\r\nST: " + searchTarget + "\r\n\r\n");
            sent.addAll(ipList);
        } catch (IOException e) {
            listener.onError(new EError(-1), appData);
        }
        final long wait = mx * 1000L;
        new Thread(() -> {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
            listener.onSearchCompleted(new EError(0), appData);
        }).start();
        return sent;
    }

    /** The known devices: filter 1 those whose friendly name is the name, otherwise all. */
    public IDeviceInfo[] getDevices(String name, int filter) {
        ArrayList<IDeviceInfo> list = new ArrayList<IDeviceInfo>();
        synchronized (devices) {
            for (DeviceInfo d : devices.values()) {
                if (filter != 1 || (name != null && name.equals(d.getFriendlyName()))) {
                    list.add(d);
                }
            }
        }
        return list.toArray(new IDeviceInfo[0]);
    }

    /** Reads the device description at the location and makes the device known; gives the request's handle. */
    public long findDevice(final String location, final NetworkInfo networkInfo, boolean notify) {
        new Thread(() -> addDevice(location, null, 0)).start();
        return nextHandle();
    }

    public void releaseDevice(String uniqueDeviceName) {
        synchronized (devices) {
            devices.remove(uniqueDeviceName);
        }
    }

    public void releaseDevices(ArrayList<IDeviceInfo> deviceList) {
        if (deviceList != null) {
            for (IDeviceInfo d : deviceList) {
                releaseDevice(d.getUniqueDeviceName());
            }
        }
    }

    /**
     * Sends the action and gives its handle (0 if not sent); onActionSent tells the outcome: 200, the
     * UPnP error code of a fault, or -1 when the device could not be reached.
     */
    public long sendAction(final IServiceInfo serviceInfo, final ActionInfo actionInfo, final Object appData) {
        if (!(serviceInfo instanceof ServiceInfo) || actionInfo == null) {
            return 0;
        }
        new Thread(() -> {
            ServiceInfo service = (ServiceInfo) serviceInfo;
            ActionReqInfo reqInfo = new ActionReqInfo(actionInfo, service);
            StringBuilder args = new StringBuilder();
            for (IArgument a : actionInfo.getArgumentList()) {
                args.append('<').append(a.getArgumentName()).append('>').append(escape(a.getArgumentValue()))
                        .append("</").append(a.getArgumentName()).append('>');
            }
            String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                    + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                    + actionInfo.getActionName() + " xmlns:u=\"" + service.getServiceType() + "\">" + args + "</u:"
                    + actionInfo.getActionName() + "></s:Body></s:Envelope>";
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
            headers.put("SOAPACTION", "\"" + service.getServiceType() + "#" + actionInfo.getActionName() + "\"");
            int error;
            try {
                HttpMessage reply = exchange(service.getDevice().resolve(service.getControlURL()), "POST", headers,
                        body.getBytes(StandardCharsets.UTF_8));
                error = 200;
                if (!reply.startLine.contains(" 200 ")) {
                    Matcher m = FAULT_CODE.matcher(new String(reply.body, StandardCharsets.UTF_8));
                    error = m.find() ? Integer.parseInt(m.group(1)) : 501;
                    reqInfo.set_SoapErrorCode(error);
                }
            } catch (IOException e) {
                error = -1;
            }
            listener.onActionSent(new EError(error), reqInfo, appData);
        }).start();
        return nextHandle();
    }

    /** Sends the GET to the remote address; onHttpResponse gets the answer with the cookie. */
    public Result sendHttpReq(final HttpRequest request, final NetworkInfo networkInfo, final String cookie) {
        new Thread(() -> {
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (IHttpHeader h : request.getHeaders()) {
                headers.put(h.getName(), h.getValue());
            }
            HttpResponse response = new HttpResponse();
            try {
                HttpMessage reply = exchange("http://" + networkInfo.getRemoteIPAddress() + ":" + networkInfo.getRemotePort()
                        + request.getRequestURI(), "GET", headers, new byte[0]);
                response.setContent(reply.body);
            } catch (IOException e) {
                listener.onError(new EError(-1), cookie);
                return;
            }
            listener.onHttpResponse(request, response, cookie);
        }).start();
        return new Result(0);
    }

    /** Eventing is not part of this replacement. */
    public Result subscribe(IServiceInfo serviceInfo, int leaseInSec, Object appData) {
        return new Result(-1);
    }

    public Result unSubscribe(IServiceInfo serviceInfo, Object appData) {
        return new Result(-1);
    }

    public CancelResult cancelSubscribe(IServiceInfo serviceInfo) {
        return new CancelResult(new Result(-1));
    }

    public CancelResult cancelUnSubscribe(IServiceInfo serviceInfo) {
        return new CancelResult(new Result(-1));
    }

    private static long lastHandle;

    /** Handles of the requests under way; never 0. */
    private static synchronized long nextHandle() {
        return ++lastHandle;
    }

    private void receive(DatagramSocket socket) {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                onSsdp(HttpMessage.parse(packet.getData(), packet.getLength()));
            } catch (IOException e) {
                // closed, or a datagram that is no SSDP message
            }
        }
    }

    private void onSsdp(HttpMessage message) {
        String usn = message.headers.get("USN");
        if (usn == null || message.startLine.startsWith("M-SEARCH")) {
            return;
        }
        String udn = usn.contains("::") ? usn.substring(0, usn.indexOf("::")) : usn;
        if ("ssdp:byebye".equals(message.headers.get("NTS"))) {
            DeviceInfo removed;
            synchronized (devices) {
                removed = devices.remove(udn);
            }
            if (removed != null) {
                listener.onDeviceRemoved(udn);
            }
            return;
        }
        String location = message.headers.get("LOCATION");
        boolean known;
        synchronized (devices) {
            known = devices.containsKey(udn);
        }
        if (location != null && !known) {
            String cacheControl = message.headers.get("CACHE-CONTROL");
            long maxAge = cacheControl != null && cacheControl.contains("=")
                    ? Long.parseLong(cacheControl.substring(cacheControl.indexOf('=') + 1).trim()) : 0;
            addDevice(location, message.headers.get("SERVER"), maxAge);
        }
    }

    private void addDevice(String location, String server, long maxAge) {
        try {
            URL url = new URL(location);
            NetworkInfo networkInfo = new NetworkInfo();
            HttpMessage reply;
            try (Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
                networkInfo.setLocalIPAddress(socket.getLocalAddress().getHostAddress());
                networkInfo.setRemoteIPAddress(socket.getInetAddress().getHostAddress());
                networkInfo.setRemotePort(socket.getPort());
                reply = exchange(socket, url, "GET", new LinkedHashMap<String, String>(), new byte[0]);
            }
            DeviceInfo device = DeviceInfo.parse(new String(reply.body, StandardCharsets.UTF_8), location, networkInfo,
                    server, maxAge);
            synchronized (devices) {
                if (devices.containsKey(device.getUniqueDeviceName())) {
                    return;
                }
                devices.put(device.getUniqueDeviceName(), device);
            }
            listener.onDeviceFound(new EError(0), device, maxAge);
            listener.onDeviceAdded(device);
        } catch (Exception e) {
            listener.onError(new EError(-1), location);
        }
    }

    private static HttpMessage exchange(String target, String method, Map<String, String> headers, byte[] body)
            throws IOException {
        URL url = new URL(target);
        try (Socket socket = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
            return exchange(socket, url, method, headers, body);
        }
    }

    private static HttpMessage exchange(Socket socket, URL url, String method, Map<String, String> headers, byte[] body)
            throws IOException {
        Map<String, String> all = new LinkedHashMap<String, String>();
        all.put("HOST", url.getHost() + ":" + url.getPort());
        all.put("Connection", "close");
        all.putAll(headers);
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        socket.getOutputStream().write(HttpMessage.format(method + " " + path + " HTTP/1.1", all, body));
        socket.getOutputStream().flush();
        return HttpMessage.read(socket.getInputStream());
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
