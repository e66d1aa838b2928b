package com.lantalia.remodio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class REMODIOPlayerTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> services = new LinkedBlockingQueue<>();

    private final REMODIOPlayerListener listener = new REMODIOPlayerListener() {
        @Override public void onStartEvent(int statusCode) { events.add("start " + statusCode); }
        @Override public void onPauseEvent(int statusCode) { events.add("pause " + statusCode); }
        @Override public void onDestroyEvent(int statusCode) { events.add("destroy " + statusCode); }
        @Override public void onCreateEvent(int errorType) { events.add("create " + errorType); }
        @Override public void onServiceStateEvent(int serviceState) { services.add(serviceState); }
    };

    /**
     * The port is free once the socket closes, so the player can bind it. Another process could
     * still take it in between.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            return s.getLocalPort();
        }
    }

    private String next() throws InterruptedException {
        // Returns null after 10 seconds, so a missing event fails the assert instead of hanging
        // the test.
        return events.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void playsTheServiceStreamBetweenStartAndDestroy() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        int port = freePort();
        REMODIOPlayer player = REMODIOPlayer.getInstance(port, "127.0.0.1", listener);
        assertEquals("create 101", next());

        player.startPlayer();
        assertEquals("start 103", next());

        // RTP, L16 mono (payload type 11): two big-endian samples
        byte[] rtp = {(byte) 0x80, 11, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0x12, 0x34, 0x56, 0x78};
        try (DatagramSocket service = new DatagramSocket()) {
            // The test relies on this many packets being enough for the player to start output.
            for (int i = 0; i < REMODIOPlayer.networkLatencyPacket; i++) {
                service.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
            }
        }
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the first two samples to reach the audio track.
        while (played.size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        byte[] first = new byte[4];
        System.arraycopy(played.toByteArray(), 0, first, 0, 4);
        // The samples reach the track in little-endian order, so 0x1234 is played as 34 12.
        assertArrayEquals(new byte[] {0x34, 0x12, 0x78, 0x56}, first);

        player.destroy();
        assertEquals("destroy 107", next());
    }

    @Test
    public void aPortInUseFailsTheCreation() throws Exception {
        try (DatagramSocket taken = new DatagramSocket()) {
            REMODIOPlayer.getInstance(taken.getLocalPort(), "127.0.0.1", listener);
            // A port that is already bound makes creation report -2 instead of 101.
            assertEquals("create -2", next());
        }
    }

    @Test
    public void aSilentServiceIsReportedNotFound() throws Exception {
        long timeout = REMODIOPlayer.serviceSessionTimeout;
        // The static timeout is shortened so the test does not wait for the default. It is
        // restored in finally because other tests share it.
        REMODIOPlayer.serviceSessionTimeout = 300;
        try {
            REMODIOPlayer player = REMODIOPlayer.getInstance(freePort(), "127.0.0.1", listener);
            assertEquals("create 101", next());
            // The service states are expected in this order: 201 first, then 206 once the
            // shortened timeout passes without packets.
            assertEquals(Integer.valueOf(201), services.poll(10, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(206), services.poll(10, TimeUnit.SECONDS));
            player.destroy();
            assertEquals("destroy 107", next());
        } finally {
            REMODIOPlayer.serviceSessionTimeout = timeout;
        }
    }
}
