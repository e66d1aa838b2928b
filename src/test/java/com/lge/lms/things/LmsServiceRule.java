package com.lge.lms.things;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.lge.lms.LmsService;
import com.lge.lms.database.LmsProviderHelper;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsGroup;
import com.lge.lms.things.model.ThingsStatus;

import androidx.mediarouter.media.MediaRouter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Runs LmsService with its things layer on a connected Wi-Fi, and connects clients to it. */
public class LmsServiceRule extends ExternalResource {
    /**
     * Events arrive from callbacks, possibly off the test thread, while a test reads the list with
     * contains(). A copy-on-write list lets both happen without ConcurrentModificationException.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private ServiceController<LmsService> mController;

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("not reached in time", condition);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> what, condition);
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    public static void waitFor(Supplier<String> what, BooleanSupplier condition) throws InterruptedException {
        boolean done = condition.getAsBoolean();   // asked once a round: a condition may take what it finds
        // There are 300 rounds with a 50 ms sleep each, so the wait lasts at least 15 s before
        // failing.
        for (int i = 0; i < 300 && !done; i++) {
            // Idling runs messages and broadcasts queued on the main looper. The sleep leaves time
            // for background threads whose results are posted there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            done = condition.getAsBoolean();
        }
        // The message is built only here, so a supplier can report the events as they stood at the
        // time of failure.
        assertTrue(what.get(), done);
    }

    /*
     * The lms store (LmsProviderHelper) keeps its database helper in a static field, which outlives
     * Robolectric's reset of the app's files: each test starts on a fresh store, as on a new phone,
     * and sees no TV that an earlier test registered. So does androidx's MediaRouter (the U+ box's
     * discovery) keep its router, while Robolectric resets the framework MediaRouter under it.
     */
    @Override
    protected void before() throws Exception {
        // Both fields are found by name. If either is renamed, before() throws
        // NoSuchFieldException. They must be cleared before the service is created, or it would
        // pick up the old store and router.
        Field store = LmsProviderHelper.class.getDeclaredField("sInstance");
        store.setAccessible(true);
        store.set(null, null);
        Field router = MediaRouter.class.getDeclaredField("sGlobal");
        router.setAccessible(true);
        router.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        // The service is created first, so its receivers are registered when the Wi-Fi broadcast
        // below is sent.
        mController = Robolectric.buildService(LmsService.class).create();
        // The arguments are Wi-Fi, subtype 0 and available, with both states connected.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // Idling delivers the broadcast, so the service sees Wi-Fi as up before the test body
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    protected void after() {
        // Destroying the service lets the next test's before() create a fresh one.
        mController.destroy();
    }

    /** The app tells the things layer that its user signed in. */
    public void login() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's receivers. The status extra marks it as a
        // sign-in.
        context.sendBroadcast(new Intent(SolnoliaAccountIF.Action.LOGIN).setPackage(context.getPackageName())
                .putExtra(SolnoliaAccountIF.ExtraAccount.USERNO, "user-1")
                .putExtra(SolnoliaAccountIF.ExtraAccount.USERID, "user@example.com")
                .putExtra(SolnoliaAccountIF.ExtraAccount.COUNTRYCODE, "US")
                .putExtra(SolnoliaAccountIF.ExtraStatus.STATUS, SolnoliaAccountIF.ExtraStatus.LOGIN)
                .putExtra(SolnoliaAccountIF.ExtraToken.TOKEN, "token-1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The binder that LmsService gives a client of these service types. */
    public IBinder bind(int... serviceTypes) {
        // onBind is called directly. The service types reach the service only through the
        // EXTRA_SERVICE_TYPES int array.
        return mController.get().onBind(new Intent().putExtra(Things.EXTRA_SERVICE_TYPES, serviceTypes));
    }

    public ApiClient connect(int... serviceTypes) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Things.ApiOptions options = new Things.ApiOptions();
        for (int serviceType : serviceTypes) options.addService(serviceType);
        // The binder is built from options.getServices(), so it is bound with the same service set
        // the ApiClient is given below.
        IBinder binder = bind(options.getServices());
        // Robolectric returns this binder for any bindService to LmsService's component. The
        // ApiClient's connect therefore reaches the service made in before().
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, LmsService.class), binder);
        ApiClient apiClient = new ApiClient.Builder(context, new ApiClient.ConnectionCallbacks() {
            public void onConnected(ApiClient c) { events.add("connected"); }
            public void onConnectionSuspended(ApiClient c, int cause) { events.add("suspended"); }
            public void onDisconnected(ApiClient c) { events.add("disconnected"); }
        }, (c, result) -> events.add("failed " + result)).addApi(Things.API, options).build();
        apiClient.connect();
        // The connected callback comes through the main looper, so this waits by idling it.
        waitFor("connected", apiClient::isConnected);
        Things.ThingsApi.registerListener(apiClient, listener);
        return apiClient;
    }

    /** Writes what the client hears to events. */
    public final Things.Listener listener = new Things.Listener() {
        public void onStatusUpdated(ThingsStatus thingsStatus) { events.add("status"); }
        public void onLocalDiscoveryStatusChanged(int serviceType) { events.add("discovery " + serviceType); }
        public void onDeviceAdded(int serviceType, ThingsDevice device) { events.add("added " + device.getName()); }
        public void onDeviceUpdated(int serviceType, ThingsDevice device) { events.add("updated " + device.getName()); }
        public void onDeviceFeatureUpdated(int serviceType, String deviceId, ThingsFeature.Feature feature) { events.add("feature " + feature); }
        public void onDeviceRemoved(int serviceType, String deviceId) { events.add("removed " + deviceId); }
        public void onDeviceChanged(int serviceType, String before, String after) { events.add("changed " + before); }
        public void onAccountStatusChanged(int serviceType, int accountStatus) { events.add("account " + accountStatus); }
        public void onActiveStatusChanged(int serviceType) { events.add("active " + serviceType); }
        public void onGroupAdded(ThingsGroup thingsGroup) { events.add("group " + thingsGroup.getName()); }
        public void onGroupUpdated(ThingsGroup thingsGroup) { events.add("group updated " + thingsGroup.getName()); }
        public void onGroupRemoved(String groupId) { events.add("group removed"); }
    };
}
