package com.misalor.nuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.databinding.FitnessCardDefaultBinding;
import com.misalor.nuts.edit.RecyclerListAdapter;
import com.misalor.nuts.home.RoomManageActivity;
import com.misalor.nuts.inappbrowser.smartworld.SmartWorldWebActivity;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.servicecard.cardview.WeatherCardView;
import com.misalor.nuts.suggestion.SuggestionRepository;
import com.misalor.nuts.suggestion.action.RunAction;
import com.misalor.nuts.suggestion.fact.FactName;
import com.misalor.nuts.suggestion.rule.model.SuggestionContent;
import com.misalor.nuts.suggestion.rule.model.SuggestionRule;
import com.misalor.nuts.suggestion.rule.model.SuggestionRuleAction;
import com.misalor.nuts.ui.dashboard.ProductAdapter;
import com.misalor.nuts.ui.dashboard.room.CustomRoomFragment;
import com.misalor.nuts.ui.dashboard.room.RoomFragment;
import com.misalor.nuts.ui.dashboard.room.RoomProductsManageActivity;
import com.misalor.nuts.suggestion.fact.FactManager;
import com.misalor.nuts.suggestion.rule.RuleManager;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.ui.dashboard.ServiceBindingHolder;
import com.misalor.nuts.ui.tv.TVRemoteActivity;
import com.misalor.nuts.ui.webview.SolnoliaWebFragment;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.utils.WeatherUtils;
import com.misalor.nuts.viewmodels.AddProductCardViewModel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;

