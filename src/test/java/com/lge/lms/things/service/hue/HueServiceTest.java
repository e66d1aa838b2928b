package com.lge.lms.things.service.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.hue.local.HueLocalApi;
import com.lge.lms.things.service.hue.remote.HueRemoteApi;
import com.lge.lms.things.service.hue.util.HueUserName;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.uplusstb.UPlusStbServiceTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Lights and groups of a local bridge: found through the portal search, listed and switched. */
@RunWith(RobolectricTestRunner.class)
public class HueServiceTest {

    private HttpServer bridge;
    private final Map<String, String> received = new ConcurrentHashMap<>();

    /* A bridge on loopback: portal search answer, user creation, lights, groups and light state. */
    private void startBridge() throws Exception {
        bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String address = "127.0.0.1:" + bridge.getAddress().getPort();
        bridge.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.put(exchange.getRequestMethod() + " " + path, body);
            String reply;
            if (exchange.getRequestMethod().equals("DELETE")) {
                reply = "[{\"success\":\"/lights/1 deleted\"}]";
            } else if (path.equals("/discovery")) {
                reply = "[{\"id\":\"001788fffe0000aa\",\"internalipaddress\":\"" + address + "\"}]";
            } else if (path.equals("/api/")) {
                reply = "[{\"success\":{\"username\":\"tester\"}}]";
            } else if (path.equals("/api/tester/lights")) {
                reply = "{\"1\":{\"name\":\"Desk\",\"type\":\"Extended color light\",\"modelid\":\"LCT015\","
                        + "\"state\":{\"on\":true,\"bri\":200,\"hue\":1000,\"sat\":100,\"reachable\":true}}}";
            } else if (path.equals("/api/tester/groups")) {
                reply = "{\"7\":{\"name\":\"Living\",\"type\":\"Room\",\"lights\":[\"1\"],"
                        + "\"action\":{\"on\":true,\"bri\":200,\"hue\":1000,\"sat\":100}}}";
            } else if (path.equals("/api/tester/lights/1/state")) {
                reply = "[{\"success\":{\"/lights/1/state/on\":false}}]";
            } else {
                reply = "[]";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        bridge.start();
        System.setProperty("hue.portal.url", "http://" + address + "/discovery");
        System.setProperty("hue.ssdp.address", "127.0.0.1:9");
    }

    @After
    public void tearDown() {
        if (bridge != null) {
            bridge.stop(0);
        }
        System.clearProperty("hue.portal.url");
        System.clearProperty("hue.ssdp.address");
    }

    @Test
    public void lightsAndGroupsOfLocalBridgeAreListedAndControlled() throws Exception {
        startBridge();
        Context context = RuntimeEnvironment.getApplication();
        InfoManager.getInstance().initialize(context);
        NetworkManager.getInstance().initialize(context);
        ControlManager.getInstance().initialize(context);

        final Map<String, ThingsDevice> added = new ConcurrentHashMap<>();
        final CountDownLatch twoDevices = new CountDownLatch(2);
        HueService service = new HueService();
        service.initialize(context, new Listener() {
            @Override
            public void onDeviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice device) {
                added.put(device.getName(), device);
                twoDevices.countDown();
            }
        });

        // Wi-Fi comes up: the local handler searches for bridges.
        wifi(context, NetworkInfo.State.DISCONNECTED);
        wifi(context, NetworkInfo.State.CONNECTED);
        ShadowLooper.idleMainLooper();
        // the bridge found by the search is kept with its address
        waitFor(() -> HueUserName.getInfo() != null && !HueUserName.getInfo().infos.isEmpty());

        service.getDevices();
        assertTrue(twoDevices.await(30, TimeUnit.SECONDS));
        assertEquals(ThingsModel.DeviceType.LIGHT, added.get("Desk").getDeviceType());
        assertTrue(added.containsKey("Living"));
        List<ThingsDevice> devices = service.getDevices();
        assertEquals(2, devices.size());

        final String deskId = added.get("Desk").getDeviceId();
        assertEquals(ThingsModel.ControlReason.SUCCESS, powerOff(service, deskId));
        assertTrue(received.get("PUT /api/tester/lights/1/state").contains("\"on\":false"));
        assertEquals(ThingsModel.ControlReason.DEVICE_NOT_FOUND, powerOff(service, "2_unknown:9"));
        service.terminate();
    }

