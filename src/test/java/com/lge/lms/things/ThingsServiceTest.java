package com.lge.lms.things;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.serviceapi.IThingsService;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel.ServiceType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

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
            assertEquals(1, service.getGroups().size());

            // a service type the client did not bind with is not served
            assertNull(service.getAccount(ServiceType.HUE.getValue()));
        } finally {
            tv.unplug();
        }
    }

    private static boolean isLogin(IThingsService service) {
        try {
            return service.isLogin(ServiceType.SMART_TV.getValue());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
