package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.csscontents.CssContentsActivity;
import com.misalor.nuts.csscontents.CssContentsActivityTest;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.feedback.ClientFeedbackActivity;
import com.misalor.nuts.home.HomeManageActivity;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.suggestion.recordData.AppRecord;
import com.misalor.nuts.ui.webview.ChatBotWebFragment;
import com.misalor.nuts.ui.webview.SmartDiagnosisActivity;
import com.misalor.nuts.ui.webview.SolnoliaWebFragmentTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The dashboard's drawer opens on the current home with its homes, quick modes and the menu that
 * the configuration and the home's products allow; its entries open their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerMainTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        String mode = serverMode.getServerMode().backendMode;
        for (ServerType type : ServerType.values()) {
            serverMode.setServerUrl(type, mode, server.url());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The menu entries' rows by title, scrolling the list through them. */
    private static Map<String, View> entries(DrawerMain drawer) {
        Map<String, View> rows = new LinkedHashMap<>();
        RecyclerView list = drawer.mDrawerList;
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder instanceof DrawerListViewHolderLocal) {
                rows.put(((DrawerListViewHolderLocal) holder).title.getText().toString(), holder.itemView);
            }
        }
        return rows;
    }

    /** Runs the drawer's slide to its end, frame by frame, as drawing would. */
    private static void slide(DrawerMain drawer) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.mDrawer.computeScroll();
        }
    }

    /** Opens the drawer, taps the entry with that title, and the drawer closes. */
    private static void tap(DrawerMain drawer, String title) {
        drawer.mDrawer.openDrawer(Gravity.START);
        slide(drawer);
        entries(drawer).get(title).performClick();
        slide(drawer);
        assertFalse(drawer.mDrawer.isDrawerOpen(Gravity.START));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The drawer of the dashboard. */
    private static DrawerMain drawer() throws Exception {
        DashboardActivity host = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Field drawer = DashboardActivity.class.getDeclaredField("drawerMain");
        drawer.setAccessible(true);
        return (DrawerMain) drawer.get(host);
    }

    private void configure(String... flags) {
        JsonObject configuration = new JsonObject();
        configuration.addProperty("country", "KR");
        for (String flag : flags) {
            configuration.addProperty(flag, true);
        }
        server.setConfiguration(configuration);
        InjectorUtils.getConfigurationRepository(context).refresh();
    }

    /** Two homes, the first current, with a connected purifier in it. */
    private HomeInfo homes() throws Exception {
        HomeInfoRepository homeRepository = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo home = homeRepository.makeNewHome("Seaside", 0);
        HomeInfo cabin = homeRepository.makeNewHome("Cabin", 1);
        Product purifier = new Product("p1", "AS-1", "302", "purifier", "", "Purifier", "", "02", "", 0L, "");
        purifier.homeId = home.homeId;
        background(() -> {
            homeRepository.addHomeInfo(home);
            homeRepository.addHomeInfo(cabin);
            homeRepository.setCurrentHomeId(home.homeId);
            InjectorUtils.getProductsRepository(context).insert(purifier);
            return null;
        });
        return home;
    }

    @Test
    public void drawerListsHomesModesAndMenuAndOpensItsScreens() throws Exception {
        HomeInfo home = homes();
        JsonArray rules = new JsonArray();
        rules.add(rule("home_LEGACY_MODE020", "", 2));
        rules.add(rule("u-1", "Movie night", 1));
        rules.add(rule("u-2", "Not pinned", 0));
        server.putRules(home.homeId, rules);
        JsonArray notices = new JsonArray();
        notices.add(CssContentsActivityTest.notice("n1", "Welcome", "Hello."));
        server.setCssContents(notices);
        configure("autoOrderYn", "automationYn", "solnoliaAnnouncementYn");
        InjectorUtils.getPublicSharedPreference(context).edit().putBoolean("developer_ui", true).commit();

        DrawerMain drawer = drawer();
        // the dashboard's menu button opens the drawer
        shadowOf((DashboardActivity) drawer.mDrawer.getContext()).clickMenuItem(android.R.id.home);
        slide(drawer);
        assertTrue(drawer.mDrawer.isDrawerOpen(Gravity.START));

        // the homes, current first, then all of them and "add new"
        DrawerHomeSpinner homes = drawer.mDrawer.findViewById(R.id.account_list);
        waitFor(() -> homes.getAdapter() != null && homes.getAdapter().getCount() == 4);
        assertEquals("Seaside", ((android.util.Pair<?, ?>) homes.getAdapter().getItem(0)).first);
        assertEquals("Cabin", ((android.util.Pair<?, ?>) homes.getAdapter().getItem(2)).first);

        // the pinned modes of the current home, by their shortcut order
        waitFor(() -> drawer.mQuickModeLayout.getChildCount() == 2);
        assertEquals("Movie night", ((TextView) drawer.mQuickModeLayout.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals(context.getString(R.string.CP_IFTTT_HOME_W),
                ((TextView) drawer.mQuickModeLayout.getChildAt(1).findViewById(R.id.textView)).getText().toString());

        // the home's own connected product brings the auto replenishment entry; notices are configured
        waitFor(() -> entries(drawer).containsKey(context.getString(R.string.CP_AUTO_REPLENISHMENT)));

        tap(drawer, context.getString(R.string.CP_UX30_MANAGE_HOME));
        Intent manage = nextStarted();
        assertEquals(HomeManageActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(home.homeId, manage.getStringExtra("HOME_ID"));

        tap(drawer, context.getString(R.string.CP_POP_TITLE_NOTICE_W));
        assertEquals(CssContentsActivity.class.getName(), nextStarted().getComponent().getClassName());

        tap(drawer, context.getString(R.string.CP_CLIENT_FEEDBACK));
        assertEquals(ClientFeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPinnedBuiltInModeOfAnUnknownCodeStillShows() throws Exception {
        JsonArray rules = new JsonArray();
        rules.add(rule("home_LEGACY_MODE090", "", 1));
        server.putRules(homes().homeId, rules);
        DrawerMain drawer = drawer();
        drawer.mDrawer.openDrawer(Gravity.START);
        slide(drawer);
        waitFor(() -> drawer.mQuickModeLayout.getChildCount() == 1);
    }

    @Test
    public void noticeBadgeShowsUntilTheNewestNoticeHasBeenSeen() throws Exception {
        JsonArray notices = new JsonArray();
        notices.add(CssContentsActivityTest.notice("n2", "Summer hours", "Service closes at 5."));
        notices.add(CssContentsActivityTest.notice("n1", "Welcome", "Hello."));
        server.setCssContents(notices);
        configure("solnoliaAnnouncementYn");
        homes();
        DrawerMain drawer = drawer();
        String notice = context.getString(R.string.CP_POP_TITLE_NOTICE_W);
        waitFor(() -> entries(drawer).containsKey(notice));

        // the dashboard checks for new notices when it shows
        waitFor(() -> entries(drawer).get(notice).findViewById(R.id.newBadge).getVisibility() == View.VISIBLE);

        // the contents screen shows the notices: the newest is seen, and the next check clears the badge
        Robolectric.buildActivity(CssContentsActivity.class).setup();
        waitFor(() -> "n2".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("show_notice_id", null)));
        drawer.updateCssContentsBadge();
        waitFor(() -> entries(drawer).get(notice).findViewById(R.id.newBadge).getVisibility() == View.GONE);

        // with no notices at all the entry goes
        server.setCssContents(new JsonArray());
        drawer.updateCssContentsBadge();
        waitFor(() -> !entries(drawer).containsKey(notice));
    }

    private static JsonObject rule(String id, String alias, int shortcut) {
        JsonObject rule = new JsonObject();
        rule.addProperty("ruleId", id);
        rule.addProperty("ruleAlias", alias);
        rule.addProperty("shortcut", shortcut);
        return rule;
    }

    /** The dashboard opened with the intent, and the screen it hosts. */
    private static Fragment hosted(Intent intent) {
        DashboardActivity host = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();
        return host.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void chatbotAndSmartDiagnosisOpenTheirPagesInTheDashboard() throws Exception {
        SolnoliaWebFragmentTest.installWebApp();
        configure("chatBotYn");
        homes();
        DrawerMain drawer = drawer();
        String chatbot = context.getString(R.string.CP_UX30_APP_CHATBOT);
        waitFor(() -> entries(drawer).containsKey(chatbot));

        tap(drawer, chatbot);
        assertTrue(AppRecord.isChatbotUsed(context));
        Fragment chat = hosted(nextStarted());
        assertTrue(chat instanceof ChatBotWebFragment);
        assertEquals(server.url() + "chatbot", shadowOf((WebView) chat.getView()).getLastLoadedUrl());

        tap(drawer, context.getString(R.string.CP_NAME_SMART_DIAGNOSIS_W));
        Fragment diagnosis = hosted(nextStarted());
        assertTrue(diagnosis instanceof SmartDiagnosisActivity);
        waitFor(() -> shadowOf((WebView) diagnosis.getView()).getLastLoadedUrl() != null);
        assertTrue(shadowOf((WebView) diagnosis.getView()).getLastLoadedUrl()
                .endsWith("www/index.html?webAction=goToState&stateGo=SDS_PRODUCT_LIST&platform=android"));
    }
}
