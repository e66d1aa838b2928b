package com.philips.lighting.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** A bridge's configuration as the resource cache holds it. */
public class PHBridgeConfigurationTest {

    /** Equal configurations hash alike; another model or software version makes another configuration. */
    @Test
    public void modelAndSoftwareVersionTellConfigurationsApart() {
        PHBridgeConfiguration config = config("BSB002", "1941132080");
        assertEquals(config, config("BSB002", "1941132080"));
        assertEquals(config.hashCode(), config("BSB002", "1941132080").hashCode());
        assertNotEquals(config, config("BSB002", "1948086000"));
        assertNotEquals(config, config("BSB001", "1941132080"));
    }

    private static PHBridgeConfiguration config(String modelId, String swVersion) {
        PHBridgeConfiguration config = new PHBridgeConfiguration();
        config.setBridgeId("001788fffe0000aa");
        config.setIpAddress("192.168.0.2");
        config.setModelId(modelId);
        config.setSwVersion(swVersion);
        return config;
    }
}
