package com.lge.upnp2.dcp.ra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lge.upnp2.dcp.ra.racmn.RA_STATUS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RATANotiSimTest {
    @After
    public void tearDown() {
        // Clears RATANotiSim's static state, so later tests start without it.
        RATANotiSim.Clear();
    }

    private static String receive(DatagramSocket socket) throws Exception {
        // Datagrams longer than 2048 bytes would be cut off.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void sendsNotifyAliveAndByebyeToTheGivenAddress() throws Exception {
        // Created unbound so address reuse can be set before binding to 1900 on loopback, where
        // the notices are expected.
        try (DatagramSocket ssdp = new DatagramSocket(null)) {
            ssdp.setReuseAddress(true);
            ssdp.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
            // A notice that never arrives fails receive after 10 s instead of blocking the test.
            ssdp.setSoTimeout(10000);
            try {
                RATANotiSim.SetUp(true, "127.0.0.1");
            } catch (UnsatisfiedLinkError e) {
                // the socket is set up first; registering with the native RATA tunnel fails on the JVM
            }

            assertEquals(RA_STATUS.RA_OK, RATANotiSim.TriggerNotify("http://127.0.0.1:49152/desc.xml"));
            String alive = receive(ssdp);
            assertTrue(alive, alive.startsWith("NOTIFY * HTTP/1.1\r\n"));
            assertTrue(alive, alive.contains("LOCATION: http://127.0.0.1:49152/desc.xml\r\n"));
            assertTrue(alive, alive.contains("NTS: ssdp:alive\r\n"));

            assertEquals(RA_STATUS.RA_OK, RATANotiSim.TriggerByeBye("0f0f0f0f-0000-1111-2222-333344445555"));
            String byebye = receive(ssdp);
            assertTrue(byebye, byebye.contains("NTS: ssdp:byebye\r\n"));
            assertTrue(byebye, byebye.contains("USN: uuid:0f0f0f0f-0000-1111-2222-333344445555::upnp:rootdevice\r\n"));
        }
        // A null UUID gives RA_NOT_OK, even after the socket is closed.
        assertEquals(RA_STATUS.RA_NOT_OK, RATANotiSim.TriggerByeBye(null));
    }
}
