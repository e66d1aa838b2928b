package com.lge.upnp2.uda.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class HttpMessage {
    /** SSDP goes to 239.255.255.250:1900 unless these system properties name another address. */
    public static final String SSDP_ADDRESS_PROPERTY = "com.lge.upnp2.ssdp.address";
    public static final String SSDP_PORT_PROPERTY = "com.lge.upnp2.ssdp.port";

    public final String startLine;
    /** Header names in upper case. */
    public final Map<String, String> headers = new LinkedHashMap<String, String>();
    public final byte[] body;

    private HttpMessage(String startLine, byte[] body) {
        this.startLine = startLine;
        this.body = body;
    }

    public static InetSocketAddress ssdpAddress() {
        return new InetSocketAddress(System.getProperty(SSDP_ADDRESS_PROPERTY, "239.255.255.250"),
                Integer.parseInt(System.getProperty(SSDP_PORT_PROPERTY, "1900")));
    }

    /** A socket that receives what is sent to the SSDP address. */
    public static DatagramSocket openSsdpReceiver() throws IOException {
        InetSocketAddress ssdp = ssdpAddress();
        if (!ssdp.getAddress().isMulticastAddress()) {
            return new DatagramSocket(ssdp);
        }
        MulticastSocket socket = new MulticastSocket(ssdp.getPort());
        socket.joinGroup(ssdp.getAddress());
        return socket;
    }

    public static void sendSsdp(DatagramSocket socket, String message) throws IOException {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, ssdpAddress()));
    }

    /** A datagram (SSDP) message. */
    public static HttpMessage parse(byte[] data, int length) throws IOException {
        return read(new java.io.ByteArrayInputStream(data, 0, length), false);
    }

    /** A message from a stream, with its Content-Length body. */
    public static HttpMessage read(InputStream in) throws IOException {
        return read(in, true);
    }

    private static HttpMessage read(InputStream in, boolean withBody) throws IOException {
        String startLine = line(in);
        if (startLine == null) {
            throw new IOException("no HTTP message");
        }
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (String l = line(in); l != null && !l.isEmpty(); l = line(in)) {
            int colon = l.indexOf(':');
            if (colon > 0) {
                headers.put(l.substring(0, colon).trim().toUpperCase(Locale.ROOT), l.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (withBody && headers.containsKey("CONTENT-LENGTH")) {
            int remaining = Integer.parseInt(headers.get("CONTENT-LENGTH"));
            byte[] buffer = new byte[4096];
            while (remaining > 0) {
                int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
                if (n < 0) {
                    break;
                }
                body.write(buffer, 0, n);
                remaining -= n;
            }
        }
        HttpMessage message = new HttpMessage(startLine, body.toByteArray());
        message.headers.putAll(headers);
        return message;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                out.write(c);
            }
        }
        return c < 0 && out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Writes a message with a body and its Content-Length. */
    public static byte[] format(String startLine, Map<String, String> headers, byte[] body) {
        StringBuilder sb = new StringBuilder(startLine).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }
}
