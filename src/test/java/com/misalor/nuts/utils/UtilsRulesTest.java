package com.misalor.nuts.utils;

import android.content.Context;
import android.os.Looper;

import androidx.preference.SwitchPreference;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.utils.devsettings.DevSettingsActivity;
import com.misalor.nuts.utils.devsettings.DevSettingsFeaturingItems;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the screens rest on: features offered, input limits, product kinds and JSON lists. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshProcess() throws Exception {
        // Each test starts from fresh process state.
        com.misalor.nuts.repository.ProductsJobTest.freshProcess();
    }

    @Test
    public void developerSwitchesRuleOverTheConfigurationOnlyWhileForced() throws Exception {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("country", "DE");
        configuration.addProperty("amazonDrsYn", true);
        // commit() writes synchronously, so FeatureUtils reads this configuration on the next
        // line.
        InjectorUtils.getPrivateSharedPreference(context).edit().putString("appConfiguration", configuration.toString()).commit();
        assertTrue(FeatureUtils.isSupportAmazonDRS(context));
        assertFalse(FeatureUtils.isSupportSmartWorld(context));

        DevSettingsActivity activity = Robolectric.buildActivity(DevSettingsActivity.class).setup().get();
        // Runs the pending fragment transactions so the settings fragment is listed in
        // getFragments().
        shadowOf(Looper.getMainLooper()).idle();
        DevSettingsFeaturingItems items = null;
        // If several fragments match, the last one wins. items stays null if none does.
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DevSettingsFeaturingItems) {
                items = (DevSettingsFeaturingItems) fragment;
            }
        }
        SwitchPreference partsMall = items.findPreference(DevSettingsFeaturingItems.PREF_KEY_PARTS_MALL);
        // The switch's choice counts only once forceFeaturing is set in the public preferences.
        partsMall.callChangeListener(true);
        assertFalse("switches wait for forceFeaturing", FeatureUtils.isSupportSmartWorld(context));

        InjectorUtils.getPublicSharedPreference(context).edit().putBoolean("forceFeaturing", true).commit();
        assertTrue(FeatureUtils.isSupportSmartWorld(context));
        // While forced, only the switches count. DRS is off although the configuration turns it
        // on.
        assertFalse("a forced choice overrides the configuration", FeatureUtils.isSupportAmazonDRS(context));
    }

    @Test
    public void inputLimits() {
        // A text of only whitespace counts as empty.
        assertEquals(CustomTextWatcher.STATE_EMPTY, CustomTextWatcher.state("  ", 6));
        assertEquals(CustomTextWatcher.STATE_OK, CustomTextWatcher.state("ab", 6));
        // The limit is in UTF-8 bytes, with 3 per Hangul syllable: two make 6, which is allowed at
        // the limit, and three make 9, which is over.
        assertEquals("two Hangul syllables are 6 bytes", CustomTextWatcher.STATE_OK, CustomTextWatcher.state("집집", 6));
        assertEquals(CustomTextWatcher.STATE_OVER_LIMIT, CustomTextWatcher.state("집집집", 6));
        // 0 means inside the range 0.5 to 2. Outside the range or empty input gives -1.
        assertEquals(0, LimitNumberWatcher.check("1.5", 0.5f, 2f));
        assertEquals(-1, LimitNumberWatcher.check("2.5", 0.5f, 2f));
        assertEquals(-1, LimitNumberWatcher.check("", 0.5f, 2f));
    }

    @Test
    public void productKindsAndLists() {
        // An unknown code maps to PRODUCT_TYPE_UNKOWN, not null.
        assertEquals(DeviceType.PRODUCT_TYPE_UNKOWN, DeviceType.get("999"));
        assertEquals(DeviceType.PRODUCT_TYPE_AIRCONDITIONER, DeviceType.get("401"));
        assertTrue(ProductUtils.isIotProduct(DeviceType.PRODUCT_TYPE_DUST_SENSOR.getType()));
        assertFalse(ProductUtils.isIotProduct(DeviceType.PRODUCT_TYPE_WASHER.getType()));
        assertFalse(ProductUtils.isIotProduct(null));

        assertEquals(Arrays.asList("a", "b"), JsonHelper.fromString(JsonHelper.fromArrayList(Arrays.asList("a", "b"))));
        assertTrue(JsonHelper.fromString(null).isEmpty());
        // Both null and malformed JSON give an empty list rather than an exception.
        assertTrue(JsonHelper.fromString("{not a list").isEmpty());

        // A location needs "lat, lng": a single value or the text "null,null" gives null, and the
        // part after the comma is trimmed.
        assertNull(WeatherUtils.parseLocation("37.5"));
        assertNull(WeatherUtils.parseLocation("null,null"));
        assertEquals("127.0", WeatherUtils.parseLocation("37.5, 127.0")[1]);
    }
}
