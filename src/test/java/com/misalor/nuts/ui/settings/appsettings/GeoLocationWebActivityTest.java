package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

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

import standin.backend.BackendServer;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without Play services (as on Robolectric's device) the home's location is picked in the web app:
 * the location screen (from the App settings row) hands over to it, the web app's page loads after
 * the gate, and when it hands back through the Cordova bridge (it stores the position as
 * "userLocation", then notifies the state GOTO_NATIVE) the position gets its weather city and is
 * saved on the home.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationWebActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        ProductsJobTest.freshProcess();
        // Clears the static singleton that SecurityModule keeps in its field "instance", so no
        // instance from an earlier test carries over. Renaming that field breaks this with
        // NoSuchFieldException.
        Field instance = SecurityModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new BackendServer().start();
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        String mode = modes.getServerMode().backendMode;
        modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        modes.setServerUrl(ServerType.WEATHER_SERVER, mode, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void installWebApp() throws Exception {
        // The integrity file records this page's digest, so the page and its digest must always be
        // written together.
        byte[] page = "<html>location pick</html>".getBytes(StandardCharsets.UTF_8);
        File www = new File(context.getFilesDir(), "www");
        www.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(www, "index.html"))) {
            out.write(page);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(page)) {
            // Two lowercase hex digits per byte: 32 bytes give 64 characters. The line follows the
            // "digest, two spaces, file name" layout.
            hex.append(String.format("%02x", b));
        }
        try (FileOutputStream out = new FileOutputStream(new File(www, "integrity.sha256"))) {
            out.write((hex + "  index.html\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Depth-first search; the first WebView found is returned.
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

    /** Opens the location screen from the App settings row, as the drawer's settings show it, up to the web app's loaded page. */
    private GeoLocationWebActivity openFromSettingsRow() throws Exception {
        AppCompatActivity settings = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "AppSettingsActivity")).setup().visible().get();
        Intent location = AppSettingsActivityTest.tap(settings, R.string.CP_UX30_APP_GEOLOCATION);
        GeoLocationActivity native_ = Robolectric.buildActivity(GeoLocationActivity.class, location).setup().get();
        // Without Play services the native screen finishes at once and hands over to the web
        // screen.
        assertTrue(native_.isFinishing());
        Intent web = shadowOf(native_).getNextStartedActivity();
        // Intents without a component, such as the permission request, are skipped. If no intent
        // has one, web ends up null and the next check throws.
        while (web != null && web.getComponent() == null) {
            web = shadowOf(native_).getNextStartedActivity();  // the location permission request
        }
        assertEquals(GeoLocationWebActivity.class.getName(), web.getComponent().getClassName());

        GeoLocationWebActivity activity = Robolectric.buildActivity(GeoLocationWebActivity.class, web).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertNotNull(webView);
        // The page may load only after posted work, so this waits until a URL has been recorded.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The web app is told which action to return through (webAction, taken from the intent
        // extra), which state to open, and the platform.
        assertEquals("file://" + new File(context.getFilesDir(), "www/index.html").getAbsolutePath()
                + "?webAction=" + web.getStringExtra("com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION")
                + "&stateGo=GCM_SET41_LocationPick&platform=android", shadowOf(webView).getLastLoadedUrl());
        return activity;
    }

    /** What the page's cordova.js does: asks the bridge for its secret, then calls a plugin's action. */
    private static void page(GeoLocationWebActivity activity, String service, String action, String args) throws Exception {
        WebView webView = findWebView(activity.getWindow().getDecorView());
        // The "gap_init:1" prompt makes the bridge put its secret into the prompt's result. exec
        // refuses a call that does not carry that secret. The callback id is just the service name
        // followed by the action.
        JsPromptResult secret = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:1", secret);
        ((ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative"))
                .exec(Integer.parseInt(secret.getStringResult()), service, action, service + action, args);
    }

    @Test
    public void locationPickedInTheWebAppIsSavedOnTheHome() throws Exception {
        installWebApp();
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo home = homes.makeNewHome("Home", 0);
        background(() -> {
            homes.addHomeInfo(home);
            homes.setCurrentHomeId(home.homeId);
            return null;
        });
        JsonObject stored = new JsonObject();
        stored.addProperty("homeId", home.homeId);
        stored.addProperty("homeName", "Home");
        server.putHome(stored);
        JsonObject city = new JsonObject();
        city.addProperty("key", "226081");
        city.addProperty("name", "Seoul");
        city.addProperty("enName", "Seoul");
        server.putCity("37.5665,126.978", city);

        // A position without its latitude closes the screen and leaves the home as it was.
        GeoLocationWebActivity activity = openFromSettingsRow();
        // The latitude before the comma is empty.
        page(activity, "NativeData", "setData", "[\"userLocation\",\",126.978\"]");
        // setData has to come before GOTO_NATIVE, because the position is what the handback saves.
        page(activity, "Dashboard", "notifyStateChange", "[\"GOTO_NATIVE\"]");
        waitFor(activity::isFinishing);
        assertFalse(server.getHome(home.homeId).has("homeLatLng"));

        // The web app stores the picked position, then hands back to the app.
        GeoLocationWebActivity again = openFromSettingsRow();
        page(again, "NativeData", "setData", "[\"userLocation\",\"37.5665,126.978\"]");
        page(again, "Dashboard", "notifyStateChange", "[\"GOTO_NATIVE\"]");
        waitFor(again::isFinishing);
        JsonObject saved = server.getHome(home.homeId);
        assertEquals("37.5665,126.978", saved.get("homeLatLng").getAsString());
        // Through the web app, homeLocation is the weather city's name rather than a street
        // address.
        assertEquals("Seoul", saved.get("homeLocation").getAsString());
        assertEquals("226081", saved.get("homeCityCode").getAsString());
    }
}
