package com.lge.lms.things.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.hue.HueService;
import com.lge.lms.things.service.seamless.SeamlessService;
import com.lge.lms.things.service.smarttv.SmartTvService;
import com.lge.lms.things.service.solnolia.SolnoliaService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void registryServesTheStartedServicesOnly() {
        ServiceManager serviceManager = ServiceManager.getInstance();
        assertTrue(serviceManager.getService(ServiceType.SOLNOLIA) instanceof SolnoliaService);
        assertTrue(serviceManager.getService(ServiceType.SMART_TV) instanceof SmartTvService);
        assertTrue(serviceManager.getService(ServiceType.SEAMLESS) instanceof SeamlessService);
        assertNull(serviceManager.getService(ServiceType.HUE));

        serviceManager.reInitialize(Arrays.asList(ServiceType.SMART_TV, ServiceType.HUE));
        assertTrue(serviceManager.getService(ServiceType.HUE) instanceof HueService);
        assertNull(serviceManager.getService(ServiceType.SOLNOLIA));
        assertTrue(serviceManager.getService(ServiceType.SMART_TV) instanceof SmartTvService);
    }
}
