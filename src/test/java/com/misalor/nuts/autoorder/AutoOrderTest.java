package com.misalor.nuts.autoorder;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.ui.drawer.DrawerListViewHolderLocal;
import com.misalor.nuts.ui.drawer.DrawerMain;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The drawer's auto replenishment entry opens the supplies of the home's first auto-order device,
 * as the CSS server reports them, or the products that support auto order when the home has none;
 * a supply's reorder amount is changed on its manage screen, and a device without a sales model
 * gets one from the search first.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoOrderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        // a tap counts a second after the last one taken, which may have been another test's
        Field lastTouch = TimeUtils.class.getDeclaredField("lastTouchTime");
        lastTouch.setAccessible(true);
        lastTouch.setLong(null, -1000);
        Field instance = AutoOrderListRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AutoOrderService.setAvailableProductList(new java.util.ArrayList<>());
        server = new BackendServer().start();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        for (ServerType type : ServerType.values()) {
            serverMode.setServerUrl(type, serverMode.getServerMode().backendMode, server.url());
        }
        JsonObject configuration = new JsonObject();
        configuration.addProperty("country", "KR");
        configuration.addProperty("autoOrderYn", true);
        server.setConfiguration(configuration);
        InjectorUtils.getConfigurationRepository(context).refresh();

        // the signed-in user's home, current, with a connected washer in it
        User user = new User();
        user.userNo = "u1";
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo home = homes.makeNewHome("Seaside", 0);
        Product washer = new Product("w1", "WM-1", "201", "washer", "", "Washer", "", "02", "", 0L, "");
        washer.homeId = home.homeId;
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            homes.addHomeInfo(home);
            homes.setCurrentHomeId(home.homeId);
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The row of the drawer's entry with that title; null while the drawer does not list it. */
    private static View entry(DrawerMain drawer, String title) {
        RecyclerView list = drawer.mDrawerList;
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof DrawerListViewHolderLocal
                    && title.equals(((DrawerListViewHolderLocal) holder).title.getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Taps the dashboard drawer's auto replenishment entry; the screen it opens. */
    private Intent tapAutoReplenishment() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Field field = DashboardActivity.class.getDeclaredField("drawerMain");
        field.setAccessible(true);
        DrawerMain drawer = (DrawerMain) field.get(dashboard);
        String title = context.getString(R.string.CP_AUTO_REPLENISHMENT);
        waitFor(() -> entry(drawer, title) != null);
        entry(drawer, title).performClick();
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        return shadowOf(dashboard).getNextStartedActivity();
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The washer's auto-order profile with detergent (ordered by the user) and softener (not set up). */
    private void washerWithSupplies() {
        server.putAutoOrderProfile(json("{deviceId: 'w1', deviceType: '201', nickName: 'Washer', salesModelName: 'F21',"
                + " disposables: [{type: 'DETERGENT', disposalUxInfo: {disposalUnit: 'ml',"
                + " thresholdInfo: {isDecimal: false, values: {defaultValue: 500, step: 500, min: 500, max: 1500}},"
                + " remainingInfo: {values: {min: 100, max: 3000}}}},"
                + " {type: 'SOFTENER', disposalUxInfo: {disposalUnit: 'ml'}}]}"));
        server.addAutoOrderSupply(json("{id: 's1', type: 'washerDisposable', deviceId: 'w1', details: {disposableType: 'DETERGENT',"
                + " active: true, remaining: 1500, threshold: 500, capacity: 3000, productName: 'Gel', ordererMbrNo: 'u1'}}"));
        server.addAutoOrderSupply(json("{id: 's2', type: 'washerDisposable', deviceId: 'w1',"
                + " details: {disposableType: 'SOFTENER'}}"));
    }

    @Test
    public void entryOpensTheSuppliesOfTheHomesAutoOrderDevice() throws Exception {
        washerWithSupplies();

        Intent supplies = tapAutoReplenishment();
        assertEquals(SuppliesListActivity.class.getName(), supplies.getComponent().getClassName());

        SuppliesListActivity screen = Robolectric.buildActivity(SuppliesListActivity.class, supplies).setup().get();
        RecyclerView list = screen.findViewById(R.id.supplies_list_layout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View detergent = list.getChildAt(0);
        assertEquals(context.getString(R.string.CP_UX30_AI_SUPPLY_DETERGENT), text(detergent, R.id.supplies_name));
        assertEquals("1.5L 남음, ", text(detergent, R.id.description_text_1));
        assertEquals("0.5L 이하일 때 자동주문", text(detergent, R.id.description_text_2));
        assertEquals(context.getString(R.string.CP_UX30_AI_NOT_SET), text(list.getChildAt(1), R.id.description_text_1));
    }

    @Test
    public void withoutAutoOrderDevicesTheSupportedProductsAreListed() throws Exception {
        JsonArray products = new JsonArray();
        products.add(json("{type: 'Washer', nameList: ['F21', 'F24']}"));
        server.setAutoOrderProducts(products);

        Intent available = tapAutoReplenishment();
        assertEquals(AvailableProductListActivity.class.getName(), available.getComponent().getClassName());

        AvailableProductListActivity screen = Robolectric.buildActivity(AvailableProductListActivity.class, available).setup().get();
        RecyclerView list = screen.findViewById(R.id.available_product_list);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
    }

    /** Opens the detergent's manage screen from the supplies list, once its threshold is shown. */
    private AutoOrderManageActivity manageDetergent() throws Exception {
        SuppliesListActivity supplies = Robolectric.buildActivity(SuppliesListActivity.class,
                new Intent(context, SuppliesListActivity.class).putExtra("devicePosition", 0)).setup().get();
        RecyclerView list = supplies.findViewById(R.id.supplies_list_layout);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).findViewById(R.id.supplies_view).performClick();
        Intent manage = shadowOf(supplies).getNextStartedActivity();

        AutoOrderManageActivity screen = Robolectric.buildActivity(AutoOrderManageActivity.class, manage).setup().get();
        TextView threshold = screen.findViewById(R.id.threshold);
        waitFor(() -> context.getString(R.string.CP_UX30_AI_OUT_OF_STOCK).equals(threshold.getText().toString()));
        return screen;
    }

    @Test
    public void reorderAmountPickedOnTheManageScreenIsSaved() throws Exception {
        washerWithSupplies();
        AutoOrderManageActivity screen = manageDetergent();
        TextView threshold = screen.findViewById(R.id.threshold);
        String below = context.getString(R.string.CP_UX30_AI_BELOW, "L");

        // the choices run from the lowest threshold to the highest; 1.0 L is below the 1.5 L left
        screen.findViewById(R.id.reorder_time_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("bottomSheetDialog")).getDialog().findViewById(R.id.bottom_sheet_list);
        choices.measure(0, 0);
        choices.layout(0, 0, 1080, 1920);
        choices.getChildAt(1).performClick();

        waitFor(() -> ("1.0" + below).equals(threshold.getText().toString()));
        assertEquals(1000, server.getAutoOrderSupply("s1").getAsJsonObject("details").get("threshold").getAsInt());
    }

    @Test
    public void decimalReorderAmountsAreOfferedAndSaved() throws Exception {
        washerWithSupplies();
        // the detergent's reorder amounts given in litres, half a litre apart
        server.putAutoOrderProfile(json("{deviceId: 'w1', deviceType: '201', nickName: 'Washer', salesModelName: 'F21',"
                + " disposables: [{type: 'DETERGENT', disposalUxInfo: {disposalUnit: 'ml',"
                + " thresholdInfo: {isDecimal: true, values: {defaultValue: 0.5, step: 0.5, min: 0.5, max: 1.5}},"
                + " remainingInfo: {values: {min: 100, max: 3000}}}},"
                + " {type: 'SOFTENER', disposalUxInfo: {disposalUnit: 'ml'}}]}"));
        AutoOrderManageActivity screen = manageDetergent();
        TextView threshold = screen.findViewById(R.id.threshold);

        screen.findViewById(R.id.reorder_time_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView choices = ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("bottomSheetDialog")).getDialog().findViewById(R.id.bottom_sheet_list);
        assertEquals(3, choices.getAdapter().getItemCount());   // 0.5, 1.0 and 1.5 L
        choices.measure(0, 0);
        choices.layout(0, 0, 1080, 1920);
        choices.getChildAt(1).performClick();

        waitFor(() -> ("1.0" + context.getString(R.string.CP_UX30_AI_BELOW, "L")).equals(threshold.getText().toString()));
        assertEquals(1000, server.getAutoOrderSupply("s1").getAsJsonObject("details").get("threshold").getAsInt());
    }

    @Test
    public void litresAreShownAndSavedUnderALocaleWithADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            washerWithSupplies();
            AutoOrderManageActivity screen = manageDetergent();
            assertEquals("1.5", ((TextView) screen.findViewById(R.id.remaining)).getText().toString());

            // the amount left, typed in litres, is saved in millilitres
            screen.findViewById(R.id.inventory_view).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.edit_inventory)).setText("2.5");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> server.getAutoOrderSupply("s1").getAsJsonObject("details").get("remaining").getAsInt() == 2500);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void deviceWithoutSalesModelGetsOnePickedFromTheSearch() throws Exception {
        server.putAutoOrderProfile(json("{deviceId: 'w1', deviceType: '201', nickName: 'Washer',"
                + " disposables: [{type: 'DETERGENT', disposalUxInfo: {disposalUnit: 'ml'}}]}"));
        JsonArray products = new JsonArray();
        products.add(json("{type: 'Washer', nameList: ['F21', 'F24']}"));
        server.setAutoOrderProducts(products);
        server.setSalesModels(JsonParser.parseString("['F24.AKOR', 'F21.AKOR']").getAsJsonArray());

        // the supplies screen sends a device without a sales model to the search first
        SuppliesListActivity supplies = Robolectric.buildActivity(SuppliesListActivity.class,
                new Intent(context, SuppliesListActivity.class).putExtra("devicePosition", 0)).setup().get();
        waitFor(() -> shadowOf(supplies).peekNextStartedActivity() != null);
        Intent search = shadowOf(supplies).getNextStartedActivity();
        assertEquals(SalesModelSearchActivity.class.getName(), search.getComponent().getClassName());

        SalesModelSearchActivity screen = Robolectric.buildActivity(SalesModelSearchActivity.class, search).setup().get();
        RecyclerView names = screen.findViewById(R.id.sales_model_list);
        waitFor(() -> names.getAdapter() != null);
        screen.findViewById(R.id.search_btn).performClick();
        names.measure(0, 0);
        names.layout(0, 0, 1080, 1920);
        assertEquals(2, names.getChildCount());
        names.getChildAt(0).performClick();
        waitFor(() -> "F21".equals(((TextView) screen.findViewById(R.id.search_btn)).getText().toString()));

        screen.findViewById(R.id.search_model_save).performClick();
        waitFor(screen::isFinishing);
        assertEquals("F21.AKOR", server.getAutoOrderProfile("w1").get("salesModelName").getAsString());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
