package com.misalor.nuts.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.model.RuleResult;
import com.misalor.nuts.npm.push.PushTest;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.ui.drawer.DrawerModeItemView;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.widget.DeviceDetailIntentActivity;
import com.solnolia.widget.SolnoLiaWidgetBaseProvider;

import org.apache.cordova.ExposedJsApi;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Supplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The product web page in the dashboard: the checked web app, at the state and for the product that
 * its openers (push settings, a widget, a drawer mode) ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class SolnoliaWebFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        // Clearing the static instance makes the next use build a new SecurityModule rather than
        // reuse the one an earlier test built in this JVM.
        Field instance = SecurityModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start();
        // Server URLs are stored per backend mode, so the local server is set for the mode the app
        // is using now.
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about 5 s plus looper time. It runs the main looper
     * between polls so posted work can finish. Returns the first non-null value and fails the test
     * otherwise.
     */
    private <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("not reached in time");
    }

    /** The checked web app in the app's files. */
    public static void installWebApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The digest file is written from these same bytes, so the page passes its check against
        // integrity.sha256. Changing the page means the digest must come from the new bytes.
        byte[] page = "<html>products</html>".getBytes(StandardCharsets.UTF_8);
        File www = new File(context.getFilesDir(), "www");
        www.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(www, "index.html"))) {
            out.write(page);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(page)) {
            // %02x keeps the leading zero, so byte 0x0a gives "0a" and the 32 digest bytes always
            // give 64 hex characters.
            hex.append(String.format("%02x", b));
        }
        try (FileOutputStream out = new FileOutputStream(new File(www, "integrity.sha256"))) {
            // sha256sum layout: the hex digest, two spaces, the file name, then a newline.
            out.write((hex + "  index.html\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A RecyclerView adds rows only after measure and layout, so it is laid out at a fixed
     * 480x1600 px without a window. Rows below 1600 px are not found. Returns null when no title
     * matches, which waitFor treats as not yet.
     */
    public static View rowOf(RecyclerView list, String alias) {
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

    /**
     * Depth-first search that returns the first WebView found, or null if there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aProductRowOfThePushSettingsOpensItsPageAtItsState() throws Exception {
        installWebApp();
        String washer = DeviceType.PRODUCT_TYPE_WASHER.getType();
        background(() -> {
            Product product = new Product("washer-1", "MODEL", washer, "module", "", "Washer");
            product.serverType = ServerType.SOLNOLIA_SERVER.getValue();
            InjectorUtils.getProductsRepository(context).insert(product);
            return null;
        });
        JsonObject setting = new JsonObject();
        setting.addProperty("productId", "washer-1");
        setting.addProperty("pushYn", true);
        setting.addProperty("stateName", "WASHER_PUSH_SETTING");
        // The local backend serves this setting. Its stateName becomes stateGo in the page URL
        // checked below.
        server.putProductPush(setting);

        AppCompatActivity settings = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "PushSettingActivity")).setup().visible().get();
        RecyclerView list = settings.findViewById(R.id.settinglist);
        // The tap goes to title_layout inside the row, not to the row view itself.
        waitFor(() -> rowOf(list, "Washer")).findViewById(R.id.title_layout).performClick();
        // Stays null until the click's work has run on the looper, so it is waited for.
        Intent opened = waitFor(() -> shadowOf(settings).getNextStartedActivity());

        WebView webView = openPage(opened);
        // The parameter order is part of the expectation: webAction, stateGo, productId,
        // deviceType, then platform.
        assertEquals(entryPoint() + "?webAction=goToState&stateGo=WASHER_PUSH_SETTING&productId=washer-1&deviceType="
                + washer + "&platform=android", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aWidgetTapShowsTheProductPageInTheDashboard() throws Exception {
        installWebApp();
        Product washer = new Product("prod-1", "washer", "WM", "WM", "", "Washer");
        washer.homeId = "home-1";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(new User());
            InjectorUtils.getProductsRepository(context).insert(washer);
            return null;
        });
        DeviceDetailIntentActivity router = Robolectric.buildActivity(DeviceDetailIntentActivity.class,
                SolnoLiaWidgetBaseProvider.getProductPageIntent(context, "prod-1")).setup().get();
        Intent opened = waitFor(() -> shadowOf(router).getNextStartedActivity());

        WebView webView = openPage(opened);
        // Opened from a widget, the URL has no webAction or stateGo. It carries only the product
        // id, the stored product's type WM and the platform.
        assertEquals(entryPoint() + "?productId=prod-1&deviceType=WM&platform=android", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aDrawerModeOpensItsStateAndAppliesTheModeOnceThePageIsLoaded() throws Exception {
        installWebApp();
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RuleResult.Rule rule = new RuleResult.Rule();
        rule.ruleId = "rule_LEGACY_MODE020";
        // The mode code comes from the rule id: "rule_LEGACY_MODE020" gives "MODE020" in both the
        // URL and the script below.
        DrawerModeItemView mode = new DrawerModeItemView(host, host, rule, null);
        mode.onClick(mode);
        // The activity is started within onClick, so it is read here without waiting.
        Intent opened = shadowOf(host).getNextStartedActivity();

        WebView webView = openPage(opened);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The params JSON appears in the URL as it is, unencoded.
        assertEquals(entryPoint() + "?webAction=goToState&stateGo=GIF_CEN02_ModeDetail"
                + "&params={\"modeCode\":\"MODE020\",\"closeWeb\":true,\"quickAction\":true}&platform=android", url);

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client's callbacks are called by hand here. The mode is applied only on page finish,
        // as a javascript: URL that replaces the last loaded one.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertEquals("javascript:app.$scope.applyModeforDrawer(\"MODE020\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPushWhileTheAppIsInFrontReachesThePagesListener() throws Exception {
        installWebApp();
        WebView webView = openPage(FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(context));
        // The page's script opens the bridge (evaluated messages) and starts listening, as cordova.js does.
        JsPromptResult init = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, entryPoint(), "", "gap_init:3", init);
        // The prompt's answer is the bridge secret, which each exec call must carry.
        int secret = Integer.parseInt(init.getStringResult());
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // "Push1" is the callback id. The delivered script must name it for the page's listener to
        // get the push.
        bridge.exec(secret, "Push", "startReceivePushMsg", "Push1", "[]");

        PushTest.setAppInForeground(true);
        PushTest.receiveGcm("washer done");

        String delivered = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(delivered, delivered.contains("Push1") && delivered.contains("washer done"));
        bridge.exec(secret, "Push", "stopReceivePushMsg", "Push2", "[]");
    }

    private String entryPoint() {
        // The absolute file: URL of the installed index.html. Every expected page URL starts with
        // it.
        return "file://" + new File(context.getFilesDir(), "www/index.html").getAbsolutePath();
    }

    /** The dashboard opened with the intent, and its web view once it loaded a page. */
    private WebView openPage(Intent intent) throws InterruptedException {
        // The web view is looked up in settings_container, and the method returns once it has
        // loaded any URL.
        AppCompatActivity page = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();
        WebView webView = findWebView(page.findViewById(R.id.settings_container));
        waitFor(() -> shadowOf(webView).getLastLoadedUrl());
        return webView;
    }
}
