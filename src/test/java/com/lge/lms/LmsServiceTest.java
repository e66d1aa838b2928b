package com.lge.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.database.LmsProvider;
import com.lge.lms.model.LmsModel;
import com.lge.lms.database.SettingsDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LmsServiceTest {

    @Test
    public void serviceStartsAndStopsTheLmsLayer() {
        Context context = RuntimeEnvironment.getApplication();
        // create() alone starts the LMS layer; every check below relies on the managers started
        // there.
        ServiceController<LmsService> controller = Robolectric.buildService(LmsService.class).create();

        // the provider answers under the authority the service set up
        assertEquals(context.getPackageName() + ".lms.provider", LmsProvider.sProviderAuthority);
        SettingsDb.setStringValue(context, "lms.test", "on");
        assertEquals("on", SettingsDb.getString(context, "lms.test", null));

        // the lms managers are running
        assertEquals(LmsModel.OnOffStatus.OFF, NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.BT));
        assertTrue(AwarenessManager.getInstance().isScreenOn());
        assertNotNull(controller.get().onBind(null));

        controller.destroy();
        // Idle the main looper so work queued by the shutdown runs before the status is read
        // again.
        ShadowLooper.idleMainLooper();
        assertEquals(LmsModel.OnOffStatus.UNKNOWN, NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.BT));
    }
}
