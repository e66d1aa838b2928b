package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.misalor.nuts.dashboard.web.utils.NotifyResultData;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.security.module.SecurityModule;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without Play services (as on Robolectric's device) the home's location is picked in the web app:
 * the location screen hands over to it, the web app's page loads after the gate, and when it hands
 * back (state GOTO_NATIVE) the position it stored gets its weather city and is saved on the home.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationWebActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        ProductsJobTest.freshProcess();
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
        byte[] page = "<html>location pick</html>".getBytes(StandardCharsets.UTF_8);
        File www = new File(context.getFilesDir(), "www");
        www.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(www, "index.html"))) {
            out.write(page);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(page)) {
            hex.append(String.format("%02x", b));
        }
        try (FileOutputStream out = new FileOutputStream(new File(www, "integrity.sha256"))) {
            out.write((hex + "  index.html\n").getBytes(StandardCharsets.UTF_8));
        }
    }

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
    public void locationPickedInTheWebAppIsSavedOnTheHome() throws Exception {
        installWebApp();
        JsonObject stored = new JsonObject();
        stored.addProperty("homeId", "home-1");
        stored.addProperty("homeName", "Home");
        server.putHome(stored);
        JsonObject city = new JsonObject();
        city.addProperty("key", "226081");
        city.addProperty("name", "Seoul");
        city.addProperty("enName", "Seoul");
        server.putCity("37.5665,126.978", city);
        HomeInfo home = new HomeInfo();
        home.homeId = "home-1";
        home.homeName = "Home";

        GeoLocationActivity native_ = Robolectric.buildActivity(GeoLocationActivity.class,
                new Intent(context, GeoLocationActivity.class).putExtra("HOME_INFO", home)).setup().get();
        assertTrue(native_.isFinishing());
        Intent web = shadowOf(native_).getNextStartedActivity();
        while (web != null && web.getComponent() == null) {
            web = shadowOf(native_).getNextStartedActivity();  // the location permission request
        }
        assertEquals(GeoLocationWebActivity.class.getName(), web.getComponent().getClassName());

        GeoLocationWebActivity activity = Robolectric.buildActivity(GeoLocationWebActivity.class, web).setup().get();
        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertNotNull(webView);
        String url = null;
        for (int i = 0; i < 100 && url == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            url = shadowOf(webView).getLastLoadedUrl();
        }
        assertEquals("file://" + new File(context.getFilesDir(), "www/index.html").getAbsolutePath()
                + "?webAction=" + web.getStringExtra("com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION")
                + "&stateGo=GCM_SET41_LocationPick&platform=android", url);

        // The web app stores the picked position, then hands back to the app.
        InjectorUtils.getPrivateSharedPreference(context).edit().putString("userLocation", "37.5665,126.978").apply();
        activity.mCordovaInterfaceHandler.obtainMessage(1000, new NotifyResultData("GOTO_NATIVE")).sendToTarget();
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        JsonObject saved = server.getHome("home-1");
        assertEquals("37.5665,126.978", saved.get("homeLatLng").getAsString());
        assertEquals("Seoul", saved.get("homeLocation").getAsString());
        assertEquals("226081", saved.get("homeCityCode").getAsString());
    }
}
