package com.misalor.nuts.ui.settings;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.misalor.nuts.R;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.ui.settings.appsettings.DeveloperSettingsActivityTest;
import com.misalor.nuts.utils.AssistantUtils;
import com.misalor.nuts.utils.FeatureUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawer's laboratory: its switches force the features that the app then offers. */
@RunWith(RobolectricTestRunner.class)
public class LaboratorySettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
    }

    /** Taps the preference with that key, in whichever of the screen's lists holds it. */
    private static void tap(LaboratorySettingActivity activity, String key) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (((PreferenceFragmentCompat) fragment).findPreference(key) != null) {
                ((PreferenceFragmentCompat) fragment).findPreference(key).performClick();
                return;
            }
        }
        throw new AssertionError("no switch " + key);
    }

    @Test
    public void itsSwitchesForceTheFeaturesTheAppOffers() throws Exception {
        Intent open = DeveloperSettingsActivityTest.openFromDrawer(context, context.getString(R.string.dogfood_laboratory));
        assertEquals(LaboratorySettingActivity.class.getName(), open.getComponent().getClassName());
        LaboratorySettingActivity activity = Robolectric.buildActivity(LaboratorySettingActivity.class, open).setup().get();

        tap(activity, "parts_mall");
        tap(activity, "crm_card");
        tap(activity, "voice_assist");
        // the forced choices count once featuring is forced
        assertFalse(FeatureUtils.isSupportSmartWorld(context));
        tap(activity, "forceFeaturing");
        assertTrue(FeatureUtils.forceFeaturing(context));
        assertTrue(FeatureUtils.isSupportSmartWorld(context));
        assertTrue(FeatureUtils.isSupportWarrantyService(context));
        assertTrue(AssistantUtils.isSupportVoiceAssistant(context));

        tap(activity, "parts_mall");
        assertFalse(FeatureUtils.isSupportSmartWorld(context));
    }

    @Test
    public void itsSwitchesStillWorkAfterTheScreenTurns() {
        LaboratorySettingActivity activity = Robolectric.buildActivity(LaboratorySettingActivity.class).setup().recreate().get();
        tap(activity, "forceFeaturing");
        tap(activity, "parts_mall");
        assertTrue(FeatureUtils.isSupportSmartWorld(context));
    }
}
