package com.lge.lms.things.service.solnolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.hue.HueServiceTest;
import com.lge.lms.things.service.solnolia.lss.model.LssModelAircon;
import com.lge.lms.things.service.solnolia.lss.model.LssModelAirpuri;
import com.lge.lms.things.service.solnolia.lss.model.LssModelLaundry;
import com.lge.lms.things.service.solnolia.lss.model.LssModelRef;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The appliance cloud: after login the device list comes from the server, and a command goes back to it. */
@RunWith(RobolectricTestRunner.class)
public class SolnoliaServiceTest {

    private HttpServer cloud;
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private volatile String controlResult = "0";

    /* The LSS server on loopback, with one air conditioner; the route points back at itself. */
    private void startCloud() throws Exception {
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/";
        cloud.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.put(exchange.getRequestMethod() + " " + path, body);
            String reply;
            if (path.equals("/route/")) {
                reply = "{\"resultCode\":\"0\",\"response\":{\"uri\":\"" + base + "\"}}";
            } else if (path.equals("/devices/")) {
                reply = "{\"resultCode\":\"0\",\"response\":[{\"deviceId\":\"ac-1\",\"deviceType\":\"DEVICE_AIR_CONDITIONER\","
                        + "\"modelName\":\"AC-MODEL\",\"alias\":\"Bedroom AC\",\"reportable\":false}]}";
            } else if (path.equals("/devices/ac-1/state/")) {
                reply = "{\"resultCode\":\"0\",\"response\":{\"operation\":{\"airConOperationMode\":\"POWER_ON\"}}}";
            } else if (path.equals("/devices/ac-1/control/")) {
                reply = "{\"resultCode\":\"" + controlResult + "\",\"response\":{}}";
            } else if (path.startsWith("/service/")) {
                reply = "{\"resultCode\":\"0000\",\"result\":{}}";
            } else {
                reply = "{\"resultCode\":\"0\",\"response\":{}}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        cloud.start();
        System.setProperty("lss.route.url", base);
        System.setProperty("solnolia.gateway.url", base);
    }

    @After
    public void tearDown() {
        if (cloud != null) {
            cloud.stop(0);
        }
        System.clearProperty("lss.route.url");
        System.clearProperty("solnolia.gateway.url");
    }

    @Test
    public void deviceListAndControlGoThroughTheCloud() throws Exception {
        startCloud();
        Context context = RuntimeEnvironment.getApplication();
        // the service runs in the system app
        context.getApplicationInfo().uid = Process.SYSTEM_UID;
        InfoManager.getInstance().initialize(context);
        NetworkManager.getInstance().initialize(context);
        ControlManager.getInstance().initialize(context);
        AccountManager.getInstance().initialize(context);

        final AtomicReference<ThingsDevice> found = new AtomicReference<>();
        final CountDownLatch added = new CountDownLatch(1);
        final SolnoliaService service = new SolnoliaService();
        service.initialize(context, new HueServiceTest.Listener() {
            @Override
            public void onDeviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice device) {
                found.set(device);
                added.countDown();
            }
        });

        Intent login = new Intent(SolnoliaAccountIF.Action.LOGIN);
        SolnoliaAccountIF.ExtraAccount.setExtra(login, "10001", "tester", "Tester", "Tester", "KR", "LGE", "OP", null);
        SolnoliaAccountIF.ExtraStatus.setExtra(login, SolnoliaAccountIF.ExtraStatus.LOGIN);
        login.putExtra(SolnoliaAccountIF.ExtraToken.TOKEN, "token-1");
        login.putExtra(SolnoliaAccountIF.ExtraToken.EXPIRED_TIME, System.currentTimeMillis() + 3600000L);
        context.sendBroadcast(login);
        ShadowLooper.idleMainLooper();

        assertTrue(added.await(30, TimeUnit.SECONDS));
        ThingsDevice aircon = found.get();
        assertEquals("Bedroom AC", aircon.getAlias());
        assertEquals(ThingsModel.DeviceType.AIRCON, aircon.getDeviceType());
        assertTrue(service.getDevices().contains(aircon));

        assertEquals(ThingsModel.ControlReason.SUCCESS, powerOff(service, aircon));
        assertTrue(received.get("POST /devices/ac-1/control/").contains("POWER_OFF"));

        // a command the cloud refuses for lack of permission
        controlResult = "1301";
        assertEquals(ThingsModel.ControlReason.ACCESS_DENIED, powerOff(service, aircon));
        service.terminate();
    }

