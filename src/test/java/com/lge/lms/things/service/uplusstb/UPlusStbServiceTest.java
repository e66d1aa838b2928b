package com.lge.lms.things.service.uplusstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.hue.HueServiceTest;

import androidx.mediarouter.media.MediaRouter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** A set-top box on loopback: found by the Anymote discovery, then driven over its one-touch port. */
@RunWith(RobolectricTestRunner.class)
public class UPlusStbServiceTest {

    private DatagramSocket discovery;
    private ServerSocket oneTouch;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch asked = new CountDownLatch(1);

    /* The box: answers the discovery query and every one-touch request with an OK header. */
    private void startBox() throws Exception {
        discovery = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread answer = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    discovery.receive(query);
                    asked.countDown();
                    byte[] reply = "_anymote._tcp UplusBox 9551".getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (Exception e) {
                // closed
            }
        });
        answer.setDaemon(true);
        answer.start();
        System.setProperty("anymote.discovery.address", "127.0.0.1:" + discovery.getLocalPort());

        oneTouch = new ServerSocket();
        oneTouch.setReuseAddress(true);
        oneTouch.bind(new InetSocketAddress("127.0.0.1", 20202));
        Thread serve = new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = oneTouch.accept()) {
                        InputStream in = client.getInputStream();
                        byte[] buffer = new byte[1024];
                        int n = in.read(buffer);
                        String request = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
                        requests.add(request);
                        OutputStream out = client.getOutputStream();
                        out.write(("OT012" + request.substring(5, 9) + "000000000").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                        Thread.sleep(200);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        serve.setDaemon(true);
        serve.start();
    }

    /*
     * androidx's MediaRouter keeps its router in a static field, while Robolectric resets the framework
     * MediaRouter under it for every test: each test starts and ends with no router left over.
     */
    @Before
    @After
    public void forgetMediaRouter() throws Exception {
        Field global = MediaRouter.class.getDeclaredField("sGlobal");
        global.setAccessible(true);
        global.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (discovery != null) {
            discovery.close();
        }
        if (oneTouch != null) {
            oneTouch.close();
        }
        System.clearProperty("anymote.discovery.address");
    }

    @Test
    public void boxIsDiscoveredAndTakesVolumeKey() throws Exception {
        startBox();
        Context context = RuntimeEnvironment.getApplication();
        ControlManager.getInstance().initialize(context);
        NetworkManager.getInstance().initialize(context);
        // the phone is on Wi-Fi
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        ShadowLooper.idleMainLooper();

        final AtomicReference<ThingsDevice> found = new AtomicReference<>();
        final CountDownLatch added = new CountDownLatch(1);
        final UPlusStbService service = new UPlusStbService();
        service.initialize(context, new HueServiceTest.Listener() {
            @Override
            public void onDeviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice device) {
                if (device.isOnline()) {
                    found.set(device);
                    added.countDown();
                }
            }
        });

        // the box handler's worker thread starts a first scan of its own once it runs, so wait for the query
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        assertEquals(ThingsModel.ControlReason.UNKNOWN, control(service::startLocalDiscovery));
        assertTrue(added.await(20, TimeUnit.SECONDS));
        ThingsDevice box = found.get();
        assertNotNull(service.getDevice(box.getDeviceId()));

        ThingsModel.ControlReason reason = control(handler -> service.control(handler, box.getDeviceId(),
                new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(1), 0)));
        assertEquals(ThingsModel.ControlReason.SUCCESS, reason);
        assertTrue(requests.get(requests.size() - 1).startsWith("OT011R001"));

        // a box this service does not know, and a feature the box has no key for
        assertEquals(ThingsModel.ControlReason.DEVICE_NOT_FOUND, control(handler -> service.control(handler, "unknown",
                new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(1), 0))));
        assertEquals(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL, control(handler -> service.control(handler,
                box.getDeviceId(), new ThingsFeature.Mute(true, ThingsFeature.PowerValue.ON))));
        service.terminate();
    }

    public interface Request {
        void run(ControlHandler handler);
    }

    public static ThingsModel.ControlReason control(Request request) throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> result = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                request.run(controlHandler);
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
