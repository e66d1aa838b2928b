package com.lge.lms.things.service;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.Things;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.androidtv.AndroidTvService;
import com.lge.lms.things.service.hue.HueService;
import com.lge.lms.things.service.seamless.SeamlessService;
import com.lge.lms.things.service.smarttv.SmartTvService;
import com.lge.lms.things.service.solnolia.SolnoliaService;
import com.lge.lms.things.service.uplusstb.UPlusStbService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void registryServesTheStartedServicesOnly() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        // The rule has started the service, which registers all six types.
        assertTrue(serviceManager.getService(ServiceType.SOLNOLIA) instanceof SolnoliaService);
        assertTrue(serviceManager.getService(ServiceType.SMART_TV) instanceof SmartTvService);
        assertTrue(serviceManager.getService(ServiceType.SEAMLESS) instanceof SeamlessService);
        assertTrue(serviceManager.getService(ServiceType.HUE) instanceof HueService);
        assertTrue(serviceManager.getService(ServiceType.U_PLUS_STB) instanceof UPlusStbService);
        assertTrue(serviceManager.getService(ServiceType.ANDROID_TV) instanceof AndroidTvService);

        // reInitialize keeps only the listed types. The ones left out come back as null, and the
        // listed ones are served again.
        serviceManager.reInitialize(Arrays.asList(ServiceType.SMART_TV, ServiceType.HUE));
        assertTrue(serviceManager.getService(ServiceType.HUE) instanceof HueService);
        assertNull(serviceManager.getService(ServiceType.SOLNOLIA));
        assertNull(serviceManager.getService(ServiceType.U_PLUS_STB));
        assertTrue(serviceManager.getService(ServiceType.SMART_TV) instanceof SmartTvService);
    }

    /** A client that binds for the U+ set-top box hears of the box that answers the discovery on the network. */
    @Test
    public void setTopBoxClientFindsTheBox() throws Exception {
        // Port 0 takes a free port, and loopback keeps the query on this machine.
        try (DatagramSocket box = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The property must be set before the client starts discovery, and it is cleared in
            // finally for later tests.
            System.setProperty("anymote.discovery.address", "127.0.0.1:" + box.getLocalPort());
            Thread answer = new Thread(() -> {
                byte[] buffer = new byte[256];
                byte[] reply = "_anymote._tcp UplusBox 9551".getBytes(StandardCharsets.UTF_8);
                try {
                    // The loop runs until try-with-resources closes the socket. receive then
                    // throws and the thread ends.
                    while (true) {
                        DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                        box.receive(query);
                        box.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            // A daemon thread cannot keep the JVM alive if it is still blocked in receive.
            answer.setDaemon(true);
            answer.start();
            ApiClient client = lms.connect(ServiceType.U_PLUS_STB.getValue());
            Things.ThingsApi.startLocalDiscovery(client);
            // The supplier is read only on failure, so the message shows the events as they were
            // at the timeout.
            waitFor(() -> "the box: " + lms.events, () -> !Things.ThingsApi.getDevices(client).isEmpty());
        } finally {
            System.clearProperty("anymote.discovery.address");
        }
    }
}
