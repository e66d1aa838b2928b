package com.lge.upnp2.dcp.ra.rada;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RADAListenerTest {
    /**
     * This is LoopbackHost.UDN without "uuid:" and the dashes.
     */
    private static final String UUID = "1234567890abcdef1234567890abcdef";

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s without failing; callers assert the condition themselves afterwards.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @After
    public void tearDown() {
        LoopbackHost.clearSsdp();
    }

    @Test
    public void discoversAnAnnouncedServerAndForgetsItOnByebye() throws Exception {
        LoopbackHost.useLoopbackSsdp();
        RADAListenerRelay relay = new RADAListenerRelay();
        relay.AddIPAddress("127.0.0.1");
        relay.Start();
        await(() -> relay.m_pListener.GetState() == RADAListener.CP_STATE_START);

        // A null service gives a bare RAServer device with no service list.
        LoopbackHost server = new LoopbackHost("urn:schemas-upnp-org:device:RAServer:1", null);
        server.announce();
        await(() -> relay.AskToListenerIsInSameSubnet(UUID));
        assertTrue(relay.AskToListenerIsInSameSubnet(UUID));

        server.byebye();
        await(() -> !relay.AskToListenerIsInSameSubnet(UUID));
        assertFalse(relay.AskToListenerIsInSameSubnet(UUID));
        relay.Stop();
    }
}
