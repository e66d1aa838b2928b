package com.misalor.nuts.ui.settings.pushmanage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.TVNoti;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.ui.tv.TVRemoteSettingNotiActivity;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/** The push settings list the products; a switch is saved on the server, a TV's on the device. */
@RunWith(RobolectricTestRunner.class)
public class PushSettingActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private AppCompatActivity host;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen as the app does (the dashboard showing it by name) and returns the row of the product. */
    private View openAndFindRow(String alias) throws InterruptedException {
        Intent intent = FragmentIntentUtils.getDashboardFragmentIntent(context, "PushSettingActivity");
        host = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();
        list = host.findViewById(R.id.settinglist);
        View[] row = new View[1];
        waitFor(() -> (row[0] = shownRow(alias)) != null);
        return row[0];
    }

    /** The row of the product as the list shows it now. */
    private View shownRow(String alias) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && alias.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static Product product(String id, String type, String alias) {
        Product product = new Product(id, "MODEL", type, "module", "", alias);
        product.serverType = ServerType.SOLNOLIA_SERVER.getValue();
        return product;
    }

    /** A washer whose push is off, as the server's setting for it; the test adds to it and hands it to the server. */
    private JsonObject washerWithPushOff() throws Exception {
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(product("washer-1", DeviceType.PRODUCT_TYPE_WASHER.getType(), "Washer"));
            return null;
        });
        JsonObject setting = new JsonObject();
        setting.addProperty("productId", "washer-1");
        setting.addProperty("pushYn", false);
        return setting;
    }

    @Test
    public void switchingAProductSavesItOnTheServer() throws Exception {
        JsonObject setting = washerWithPushOff();
        server.putProductPush(setting);

        View row = openAndFindRow("Washer");
        Switch push = row.findViewById(R.id.push_select);
        assertFalse(push.isChecked());

        row.findViewById(R.id.item_body).performClick();
        waitFor(() -> server.getProductPush("washer-1").get("pushYn").getAsBoolean());
        assertTrue(push.isChecked());
    }

    @Test
    public void aProductWhoseSwitchIsHiddenIsNotSwitchedByATap() throws Exception {
        JsonObject setting = washerWithPushOff();
        setting.addProperty("drServiceYn", true);
        server.putProductPush(setting);

        View row = openAndFindRow("Washer");
        Switch push = row.findViewById(R.id.push_select);
        waitFor(() -> push.getVisibility() == View.GONE);
        row.findViewById(R.id.item_body).performClick();
        assertFalse(push.isChecked());
    }

    @Test
    public void aRefusedSwitchGoesBackAndTheErrorLeavesTheScreen() throws Exception {
        // The server keeps no setting for this product and refuses the change.
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(product("dryer-1", DeviceType.PRODUCT_TYPE_DRYER.getType(), "Dryer"));
            return null;
        });
        View row = openAndFindRow("Dryer");
        row.findViewById(R.id.item_body).performClick();

        String confirm = context.getString(R.string.CP_CONFIRM_W);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SolnoLiaDialog && ShadowDialog.getLatestDialog().isShowing()
                && confirm.contentEquals(((SolnoLiaDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText()));
        assertFalse(((Switch) shownRow("Dryer").findViewById(R.id.push_select)).isChecked());
        ((SolnoLiaDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aTvKeepsItsPushOnTheDeviceAndOpensTheTvNotificationSettings() throws Exception {
        AppDatabase database = AppDatabase.getInstance(context);
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(product("tv-1", DeviceType.PRODUCT_TYPE_TV.getType(), "Living TV"));
            return database.tvNotiDao().insert(new TVNoti("tv-1", false, true));
        });

        View row = openAndFindRow("Living TV");
        row.findViewById(R.id.item_body).performClick();
        waitFor(() -> {
            try {
                return background(() -> database.tvNotiDao().getTVReminderNotiByDeviceId("tv-1"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        row.findViewById(R.id.title_layout).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(TVRemoteSettingNotiActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("tv-1", opened[0].getStringExtra("productId"));
    }
}
