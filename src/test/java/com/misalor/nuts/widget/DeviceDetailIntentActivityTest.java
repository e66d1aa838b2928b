package com.misalor.nuts.widget;

import android.content.Context;
import android.content.Intent;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.MainActivity;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.solnolia.widget.SolnoLiaWidgetBaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget tap goes through DeviceDetailIntentActivity: without a login it leads to the app's
 * start screen, with one to the product's page, or to the no-product page when the product has
 * left the widget's home.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailIntentActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The router activity finishes after forwarding, so its started intent is read only once it is
     * finishing.
     */
    private Intent tap(Intent intent) throws InterruptedException {
        DeviceDetailIntentActivity activity = Robolectric.buildActivity(DeviceDetailIntentActivity.class, intent).setup().get();
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void tapWithoutLoginOpensStartScreen() throws Exception {
        // No user is stored after the reset, so the tap counts as made without a login.
        ProductsJobTest.freshProcess();
        Intent next = tap(SolnoLiaWidgetBaseProvider.getDashboardIntent(context, "home-1"));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void productTapOpensItsPageInItsHomeOnly() throws Exception {
        ProductsJobTest.freshProcess();
        Product washer = new Product("prod-1", "washer", "WM", "WM", "", "Washer");
        washer.homeId = "home-1";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(new User());
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });
        Intent fromWidget = SolnoLiaWidgetBaseProvider.getProductPageIntent(context, "prod-1");

        // The home id is added to a copy of the widget intent. It matches the product's home, so
        // the dashboard opens the product.
        Intent next = tap(new Intent(fromWidget).putExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_HOME_ID, "home-1"));
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("prod-1", next.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_ID));
        assertEquals("WM", next.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_TYPE));

        // For another home, the device id is empty and the from-widget flag is set, which leads to
        // the no-product page.
        next = tap(new Intent(fromWidget).putExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_HOME_ID, "home-2"));
        assertEquals("", next.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_ID));
        assertTrue(next.getBooleanExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_FROM_WIDGET", false));
    }
}
