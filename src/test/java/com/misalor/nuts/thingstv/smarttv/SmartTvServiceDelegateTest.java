package com.misalor.nuts.thingstv.smarttv;

import android.app.Application;
import android.content.ComponentName;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.LmsService;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's TV manager with the stand-in TV: connects, finds the TV, pairs and registers it (its
 * product and TV-notification rows appear), renames it, controls it, and unregisters it (the rows go).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartTvServiceDelegateTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();
    /**
     * Callbacks may add results from another thread while the test polls, hence a copy-on-write
     * list.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * Blocks until the callback answers; success or failure is recorded, not checked.
     */
    private void send(SmartTvServiceDelegate delegate, String id, ThingsFeature.Feature feature) throws Exception {
        int before = results.size();
        delegate.control(id, feature, new ThingsResultCallback() {
            @Override
            public void onThingsResult(boolean success, int reason) {
                results.add(success + " " + feature.getId());
            }
        });
        waitFor("answer to " + feature, () -> results.size() > before);
    }

    private static ThingsFeature.RegisterFeature register(int requestType, String pincode) {
        ThingsFeature.RegisterValue value = new ThingsFeature.RegisterValue(requestType, 0);
        value.setPincode(pincode);
        return new ThingsFeature.RegisterFeature(true, value);
    }

    /**
     * Returns the TV-notification row only when the product row exists too. Non-null means both
     * rows are present; null means at least one is missing.
     */
    private static Object rows(Application app, String id) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase db = AppDatabase.getInstance(app);
            return db.productDao().getProductByProductId(id) != null ? db.tvNotiDao().getTVNotiByDeviceId(id) : null;
        }).get();
    }

    @Test
    public void managesTheTvAndKeepsItsTablesInStep() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The same steps as RegisteredTv.connect, with the token check between sign-in and
            // activation. The static singletons are not reset here.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LmsService.class),
                    lms.bind(SmartTvServiceDelegate.TV_SERVICE_TYPE, SmartTvServiceDelegate.SEAMLESS_SERVICE_TYPE));
            // the app signs its user in to the device layer itself when it connects
            User user = new User();
            user.userNo = "user-1";
            user.userId = "user@example.com";
            user.countryCode = "US";
            user.accessToken = "token-1";
            user.tokenExpiredAt = System.currentTimeMillis() + 3_600_000;
            Executors.newSingleThreadExecutor().submit(() -> InjectorUtils.getUserRepository(app).setUser(user)).get();
            SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);
            delegate.connectService("en", "US");
            waitFor("connected", delegate::isConnected);
            waitFor("signed in", () -> AccountManager.getInstance().isLogin(ThingsModel.AccountType.SOLNOLIA));
            // the device layer takes the app's token at once (its expiry is an hour away), with no refresh wait
            long asked = System.currentTimeMillis();
            assertEquals("token-1", Executors.newSingleThreadExecutor().submit(() ->
                    AccountManager.getInstance().getAccessToken(ThingsModel.AccountType.SOLNOLIA)).get());
            assertTrue("waited " + (System.currentTimeMillis() - asked) + " ms", System.currentTimeMillis() - asked < 5000);
            ApiClient host = lms.connect(ServiceType.SMART_TV.getValue());
            host.getThingsService().active(ServiceType.SMART_TV.getValue());
            waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));

            delegate.startLocalDiscovery();
            waitFor("found", () -> !delegate.getNotRegisteredDevices().isEmpty());
            String id = delegate.getNotRegisteredDevices().get(0).getDeviceId();

            // The same three steps as RegisteredTv.register: ask for the PIN, give it, register.
            send(delegate, id, register(1, null));
            send(delegate, id, register(0, "12345678"));
            send(delegate, id, register(3, null));
            waitFor("registered", () -> !delegate.getRegisteredDevices().isEmpty());
            // The rows are written after registration is reported, so they get their own wait. The
            // worker's checked exceptions are rethrown as AssertionError.
            waitFor("its rows are stored", () -> {
                try {
                    return rows(app, id) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });

            int before = results.size();
            // The leading spaces are expected to be trimmed from the stored nickname.
            delegate.renameDevice(id, "  Bedroom TV", new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    results.add("rename " + success);
                }
            });
            waitFor("renamed", () -> results.size() > before);
            // The rename callback may arrive before the device's name changes, hence a separate
            // wait on the name.
            waitFor("the new name: " + delegate.getDevice(id), () -> "Bedroom TV".equals(delegate.getDevice(id).getNickNameOrName()));

            send(delegate, id, new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(ThingsFeature.UpDownValue.UP), 0));
            // One up step is expected to leave the TV at 11.
            waitFor("the volume reaches the TV", () -> tv.getVolume() == 11);

            delegate.unregisterDevice(id, new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    results.add("unregister " + success);
                }
            });
            waitFor("unregistered", () -> delegate.getRegisteredDevices().isEmpty());
            // Null here means the product row or the TV-notification row has been deleted.
            waitFor("its rows are gone", () -> {
                try {
                    return rows(app, id) == null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            // After unregistering, the delegate still returns the device.
            assertNotNull(delegate.getDevice(id));
        } finally {
            tv.unplug();
        }
    }
}