/** The dashboard's jobs, each from the app's start: splash, then the signed-in user's dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<DashboardActivity> dashboardController;

    @Before
    public void signedInWithTheBackendOnLoopback() throws Exception {
        ProductsJobTest.freshProcess();
        for (Class<?> holder : new Class<?>[]{SuggestionRepository.class, RuleManager.class, FactManager.class,
                SmartTvServiceDelegate.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // an earlier test's dashboard may still ask for these from its threads: this run's come first
        InjectorUtils.getSuggestionRepository(context);
        RuleManager.getInstance(context);
        FactManager.getInstance(context);
        server = new BackendServer().start();
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        String mode = modes.getServerMode().backendMode;
        modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        modes.setServerUrl(ServerType.WEATHER_SERVER, mode, server.url());
        User user = new User();
        user.userNo = "user";
        HomeInfo home = new HomeInfo();
        home.homeId = "home";
        home.homeName = "Home";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            InjectorUtils.getHomeInfoRepository(context).addHomeInfo(home);
            return null;
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.misalor.nuts/"
                + R.raw.res_splash_v2), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher plays the splash to its end and hands over to the dashboard. */
    private DashboardActivity start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();   // the splash ends as when the video completes
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        dashboardController = Robolectric.buildActivity(DashboardActivity.class, next).setup();
        return dashboardController.get();
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not shown");
    }

    private static RecyclerView cards(DashboardActivity activity, int count) throws InterruptedException {
        return await(() -> {
            RecyclerView list = activity.findViewById(R.id.product_list);
            if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() < count) {
                return null;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list;
        });
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static Product washer(String homeId, String alias) {
        Product product = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", alias);
        product.homeId = homeId;
        return product;
    }

    @Test
    public void withoutProductsTheAddCardStartsRegistration() throws Exception {
        DashboardActivity activity = start();

        RecyclerView list = cards(activity, 1);
        list.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AddProductCardViewModel.REGISTER_SCREEN, next.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
    }

    @Test
    public void theHomesProductsAndServiceCardsShow() throws Exception {
        Product washer = washer("home", "Washer");
        Product other = washer("another home", "Elsewhere");
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer, other);
            return null;
        });

        DashboardActivity activity = start();
        RecyclerView list = cards(activity, 2);
        List<String> shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Washer"));
        assertFalse(shown.toString(), shown.contains("Elsewhere"));
        assertTrue(list.findViewById(R.id.fitness_card_view) != null);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.room_tab_layout)).getTabCount());
        ViewPager carousel = activity.findViewById(R.id.service_card_layout).findViewById(R.id.view_pager);
        assertTrue(await(() -> carousel.getChildCount() > 0 ? carousel.getChildAt(0) : null) instanceof WeatherCardView);
    }

    @Test
    public void theFitnessCardLeavesTheEventBusWhenTheDashboardCloses() throws Exception {
        Product washer = washer("home", "Washer");
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });

        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(context, DashboardActivity.class)).setup();
        RecyclerView list = cards(dashboard.get(), 2);
        View card = await(() -> list.<View>findViewById(R.id.fitness_card_view));
        Object model = ((FitnessCardDefaultBinding) ((ServiceBindingHolder) list.findContainingViewHolder(card))
                .getBinding()).getCardData();
        assertTrue(EventBus.getDefault().isRegistered(model));

        dashboard.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(model));
    }

    @Test
    public void aRegisteredTvShowsAsItsCardAndATapOpensItsRemote() throws Exception {
        background(() -> {   // what the TV part writes once a TV is registered
            SmartTvServiceDelegate.getInstance(context).insertTVDatabase("tv-1", "Living room TV");
            return null;
        });

        DashboardActivity activity = start();
        RecyclerView list = cards(activity, 1);
        ViewGroup card = await(() -> list.<ViewGroup>findViewById(R.id.main_tv_device_cardview));
        String state = activity.getString(R.string.tv_disconnected);   // the TV part's answer: the TV service is not up
        await(() -> texts(card, new ArrayList<>()).contains(state) ? true : null);
        card.getChildAt(0).performClick();

        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(TVRemoteActivity.class.getName(), remote.getComponent().getClassName());
        assertEquals("tv-1", remote.getStringExtra("productId"));
    }

    @Test
    public void aProductCardOpensItsPageAndThePartsMallPageTheStore() throws Exception {
        Product washer = washer("home", "Washer");
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            InjectorUtils.getDatabase(context).noticeDao().insert(new Notice("parts_mall", null, null, null, 0));
            return null;
        });

        DashboardActivity activity = start();
        RecyclerView list = cards(activity, 2);
        View card = await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i), new ArrayList<>()).contains("Washer")) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
        card.performClick();
        Intent page = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("SolnoliaWebFragment", page.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
        assertEquals(washer.productId, page.getStringExtra(SolnoliaWebFragment.EXTRA_PRODUCT_ID));
        assertEquals(washer.type, page.getStringExtra(SolnoliaWebFragment.EXTRA_DEVICE_TYPE));

        View header = activity.findViewById(R.id.header_item);
        ((ViewPager) header.findViewById(R.id.view_pager)).setOffscreenPageLimit(5);
        await(() -> header.<View>findViewById(R.id.parts_mall_view)).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the tap's debounce lets the next tap through
        assertEquals(SmartWorldWebActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void headerPagesShowTheWeatherAndSwitch() throws Exception {
        JsonObject weather = new JsonObject();
        weather.addProperty("weatherText", "Sunny");
        weather.addProperty("metricTemperature", 21.5);
        weather.addProperty("imperialTemperature", 70.7);
        weather.addProperty("humidity", 40);
        weather.addProperty("weatherIcon", 1);
        weather.addProperty("location", "Seoul");
        weather.addProperty("isDayTime", true);
        server.putWeather("37.5,127.0", weather);
        InjectorUtils.getPrivateSharedPreference(context).edit().putString(WeatherUtils.USER_LOCATION, "37.5,127.0").commit();

        DashboardActivity activity = start();
        View header = activity.findViewById(R.id.header_item);
        ViewPager pages = header.findViewById(R.id.view_pager);
        await(() -> texts(header, new ArrayList<>()).contains("Seoul") ? true : null);
        assertTrue(texts(header, new ArrayList<>()).contains("Sunny"));

        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.CP_LABEL_SWIPE_SERVICE_CARD, 2, pages.getAdapter().getCount()),
                header.findViewById(R.id.indicator_layout).getContentDescription());
        assertTrue(texts(header, new ArrayList<>()).contains(activity.getString(R.string.WELCOME_TO_SMARTTHINQ_W)));
    }

    @Test
    public void withoutAUserLocationTheHomesWeatherShowsOnceItArrives() throws Exception {
        JsonObject weather = new JsonObject();
        weather.addProperty("weatherText", "Sunny");
        weather.addProperty("metricTemperature", 21.5);
        weather.addProperty("humidity", 40);
        weather.addProperty("location", "Seoul");
        server.putWeather("37.5,127.0", weather);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        DashboardActivity activity = start();
        View header = activity.findViewById(R.id.header_item);
        TextView hint = await(() -> header.<TextView>findViewById(R.id.default_description_text));
        assertEquals(activity.getString(R.string.loading_weather_info), hint.getText().toString());

        HomeInfo home = new HomeInfo();   // the home's place is known before the next reading
        home.homeId = "home";
        home.homeName = "Home";
        home.homeLatLng = "37.5,127.0";
        background(() -> {
            InjectorUtils.getHomeInfoRepository(context).addHomeInfo(home);
            return null;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        TextView shown = await(() -> {
            TextView text = header.findViewById(R.id.description);
            return text.isShown() ? text : null;
        });
        assertEquals("Sunny", shown.getText().toString());
    }

    @Test
    public void aMatchingSuggestionShowsAndItsButtonRunsItsAction() throws Exception {
        SuggestionRuleAction qr = new SuggestionRuleAction();   // left out: QR registration is off
        qr.setTitle("Scan");
        qr.setAction(RunAction.ACTION_QR_REGISTER.getAction());
        SuggestionRuleAction register = new SuggestionRuleAction();
        register.setTitle("Register");
        register.setAction(RunAction.ACTION_REGISTER.getAction());
        SuggestionContent content = new SuggestionContent();
        content.setMessage("Add an appliance to {{SUGGESTION_HOME_NAME}}");
        content.setRuleWhen(Collections.singletonList(FactName.NOT_EXIST_PRODUCT.name()));
        content.setRuleAction(List.of(qr, register));
        SuggestionRule rule = new SuggestionRule();
        rule.setId("first");
        rule.setContent(content);
        server.setSuggestionRules(new com.google.gson.Gson().toJsonTree(List.of(rule)).getAsJsonArray());

        DashboardActivity activity = start();
        TextView message = activity.findViewById(R.id.suggestion_maintext);
        await(() -> "Add an appliance to Home".contentEquals(message.getText()) ? true : null);
        Button button = activity.findViewById(R.id.suggestion_button0);
        assertEquals("Register", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.suggestion_button1).getVisibility());
        button.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddProductCardViewModel.REGISTER_SCREEN, next.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
        assertEquals("[]", context.getSharedPreferences("suggestion_rules", Context.MODE_PRIVATE).getString("rules", null));
    }

    @Test
    public void reorderedProductsKeepTheirNewOrder() throws Exception {
        server.addRoom("room");
        Product washer = washer("home", "Washer");
        Product dryer = washer("home", "Dryer");
        washer.roomId = "room";
        dryer.roomId = "room";
        background(() -> {
            InjectorUtils.getRoomInfoRepository(context).addRoomInfo(new RoomInfo("room", "Kitchen", "", "", "", "", 1, 2, "home"));
            InjectorUtils.getProductsRepository(context).insert(washer, dryer);
            InjectorUtils.getProductsOrderRepository(context).updateRoomOrderNumber(List.of(
                    order(washer.productId, 1), order(dryer.productId, 2)));
            return null;
        });
        DashboardActivity dashboard = start();
        TabLayout rooms = dashboard.findViewById(R.id.room_tab_layout);
        await(() -> rooms.getTabAt(1)).select();
        shadowOf(Looper.getMainLooper()).idle();

        dashboard.goStartScreenEdit();   // the drawer's edit entry
        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        RoomProductsManageActivity screen = Robolectric.buildActivity(RoomProductsManageActivity.class, edit).setup().get();
        RecyclerView list = await(() -> {
            RecyclerView shown = screen.findViewById(R.id.recyclerView);
            return shown.getAdapter() != null ? shown : null;
        });
        ((RecyclerListAdapter) list.getAdapter()).onItemMove(0, 1);
        screen.findViewById(R.id.save_btn).performClick();
        await(() -> screen.isFinishing() ? true : null);

        assertEquals(dryer.productId, server.getRoomOrder("room").get(0).getAsJsonObject().get("productId").getAsString());
        assertEquals(1, background(() -> InjectorUtils.getProductsOrderRepository(context).getProductOrder(dryer.productId))
                .product_room_order);
    }

    @Test
    public void aCardDraggedTwoCellsGoesBackToItsPlaceWhenTheServerKeepsNoOrder() throws Exception {
        Product first = washer("home", "First");
        Product second = washer("home", "Second");
        Product third = washer("home", "Third");
        first.roomId = second.roomId = third.roomId = "room";   // a room that the server does not know
        background(() -> {
            InjectorUtils.getRoomInfoRepository(context).addRoomInfo(new RoomInfo("room", "Kitchen", "", "", "", "", 1, 2, "home"));
            InjectorUtils.getProductsRepository(context).insert(first, second, third);
            InjectorUtils.getProductsOrderRepository(context).updateRoomOrderNumber(List.of(
                    order(first.productId, 1), order(second.productId, 2), order(third.productId, 3)));
            return null;
        });
        DashboardActivity dashboard = start();
        await(() -> ((TabLayout) dashboard.findViewById(R.id.room_tab_layout)).getTabAt(1)).select();
        RecyclerView list = await(() -> dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof CustomRoomFragment && page.getView() != null)
                .map(page -> page.getView().<RecyclerView>findViewById(R.id.product_list))
                .filter(shown -> shown.getAdapter() != null && shown.getAdapter().getItemCount() == 4).findFirst().orElse(null));
        ProductAdapter adapter = (ProductAdapter) list.getAdapter();
        adapter.onItemTouchEnable(0);   // the first card is dragged past the next two and dropped
        adapter.onItemMove(0, 1);
        adapter.onItemMove(1, 2);
        adapter.onItemMoved(false);
        await(ShadowToast::getLatestToast);

        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> aliases = List.of("First", "Second", "Third");
        for (int i = 0; i < aliases.size(); i++) {
            View card = list.findViewHolderForAdapterPosition(i).itemView;
            assertTrue(aliases.get(i), texts(card, new ArrayList<>()).contains(aliases.get(i)));
        }
    }

    @Test
    public void aRoomPageGoneBeforeItsColumnCountIsReadDoesNotCrash() throws Exception {
        background(() -> {
            InjectorUtils.getRoomInfoRepository(context).addRoomInfo(new RoomInfo("room", "Kitchen", "", "", "", "", 1, 2, "home"));
            return null;
        });
        DashboardActivity dashboard = start();
        await(() -> ((TabLayout) dashboard.findViewById(R.id.room_tab_layout)).getTabAt(1)).select();
        await(() -> dashboard.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof CustomRoomFragment && page.getView() != null).findFirst().orElse(null));
        Field count = RoomFragment.class.getDeclaredField("dashboardProductsCount");   // as on a new dashboard page
        count.setAccessible(true);
        count.setInt(null, -1);
        CountDownLatch busy = new CountDownLatch(1);   // the count is read only once the dashboard is gone
        AsyncTask.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        InjectorUtils.getPrivateSharedPreference(context).edit().putInt("products_layout_spancount", 3).commit();
        dashboardController.pause().stop().destroy();

        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        busy.countDown();
        CountDownLatch read = new CountDownLatch(1);
        AsyncTask.execute(read::countDown);
        read.await(5, TimeUnit.SECONDS);
        Thread.sleep(300);   // a failed task reports its exception after the next one may have run
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), crashes);
    }

    @Test
    public void theAddRoomSuggestionAddsARoomThatShowsAsATab() throws Exception {
        JsonObject home = new JsonObject();
        home.addProperty("homeId", "home");
        server.putHome(home);
        SuggestionRuleAction addRoom = new SuggestionRuleAction();
        addRoom.setTitle("Add a room");
        addRoom.setAction(RunAction.ACTION_ADD_ROOM.getAction());
        SuggestionContent content = new SuggestionContent();
        content.setMessage("No rooms yet");
        content.setRuleWhen(Collections.singletonList(FactName.NOT_EXIST_ROOM.name()));
        content.setRuleAction(List.of(addRoom));
        SuggestionRule rule = new SuggestionRule();
        rule.setId("room");
        rule.setContent(content);
        server.setSuggestionRules(new com.google.gson.Gson().toJsonTree(List.of(rule)).getAsJsonArray());

        DashboardActivity dashboard = start();
        Button button = dashboard.findViewById(R.id.suggestion_button0);
        await(() -> "Add a room".contentEquals(button.getText()) ? true : null);
        button.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(RoomManageActivity.class.getName(), next.getComponent().getClassName());
        RoomManageActivity rooms = Robolectric.buildActivity(RoomManageActivity.class, next).setup().get();
        ((EditText) rooms.findViewById(R.id.room_add_name)).setText("Den");
        rooms.findViewById(R.id.room_add_save).performClick();

        TabLayout tabs = dashboard.findViewById(R.id.room_tab_layout);
        TextView tab = await(() -> tabs.getTabAt(1)).getCustomView().findViewById(R.id.tab_title);
        assertEquals("Den", tab.getText().toString());
        assertEquals("Den", server.getRooms("home").get(0).getAsJsonObject().get("roomName").getAsString());
        // the suggestion was the last one, so the banner empties
        TextView message = dashboard.findViewById(R.id.suggestion_maintext);
        await(() -> message.length() == 0 && button.getVisibility() == View.GONE ? true : null);
    }

    private DashboardView order(String productId, int place) {
        DashboardView view = InjectorUtils.getProductsOrderRepository(context).getProductOrder(productId);
        view.product_room_order = place;
        return view;
    }

    @Test
    public void theServersServiceCardsShowUnderTheProducts() throws Exception {
        JsonObject card = new JsonObject();
        card.addProperty("id", 5);
        card.addProperty("title", "Energy report");
        server.setServiceCards(new com.google.gson.Gson().toJsonTree(List.of(card)).getAsJsonArray());
        Product washer = washer("home", "Washer");
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });

        RecyclerView list = cards(start(), 3);
        await(() -> texts(list, new ArrayList<>()).contains("Energy report") ? true : null);
    }
}
