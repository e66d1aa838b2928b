package com.misalor.nuts.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.solnolia.widget.SolnoLiaWidget1x1Provider;
import com.solnolia.widget.SolnoLiaWidget4x1Provider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static com.misalor.nuts.widget.WidgetTestSupport.findText;
import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget placed on the home screen is set up in its configure screen: the product picked there
 * is saved for the widget and the widget shows it (the 4x1 one with its home).
 */
@RunWith(RobolectricTestRunner.class)
public class SolnoLiaWidgetTest {
    private Context context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        AppDatabase db = AppDatabase.getInstance(context);

        User user = new User();
        user.userNo = "user-1";
        user.accessToken = "token";
        user.refreshToken = "refresh";
        user.tokenExpiredAt = System.currentTimeMillis() + 3600_000L;
        HomeInfo home = new HomeInfo();
        home.homeId = "home-1";
        home.homeName = "Sea house";
        Product purifier = new Product("prod-1", "purifier", "AP", "AP", "", "Air purifier");
        purifier.homeId = "home-1";
        purifier.deviceCode = "AP01";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            db.homeInfoDao().insertOrReplace(home);
            db.productDao().insertOrReplace(purifier);
            return null;
        });
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId("home-1");
    }

    @Test
    public void productPickedInSetupIsShownOnWidget() throws InterruptedException {
        int widgetId = widgets.createWidget(SolnoLiaWidget4x1Provider.class, R.layout.solnolia_widget_4x1);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, size);

        Intent configure = new Intent(context, SolnoLiaWidget4x1ConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<SolnoLiaWidget4x1ConfigureActivity> controller =
                Robolectric.buildActivity(SolnoLiaWidget4x1ConfigureActivity.class, configure).setup().visible();
        SolnoLiaWidget4x1ConfigureActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();

        waitFor(() -> findText(screen, "Air purifier") != null);
        assertEquals("Sea house", ((TextView) activity.findViewById(R.id.widget_4x1_config_home_name)).getText().toString());

        View row = (View) findText(screen, "Air purifier").getParent().getParent();
        ((CheckBox) row.findViewById(R.id.widget_4x1_item_check)).performClick();
        activity.onSupportNavigateUp();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(InjectorUtils.getPrivateSharedPreference(context).getString(String.valueOf(widgetId), "").contains("prod-1"));
        waitFor(() -> findText(widgets.getViewFor(widgetId), "Air purifier") != null);
        assertNotNull(findText(widgets.getViewFor(widgetId), "Sea house"));
    }

    @Test
    public void aWidgetWithoutItsHomeOrItsSizeLeavesTheOthersSyncedAndDrawn() throws InterruptedException {
        int stale = widgets.createWidget(SolnoLiaWidget4x1Provider.class, R.layout.solnolia_widget_4x1);
        int widgetId = widgets.createWidget(SolnoLiaWidget4x1Provider.class, R.layout.solnolia_widget_4x1);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, size);
        InjectorUtils.getPrivateSharedPreference(context).edit()
                .putString(String.valueOf(stale), "{\"homeTitle\":{\"homeId\":\"home-gone\"},\"homeProductIds\":[]}")
                .putString(String.valueOf(widgetId), "{\"homeTitle\":{\"homeId\":\"home-1\"},"
                        + "\"homeProductIds\":[{\"productId\":\"prod-1\"},{\"productId\":\"prod-removed\"}]}")
                .commit();

        WidgetUtils.updateSolnoLiaWidget(context);
        waitFor(() -> findText(widgets.getViewFor(widgetId), "Air purifier") != null);
        waitFor(() -> !InjectorUtils.getPrivateSharedPreference(context).getString(String.valueOf(widgetId), "").contains("prod-removed"));
    }

    @Test
    public void productPickedForShortcutIsShownOnWidget() throws InterruptedException {
        int widgetId = widgets.createWidget(SolnoLiaWidget1x1Provider.class, R.layout.solnolia_widget_1x1);
        Intent configure = new Intent(context, SolnoLiaWidget1x1ConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        SolnoLiaWidget1x1ConfigureActivity activity =
                Robolectric.buildActivity(SolnoLiaWidget1x1ConfigureActivity.class, configure).setup().visible().get();
        View screen = activity.getWindow().getDecorView();

        waitFor(() -> findText(screen, "Air purifier") != null);
        ((View) findText(screen, "Air purifier").getParent()).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitFor(() -> findText(widgets.getViewFor(widgetId), "Air purifier") != null);
    }
}
