package com.misalor.nuts.thingstv.smarttv;

import android.app.Application;
import android.content.ComponentName;

import com.lge.lms.LmsService;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.utils.InjectorUtils;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The app with a signed-in user, its TV manager connected, and a plugged-in stand-in TV paired and registered. */
public final class RegisteredTv {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private RegisteredTv() {
    }

    /**
     * The app keeps its database and TV manager in static fields, which outlive the app of an earlier
     * test (and its files): they start anew here, as in a new process.
     */
    private static void startAnew() throws Exception {
        // These names must match the private static fields. A rename makes getDeclaredField throw
        // NoSuchFieldException. Once nulled, each getInstance builds a new instance.
        String[][] singletons = {{AppDatabase.class.getName(), "instance"},
                {SmartTvServiceWrapper.class.getName(), "instance"}, {SmartTvServiceDelegate.class.getName(), "sInstance"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Signs the app's user in and connects the TV manager to the TV service; returns the TV manager. */
    public static SmartTvServiceDelegate connect(LmsServiceRule lms) throws Exception {
        startAnew();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to LmsService in the app yields the rule's binder, which serves the TV and
        // seamless service types.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LmsService.class),
                lms.bind(SmartTvServiceDelegate.TV_SERVICE_TYPE, SmartTvServiceDelegate.SEAMLESS_SERVICE_TYPE));
        // the app signs its user in to the device layer itself when the TV manager connects
        User user = new User();
        user.userNo = "user-1";
        user.userId = "user@example.com";
        user.countryCode = "US";
        user.accessToken = "token-1";
        // The token expires an hour (3,600,000 ms) from now.
        user.tokenExpiredAt = System.currentTimeMillis() + 3_600_000;
        // The user is stored, blocking, before connectService, because sign-in happens when the TV
        // manager connects.
        Executors.newSingleThreadExecutor().submit(() -> InjectorUtils.getUserRepository(app).setUser(user)).get();
        SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);
        delegate.connectService("en", "US");
        waitFor("connected", delegate::isConnected);
        waitFor("signed in", () -> AccountManager.getInstance().isLogin(ThingsModel.AccountType.SOLNOLIA));
        // The rule plays the host side, which turns the smart TV service on.
        ApiClient host = lms.connect(ServiceType.SMART_TV.getValue());
        host.getThingsService().active(ServiceType.SMART_TV.getValue());
        waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));
        return delegate;
    }

    /** Pairs with the PIN that the TV shows; returns the TV's device id. */
    public static String register(LmsServiceRule lms, String pin) throws Exception {
        SmartTvServiceDelegate delegate = connect(lms);
        delegate.startLocalDiscovery();
        waitFor("found", () -> !delegate.getNotRegisteredDevices().isEmpty());
        // Only one TV is plugged in, so the first unregistered device is that TV.
        String id = delegate.getNotRegisteredDevices().get(0).getDeviceId();
        AtomicInteger answers = new AtomicInteger();
        int[][] steps = {{1, 0}, {0, 1}, {3, 0}}; // ask for the PIN, give it, register
        for (int[] step : steps) {
            ThingsFeature.RegisterValue value = new ThingsFeature.RegisterValue(step[0], 0);
            // A second field of 1 marks the step that sends the PIN; the other steps send none.
            value.setPincode(step[1] == 1 ? pin : null);
            // The count is taken per step, so each step waits for its own answer before the next
            // one is sent.
            int before = answers.get();
            delegate.control(id, new ThingsFeature.RegisterFeature(true, value), new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    answers.incrementAndGet();
                }
            });
            waitFor("answer to register step " + step[0], () -> answers.get() > before);
        }
        // The last answer can arrive before the device shows as registered, hence a separate wait.
        waitFor("registered", () -> !delegate.getRegisteredDevices().isEmpty());
        return id;
    }
}