    /** Switching the service off after switching it on is reported as done. */
    @Test
    public void switchingOffAfterOnSucceeds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InfoManager.getInstance().initialize(context);
        NetworkManager.getInstance().initialize(context);
        ControlManager.getInstance().initialize(context);
        HueService service = new HueService();
        service.initialize(context, new Listener());

        assertEquals(ThingsModel.ControlReason.SUCCESS, UPlusStbServiceTest.control(service::active));
        assertEquals(ThingsModel.ControlReason.SUCCESS, UPlusStbServiceTest.control(service::inactive));
        service.terminate();
    }

    /** Retrofit aimed at the started bridge, as the Hue APIs are built. */
    private Retrofit bridgeRetrofit() {
        return new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + bridge.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /** Deleting a light, locally or through the portal: the bridge's list of successes is read. */
    @Test
    public void deletingALightReadsTheBridgesAnswer() throws Exception {
        startBridge();
        Retrofit retrofit = bridgeRetrofit();
        String deleted = "[{\"success\":\"/lights/1 deleted\"}]";
        assertEquals(deleted, String.valueOf(
                retrofit.create(HueLocalApi.class).deleteLight("tester", "1").execute().body()));
        assertEquals(deleted, String.valueOf(retrofit.create(HueRemoteApi.class)
                .deleteLight("Bearer token", "001788fffe0000aa", "tester", "1").execute().body()));
    }

    /** Changing a bridge setting through the portal sends the new value. */
    @Test
    public void bridgeConfigChangeSendsTheValue() throws Exception {
        startBridge();
        HueRemoteApi api = bridgeRetrofit().create(HueRemoteApi.class);
        JsonObject config = new JsonObject();
        config.addProperty("name", "Home");
        assertTrue(api.modifyBridgeConfig("Bearer token", "001788fffe0000aa", "tester", config).execute().isSuccessful());
        assertEquals("{\"name\":\"Home\"}", received.get("PUT /bridges/001788fffe0000aa/tester/config"));
    }

    private static ThingsModel.ControlReason powerOff(final HueService service, final String deviceId)
            throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                service.control(controlHandler, deviceId, new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
            }

            @Override
            public void onResponse(String id, ThingsModel.ControlReason reason, Object resultData) {
                result.set(reason);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result.get();
    }

    private static void wifi(Context context, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.holds());
    }

    /** Ignores every event but the one a test overrides. */
    public static class Listener implements IThingsListener {
        @Override
        public void onActiveStatusChanged(ThingsModel.ServiceType serviceType) {
        }

        @Override
        public void onLocalDiscoveryStatusChanged(ThingsModel.ServiceType serviceType) {
        }

        @Override
        public void onAccountStatusChanged(ThingsModel.ServiceType serviceType, ThingsModel.AccountStatus accountStatus) {
        }

        @Override
        public void onDeviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice deviceInfo) {
        }

        @Override
        public void onDeviceUpdated(ThingsModel.ServiceType serviceType, ThingsDevice deviceInfo) {
        }

        @Override
        public void onDeviceChanged(ThingsModel.ServiceType serviceType, String deviceID, String uuid) {
        }

        @Override
        public void onDeviceRemoved(ThingsModel.ServiceType serviceType, String deviceID) {
        }

        @Override
        public void onDeviceFeatureUpdated(ThingsModel.ServiceType serviceType, String deviceID, ThingsFeature.Feature featureInfo) {
        }
    }
}
