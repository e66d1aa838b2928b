package com.lge.lms.things.service.seamless;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.standin.StandInTv;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.firstuse.FirstUseManager;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.seamless.mobileconnection.MobileConnectionManager;
import com.lge.lms.util.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.oauth.OAuthServer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Setting up a found TV: the first use is marked done on it, and an account sync first shows the terms on it, then registers the account.
 * Sharing the phone's media with a connected TV: the server's idle monitor ends with the service and runs again when it restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class SeamlessSetupTest {

    private final StandInTv tv = new StandInTv("tv-seamless", "Living TV", "4321");

    @After
    public void tearDown() {
        tv.unplug();
        // the shared DiscoveryManager would hand this TV to the next test's SmartTvService
        DiscoveryManager.destroy();
    }

    /* The TV as the user pairs it: found by discovery, then connected with the PIN it shows. */
    private ConnectableDevice pairedTv(Context context) throws InterruptedException {
        tv.plugIn();
        DiscoveryManager.init(context);
        final AtomicReference<ConnectableDevice> found = new AtomicReference<>();
        final CountDownLatch discovered = new CountDownLatch(1);
        DiscoveryManager.getInstance().addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                if (tv.id.equals(device.getId())) {
                    found.set(device);
                    discovered.countDown();
                }
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            }
        });
        DiscoveryManager.getInstance().start();
        assertTrue(discovered.await(10, TimeUnit.SECONDS));

        final ConnectableDevice device = found.get();
        final CountDownLatch ready = new CountDownLatch(1);
        device.addListener(new ConnectableDeviceListener() {
            @Override
            public void onDeviceReady(ConnectableDevice d) {
                ready.countDown();
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice d) {
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice d, ServiceCommandError error) {
            }

            @Override
            public void onPairingRequired(ConnectableDevice d, DeviceService service, DeviceService.PairingType type) {
                d.sendPairingKey(tv.pinCode);
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice d, List<String> added, List<String> removed) {
            }

            @Override
            public void onConnectionFailed(ConnectableDevice d, ServiceCommandError error) {
            }
        });
        device.setPairingType(DeviceService.PairingType.PIN_CODE);
        device.connect();
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        return device;
    }

    @Test
    public void firstUseIsCompletedAndAccountSyncAsksTheTvForTermsThenRegistersTheAccount() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        InfoManager.getInstance().initialize(context);
        ControlManager.getInstance().initialize(context);
        AccountManager.getInstance().initialize(context);
        ConfigManager.getInstance().updateConfig(ConfigManager.KEY_ENABLED_ANDON, true);

        final ConnectableDevice device = pairedTv(context);

        FirstUseManager.getInstance().complete(device);
        assertTrue(tv.getReceived().contains("ssg:ssap://settings/setSystemSettings"));

        Intent login = new Intent(SolnoliaAccountIF.Action.LOGIN);
        SolnoliaAccountIF.ExtraAccount.setExtra(login, "10001", "tester", "tester@example.com", "Tester", "KR", "LGE", "OP", null);
        SolnoliaAccountIF.ExtraStatus.setExtra(login, SolnoliaAccountIF.ExtraStatus.LOGIN);
        login.putExtra(SolnoliaAccountIF.ExtraToken.TOKEN, "token-1");
        login.putExtra(SolnoliaAccountIF.ExtraToken.EXPIRED_TIME, System.currentTimeMillis() + 3600000L);
        context.sendBroadcast(login);
        ShadowLooper.idleMainLooper();

        // The TV has not accepted the account terms yet: the sync stops and the terms open on the TV.
        assertEquals(ThingsModel.ControlReason.ACCESS_DENIED, sync(context, device));
        assertTrue(tv.getReceived().contains("ssg:ssap://com.webos.service.sdx/getDeviceAuthenticationStatus"));
        assertTrue(tv.getReceived().contains("ssg:ssap://com.webos.applicationManager/launch"));

        // Once its user accepts them on the TV, the sync looks the account's uid up for the TV's id and registers it on the TV.
        tv.termsAccepted = true;
        OAuthServer oauth = new OAuthServer().start();
        try {
            oauth.putAccount("token-1", "KR", "LGE", "uid-10001");
            System.setProperty("lms.oauth.url", oauth.url());
            assertEquals(ThingsModel.ControlReason.SUCCESS, sync(context, device));
        } finally {
            oauth.stop();
        }
        assertTrue(tv.getReceived().contains("ssg:ssap://com.webos.service.iotclient/getDeviceUuid"));
        assertEquals("uid-10001", tv.account.getString("uid"));
        assertEquals(tv.id, tv.account.getString("deviceID"));
    }

    /** Syncs the account with the TV, showing the terms on it when they are missing; the reason it ends with. */
    private static ThingsModel.ControlReason sync(Context context, ConnectableDevice device) throws InterruptedException {
        final AtomicReference<ThingsModel.ControlReason> reason = new AtomicReference<>();
        final CountDownLatch done = new CountDownLatch(1);
        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler control) {
                AccountSyncManager.getInstance().syncAccount(control, context, device, true, false, 0, "TV",
                        (result, controlReason) -> {
                            reason.set(controlReason);
                            done.countDown();
                            control.finish(controlReason);
                        });
            }

            @Override
            public void onResponse(String id, ThingsModel.ControlReason r, Object resultData) {
            }
        });
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return reason.get();
    }

    @Test
    public void mediaShareMonitorEndsOnTerminateAndRunsAgainAfterInitialize() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DeviceManager.getInstance().initialize(context);
        final ConnectableDevice device = pairedTv(context);
        ThingsDevice smartTv = new ThingsDevice(ThingsModel.ServiceType.SMART_TV, device.getId(), ThingsModel.DeviceType.TV,
                tv.name, tv.modelName, null, tv.name);
        DeviceManager.getInstance().addDevice(smartTv);
        final SeamlessDevice seamless = new SeamlessDevice();
        seamless.thingsDevice = smartTv;
        seamless.connectableDevice = device;
        seamless.seamlessTVSession = new SeamlessTVSession(device);
        seamless.seamlessTVSession.connect(null);
        waitFor("session connected", () -> seamless.seamlessTVSession.isConnected());

        for (int run = 1; run <= 2; run++) {
            Set<Thread> earlier = Thread.getAllStackTraces().keySet();
            MediaShareManager.getInstance().initialize(context, null);
            waitFor("its threads loop in run " + run, () -> Thread.getAllStackTraces().entrySet().stream().filter(t ->
                    !earlier.contains(t.getKey()) && t.getKey().getName().startsWith(MediaShareManager.TAG) && Arrays.stream(t.getValue())
                    .anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().contains("loop"))).count() == 2);
            MobileConnectionManager.getInstance().syncConnectedList(Arrays.asList(seamless));
            // the user shares the phone's music with the TV: the server starts with its idle monitor
            MediaShareManager.getInstance().startMediaShare(MediaShareManager.REQUEST_TYPE_MUSIC, smartTv, device, false);
            waitFor("monitor runs in run " + run, () -> mediaShareMonitor() != null);

            // the service stops while its worker is still busy with earlier work
            Looper worker = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().isAlive()
                    && l.getThread().getName().equals(MediaShareManager.TAG + "Thread")).findFirst().get();
            shadowOf(worker).pause();
            MediaShareManager.getInstance().terminate();
            shadowOf(worker).unPause();
            // the next run starts once the worker has also stopped the server and quit
            waitFor("monitor and worker end in run " + run, () -> mediaShareMonitor() == null && !worker.getThread().isAlive());
        }
    }

    /** The thread that runs the media share server's idle monitor, or null. */
    private static Thread mediaShareMonitor() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().endsWith("MediaShareManager$DmsMonitoringRunnable")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }
}