    @Test
    public void airconStateSetsBothOperationAndMode() {
        ThingsDevice aircon = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, "ac-1",
                ThingsModel.DeviceType.AIRCON, "Bedroom AC", "AC-MODEL", "DEVICE_AIR_CONDITIONER", "Bedroom AC");
        LssModelAircon.setFeatures(aircon, new JsonParser().parse(
                "{\"airConJobMode\":{\"currentJobMode\":\"AIR_DRY\"}}").getAsJsonObject(), null);

        ThingsFeature.Mode mode = (ThingsFeature.Mode) aircon.getFeatures().get(ThingsFeature.Mode.ID);
        assertEquals(21102, mode.getValue().getCurrentModeValue());
    }

    @Test
    public void fridgeWaterFilterUsedTimeFollowsEachReport() {
        ThingsDevice fridge = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, "ref-1",
                ThingsModel.DeviceType.REFRIGERATOR, "Fridge", "REF-MODEL", "DEVICE_REFRIGERATOR", "Fridge");
        LssModelRef.setFeatures(fridge, new JsonParser().parse(
                "{\"waterFilterInfo\":{\"usedTime\":3}}").getAsJsonObject(), null);

        assertTrue(LssModelRef.setFeatures(fridge, new JsonParser().parse(
                "{\"waterFilterInfo\":{\"usedTime\":4}}").getAsJsonObject(), null));
        ThingsFeature.Usage usage = (ThingsFeature.Usage) fridge.getFeatures().get(ThingsFeature.Usage.ID);
        assertEquals(4, usage.getValue().getItems().get(0).month);
    }

    @Test
    public void humidityFollowsEachStateReport() {
        ThingsDevice aircon = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, "ac-1",
                ThingsModel.DeviceType.AIRCON, "Bedroom AC", "AC-MODEL", "DEVICE_AIR_CONDITIONER", "Bedroom AC");
        ThingsDevice purifier = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, "ap-1",
                ThingsModel.DeviceType.AIR_PURIFIER, "Purifier", "AP-MODEL", "DEVICE_AIR_PURIFIER", "Purifier");
        for (String state : new String[] {"{\"airQualitySensor\":{\"humidity\":40}}", "{\"airQualitySensor\":{\"humidity\":55}}"}) {
            LssModelAircon.setFeatures(aircon, new JsonParser().parse(state).getAsJsonObject(), null);
            LssModelAirpuri.setFeatures(purifier, new JsonParser().parse(state).getAsJsonObject(), new HueServiceTest.Listener());
        }

        String id = ThingsFeature.Humidity.ID + "." + ThingsFeature.Humidity.Status.CURRENT_HUMI;
        assertEquals(55, ((ThingsFeature.Humidity) aircon.getFeatures().get(id)).getValue().getValue());
        assertEquals(55, ((ThingsFeature.Humidity) purifier.getFeatures().get(id)).getValue().getValue());
    }

    @Test
    public void washerReservationStartsAtTheGivenTime() {
        JsonObject body = LssModelLaundry.getControl("washer-1", new ThingsFeature.Schedule(
                ThingsFeature.Schedule.Status.RESERVATION, true, new ThingsFeature.TimeValue(2, 30, 0)));

        JsonObject operation = body.getAsJsonObject("operation");
        assertEquals("START", operation.get("washerOperationMode").getAsString());
        assertEquals(2, operation.get("reserveTimeHour").getAsInt());
        assertEquals(30, operation.get("reserveTimeMinute").getAsInt());
    }

    @Test
    public void purifierSilentModeIsSentAsSilent() {
        JsonObject body = LssModelAirpuri.getControl(new ThingsFeature.Operation(true, ThingsFeature.OperationValue.SILENT,
                Arrays.asList(ThingsFeature.OperationValue.AIR_CLEAN, ThingsFeature.OperationValue.SILENT)));

        assertEquals("SILENT", body.getAsJsonObject("airPurifierJobMode").get("currentJobMode").getAsString());
    }

    private static ThingsModel.ControlReason powerOff(final SolnoliaService service, final ThingsDevice device)
            throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                service.control(controlHandler, device.getDeviceId(),
                        new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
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
}
