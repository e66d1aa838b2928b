package com.philips.lighting.hue.sdk.connection.impl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Resources fetched from a local bridge's REST API. */
@RunWith(RobolectricTestRunner.class)
public class PHBridgeInternalTest {

    private HttpServer bridge;

    @After
    public void tearDown() {
        if (bridge != null) {
            bridge.stop(0);
        }
    }

    /** A listing that reaches the phone in two parts is read whole. */
    @Test
    public void lightsArrivingInTwoPartsAreReadWhole() throws Exception {
        final byte[] first = "{\"1\":{\"name\":\"Desk\"},\n".getBytes(StandardCharsets.UTF_8);
        final byte[] second = "\"2\":{\"name\":\"Hall\"}}".getBytes(StandardCharsets.UTF_8);
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bridge.createContext("/api/tester/lights", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, first.length + second.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(first);
                out.flush();
                Thread.sleep(300);
                out.write(second);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        bridge.start();

        String lights = new PHBridgeInternal().getLights("tester", "127.0.0.1:" + bridge.getAddress().getPort());
        assertEquals("Hall", new JSONObject(lights).getJSONObject("2").getString("name"));
    }
}
