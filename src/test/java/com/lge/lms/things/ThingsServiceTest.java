package com.lge.lms.things;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.serviceapi.ILmsResultListener;
import com.lge.lms.serviceapi.IThingsService;
import com.lge.lms.serviceapi.IThingsServiceListener;
import com.lge.lms.serviceapi.ThingsInfo;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModelUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThingsServiceTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void clientReachesTheThingsOfTheLmsService() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            ApiClient apiClient = lms.connect(ServiceType.SMART_TV.getValue());
            IThingsService service = apiClient.getThingsService();

            assertFalse(service.isLogin(ServiceType.SMART_TV.getValue()));
            lms.login();
            waitFor("login", () -> isLogin(service));

            service.active(ServiceType.SMART_TV.getValue());
            waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));

            Things.ThingsApi.startLocalDiscovery(apiClient);
            waitFor("the stand-in TV is found: " + lms.events, () -> lms.events.contains("added Living room TV"));
            List<ThingsDevice> devices = Things.ThingsApi.getDevices(apiClient);
            assertEquals(1, devices.size());
            assertEquals("Living room TV", devices.get(0).getName());
            assertTrue(Things.ThingsApi.isLocalDiscovery(apiClient).length > 0);

            assertNotNull(service.makeGroup("Living room", new String[] {devices.get(0).getDeviceId()}));
            waitFor("group event", () -> lms.events.contains("group Living room"));
            assertTrue(service.getGroups().stream().anyMatch(g -> "Living room".equals(g.getName())));

            // a service type the client did not bind with is not served
            assertNull(service.getAccount(ServiceType.HUE.getValue()));
        } finally {
            tv.unplug();
        }
    }

    /** A client in another process reaches the service through parcels: every value makes the trip. */
    @Test
    public void callsFromAnotherProcessAreParcelled() throws Exception {
        final IBinder local = lms.bind(ServiceType.SMART_TV.getValue());
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
        IThingsService service = IThingsService.Stub.asInterface(remote);
        assertFalse(service instanceof ThingsService);

        final List<String> events = new CopyOnWriteArrayList<>();
        service.register(1, new IThingsServiceListener.Stub() {
            public void onStatusUpdated(ThingsInfo.ThingsStatus s) { }
            public void onLocalDiscoveryStatusChanged(int t) { }
            public void onDeviceAdded(int t, ThingsInfo.ThingsDevice d) { }
            public void onDeviceUpdated(int t, ThingsInfo.ThingsDevice d) { }
            public void onDeviceFeatureUpdated(int t, String id, ThingsInfo.ThingsFeature f) { }
            public void onDeviceRemoved(int t, String id) { }
            public void onDeviceChanged(int t, String id, String v) { }
            public void onAccountStatusChanged(int t, int s) { }
            public void onActiveStatusChanged(int t) { }
            public void onGroupAdded(ThingsInfo.ThingsGroup g) { events.add("added " + g.getName() + " " + g.getDeviceIds()); }
            public void onGroupUpdated(ThingsInfo.ThingsGroup g) { }
            public void onGroupRemoved(String id) { events.add("removed"); }
        });
        final ThingsInfo.ThingsGroup group = service.makeGroup("Kitchen", new String[] {"3_tv-1", "3_tv-2"});
        assertEquals("Kitchen", group.getName());
        waitFor("group added", () -> events.contains("added Kitchen [3_tv-1, 3_tv-2]"));
        assertTrue(service.getGroups().stream().anyMatch(g -> g.getId().equals(group.getId())));
        assertEquals(0, service.isLocalDiscovery().length);

        // a feature travels in the parcel, and the answer comes back to the result listener
        final List<String> results = new CopyOnWriteArrayList<>();
        service.control("3_unknown", ThingsModelUtil.convertFeature(new ThingsFeature.VolumeUpDown(true,
                new ThingsFeature.UpDownValue(ThingsFeature.UpDownValue.UP), 3)), new ILmsResultListener.Stub() {
            public void onResult(boolean isResult, int reason, Bundle data) { results.add(isResult + " " + reason); }
        });
        waitFor("control answered", () -> !results.isEmpty());
        assertEquals("false " + ControlReason.DEVICE_NOT_FOUND.getValue(), results.get(0));
        service.unregister(1);
    }

    /** Before a client is connected nothing is sent: lists are empty and requests fail at once. */
    @Test
    public void unconnectedClientGetsNothing() throws Exception {
        ApiClient apiClient = new ApiClient.Builder(org.robolectric.RuntimeEnvironment.getApplication(), null, null)
                .addApi(Things.API, new Things.ApiOptions().addService(ServiceType.SMART_TV.getValue())).build();
        assertFalse(apiClient.isConnected());
        assertTrue(Things.ThingsApi.getDevices(apiClient).isEmpty());
        assertNull(Things.ThingsApi.getDevice(apiClient, "3_tv-1"));
        final List<String> results = new CopyOnWriteArrayList<>();
        Things.ThingsApi.renameDevice(apiClient, "3_tv-1", "Den", (success, reason) -> results.add(success + " " + reason));
        waitFor("answer", () -> !results.isEmpty());
        assertEquals("false " + ControlReason.UNKNOWN.getValue(), results.get(0));

        apiClient = lms.connect(ServiceType.SMART_TV.getValue());
        apiClient.disconnect();
        assertFalse(apiClient.isConnected());
        assertEquals(ApiClient.STATUS_DISCONNECTED, apiClient.getClientStatus());
    }

    /** An app's launch parameter makes the trip to the client and back with the app. */
    @Test
    public void appLaunchParameterCrossesTheApi() {
        ThingsFeature.AppValue app = new ThingsFeature.AppValue("line.view", "Line view", null, true);
        app.setParam("channel=7");
        Parcel parcel = Parcel.obtain();
        ThingsModelUtil.convertFeature(new ThingsFeature.AppInfo(true, app, Collections.singletonList(app)))
                .writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ThingsFeature.AppInfo back = (ThingsFeature.AppInfo) ThingsModelUtil.convertFeature(
                ThingsInfo.ThingsFeature.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertEquals("channel=7", back.getValue().getParam());
        assertEquals("channel=7", back.getAppList().get(0).getParam());
    }

    private static boolean isLogin(IThingsService service) {
        try {
            return service.isLogin(ServiceType.SMART_TV.getValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
