/*
 * Stand-in for the Anymote library's TvDiscoveryService (com.entertailion.anymote, not served by any
 * registry). discoverTvs() sends the query "discover _anymote._tcp" by UDP broadcast (the setting
 * anymote.discovery.address, default this machine: 127.0.0.1:9101) and, for three seconds, collects the replies
 * "<service type> <name> <port>" of the boxes that answer.
 */
package com.entertailion.anymote.connection;

import com.entertailion.anymote.util.AndroidPlatform;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TvDiscoveryService {

    private static final String SERVICE_TYPE = "_anymote._tcp";
    private static final int TIMEOUT = 3000;

    private static TvDiscoveryService sInstance;

    private final AndroidPlatform platform;

    private TvDiscoveryService(AndroidPlatform platform) {
        this.platform = platform;
    }

    public static synchronized TvDiscoveryService getInstance(AndroidPlatform platform) {
        if (sInstance == null) {
            sInstance = new TvDiscoveryService(platform);
        }
        return sInstance;
    }

    public List<TvDevice> discoverTvs() {
        List<TvDevice> devices = new ArrayList<>();
        String[] target = System.getProperty("anymote.discovery.address", "127.0.0.1:9101").split(":");
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT);
            byte[] query = ("discover " + SERVICE_TYPE + "\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(target[0]),
                    Integer.parseInt(target[1])));
            long end = System.currentTimeMillis() + TIMEOUT;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                String[] words = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim().split("\\s+");
                if (words.length == 3 && SERVICE_TYPE.equals(words[0])) {
                    TvDevice device = new TvDevice(words[1], reply.getAddress(), Integer.parseInt(words[2]));
                    boolean known = false;
                    for (TvDevice d : devices) {
                        known |= d.getName().equals(device.getName()) && d.getAddress().equals(device.getAddress());
                    }
                    if (!known) {
                        devices.add(device);
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // the discovery time is over
        } catch (Exception e) {
            return devices;
        }
        return devices;
    }
}
