package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer opens on the current home with its homes, quick modes and the menu that the
 * configuration and the home's products allow; its entries open their screens.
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
        serverMode.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        serverMode.setServerUrl(ServerType.CSS_SERVER, mode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host's drawer views, as DrawerMain binds them from the activity. */
    private static View drawerViews(Context context) {
        DrawerLayout drawer = new DrawerLayout(context);
        drawer.setId(R.id.drawer_layout);
        drawer.addView(new View(context), new ViewGroup.LayoutParams(-1, -1));
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        ConstraintLayout top = new ConstraintLayout(context);
        top.setId(R.id.drawer_list_top);
        DrawerHomeSpinner homes = new DrawerHomeSpinner(context, null);
        homes.setId(R.id.account_list);
        top.addView(homes);
        LinearLayout homeSetting = new LinearLayout(context);
        homeSetting.setId(R.id.home_btn_setting);
        top.addView(homeSetting);
        menu.addView(top);
        LinearLayout quickModes = new LinearLayout(context);
        quickModes.setId(R.id.quickmode_layout);
        menu.addView(quickModes);
        RecyclerView list = new RecyclerView(context);
        list.setId(R.id.drawer_list);
        menu.addView(list, new LinearLayout.LayoutParams(-1, -1));
        drawer.addView(menu, new DrawerLayout.LayoutParams(600, -1, Gravity.START));
        return drawer;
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

    /** Opens the drawer and taps the entry with that title. */
    private static void tap(DrawerMain drawer, String title) {
        drawer.mDrawer.openDrawer(Gravity.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        entries(drawer).get(title).performClick();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The drawer of a plain host activity with the drawer's views, as DashboardActivity makes it. */
    private static DrawerMain drawer() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.setContentView(drawerViews(host));
        DrawerMain drawer = new DrawerMain(host, new DrawerLayout.SimpleDrawerListener() {
        });
        drawer.actionMenuItem();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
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
        configure("autoOrderYn", "automationYn", "solnoliaAnnouncementYn");
        InjectorUtils.getPublicSharedPreference(context).edit().putBoolean("developer_ui", true).commit();

        DrawerMain drawer = drawer();
        drawer.mDrawer.openDrawer(Gravity.START, false);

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

        drawer.updateCssContentsBadge();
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
}
