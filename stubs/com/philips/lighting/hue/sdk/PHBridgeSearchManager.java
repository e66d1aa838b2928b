/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * Searches bridges on a worker thread: by UPnP (an SSDP M-SEARCH, setting hue.ssdp.address, default
 * this machine, 127.0.0.1:1900) and through the portal (a JSON list [{id, internalipaddress}] read from the setting
 * hue.portal.url). What is found goes to the listeners' onAccessPointsFound; nothing found is error 1.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.hue.sdk.notification.impl.PHNotificationManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PHBridgeSearchManager {

    private static final Pattern LOCATION = Pattern.compile("(?im)^LOCATION:\\s*https?://([^/\\s]+)");
    private static final Pattern BRIDGE_ID = Pattern.compile("(?im)^hue-bridgeid:\\s*(\\S+)");

    public void a(final boolean upnp, final boolean portal) {
        new Thread("PHBridgeSearch") {
            @Override
            public void run() {
                Map<String, PHAccessPoint> found = new LinkedHashMap<>();
                if (upnp) {
                    searchUpnp(found);
                }
                if (portal) {
                    searchPortal(found);
                }
                if (found.isEmpty()) {
                    PHNotificationManagerImpl.c().a(1, "No bridge found");
                } else {
                    PHNotificationManagerImpl.c().a(new ArrayList<>(found.values()));
                }
            }
        }.start();
    }

    private void searchUpnp(Map<String, PHAccessPoint> found) {
        String[] address = System.getProperty("hue.ssdp.address", "127.0.0.1:1900").split(":");
        String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\n"
                + "MX: 3\r\nST: upnp:rootdevice\r\n\r\n";
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = request.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address[0]),
                    Integer.parseInt(address[1])));
            socket.setSoTimeout(3000);
            byte[] buffer = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Matcher location = LOCATION.matcher(reply);
                Matcher id = BRIDGE_ID.matcher(reply);
                if (location.find() && id.find()) {
                    String bridgeId = id.group(1).toUpperCase(Locale.US);
                    found.put(bridgeId, new PHAccessPoint(bridgeId, location.group(1), null));
                }
            }
        } catch (SocketTimeoutException e) {
            // the search time is over
        } catch (Exception e) {
            PHNotificationManagerImpl.c().a(42, e.getMessage());
        }
    }

    private void searchPortal(Map<String, PHAccessPoint> found) {
        String portalUrl = System.getProperty("hue.portal.url");
        if (portalUrl == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(portalUrl).openConnection();
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray bridges = new JSONArray(body.toString("UTF-8"));
            for (int i = 0; i < bridges.length(); i++) {
                JSONObject bridge = bridges.getJSONObject(i);
                String bridgeId = bridge.getString("id").toUpperCase(Locale.US);
                found.put(bridgeId, new PHAccessPoint(bridgeId, bridge.getString("internalipaddress"), null));
            }
        } catch (Exception e) {
            PHNotificationManagerImpl.c().a(42, e.getMessage());
        }
    }
}
