package com.lge.lms.things.service.seamless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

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
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.firstuse.FirstUseManager;
import com.lge.lms.util.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.oauth.OAuthServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Setting up a found TV: the first use is marked done on it, and an account sync first shows the terms on it, then registers the account. */
@RunWith(RobolectricTestRunner.class)
public class SeamlessSetupTest {

    /**
     * The PIN given here is the one onPairingRequired sends back, so the pairing can only succeed
     * with this value.
     */
    private final StandInTv tv = new StandInTv("tv-seamless", "Living TV", "4321");

    @After
    public void tearDown() {
        tv.unplug();
        // the shared DiscoveryManager would hand this TV to the next test's SmartTvService
        DiscoveryManager.destroy();
    }

    /* The TV as the user pairs it: found by discovery, then connected with the PIN it shows. */
    private ConnectableDevice pairedTv(Context context) throws InterruptedException {
        // The TV is plugged in before discovery is initialized and started, so it is already there
        // when the first scan runs.
        tv.plugIn();
        DiscoveryManager.init(context);
        final AtomicReference<ConnectableDevice> found = new AtomicReference<>();
        final CountDownLatch discovered = new CountDownLatch(1);
        DiscoveryManager.getInstance().addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                // Only this TV's id releases the latch; any other device that discovery reports is
                // ignored.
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
        // Fails the test after 10 seconds instead of going on with a null device.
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
        // The pairing type is set before connect so that the TV is paired by PIN, which goes
        // through onPairingRequired above.
        device.setPairingType(DeviceService.PairingType.PIN_CODE);
        device.connect();
        // Without onDeviceReady within 10 seconds the test fails here.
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
        // Completing first use must have sent the system-settings write to the TV.
        assertTrue(tv.getReceived().contains("ssg:ssap://settings/setSystemSettings"));

        Intent login = new Intent(SolnoliaAccountIF.Action.LOGIN);
        SolnoliaAccountIF.ExtraAccount.setExtra(login, "10001", "tester", "tester@example.com", "Tester", "KR", "LGE", "OP", null);
        SolnoliaAccountIF.ExtraStatus.setExtra(login, SolnoliaAccountIF.ExtraStatus.LOGIN);
        login.putExtra(SolnoliaAccountIF.ExtraToken.TOKEN, "token-1");
        // The token expires one hour (3,600,000 ms) from now, so it stays valid for the whole
        // test.
        login.putExtra(SolnoliaAccountIF.ExtraToken.EXPIRED_TIME, System.currentTimeMillis() + 3600000L);
        context.sendBroadcast(login);
        // Delivers the queued login broadcast before the first sync runs.
        ShadowLooper.idleMainLooper();

        // The TV has not accepted the account terms yet: the sync stops and the terms open on the TV.
        assertEquals(ThingsModel.ControlReason.ACCESS_DENIED, sync(context, device));
        assertTrue(tv.getReceived().contains("ssg:ssap://com.webos.service.sdx/getDeviceAuthenticationStatus"));
        assertTrue(tv.getReceived().contains("ssg:ssap://com.webos.applicationManager/launch"));

        // Once its user accepts them on the TV, the sync looks the account's uid up for the TV's id and registers it on the TV.
        tv.termsAccepted = true;
        OAuthServer oauth = new OAuthServer().start();
        try {
            // Keyed by the same token the login broadcast carried; uid-10001 is what must end up
            // registered on the TV.
            oauth.putAccount("token-1", "KR", "LGE", "uid-10001");
            System.setProperty("lms.oauth.url", oauth.url());
            assertEquals(ThingsModel.ControlReason.SUCCESS, sync(context, device));
        } finally {
            // Stopped even when the sync fails or times out.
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
                            // Finishes the control with the same reason so that ControlManager
                            // ends this request.
                            control.finish(controlReason);
                        });
            }

            // Left empty: the reason is taken from the sync callback above.
            @Override
            public void onResponse(String id, ThingsModel.ControlReason r, Object resultData) {
            }
        });
        // A long wait, because one sync makes several requests to the TV and, the second time, an
        // OAuth lookup.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        return reason.get();
    }
}
