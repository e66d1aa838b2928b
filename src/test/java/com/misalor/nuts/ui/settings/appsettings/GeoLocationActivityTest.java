package com.misalor.nuts.ui.settings.appsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.backend.BackendServer;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home's location, picked on its screen as the home management screen opens it: the place
 * searched for is shown on the map, and saving stores its position, address and weather city on
 * the home at the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GeoLocationActivityTest.PlayServicesPresent.class, GeoLocationActivityTest.DeviceGeocoder.class})
public class GeoLocationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    /** A device with Play services, which Robolectric's has not. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** The device's geocoder: knows the addresses of the test, by position and by name. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final List<Address> ADDRESSES = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : ADDRESSES) {
                if (Math.abs(address.getLatitude() - latitude) < 1e-4 && Math.abs(address.getLongitude() - longitude) < 1e-4) {
                    found.add(address);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address address : ADDRESSES) {
                if (address.getFeatureName().contains(name)) {
                    found.add(address);
                }
            }
            return found;
        }
    }

    /** The Maps renderer's side of a map, which needs Play services: markers keep their position. */
    private static Object mapPart(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> returns = method.getReturnType();
            if (method.getName().equals("addMarker")) {
                MarkerOptions options = (MarkerOptions) args[0];
                return Proxy.newProxyInstance(returns.getClassLoader(), new Class<?>[]{returns}, (marker, m, a) ->
                        m.getName().equals("getPosition") ? options.getPosition() : defaultAnswer(m.getReturnType(), a));
            }
            if (method.getName().equals("getUiSettings")) {
                return mapPart(returns);
            }
            return defaultAnswer(returns, args);
        });
    }

    private static Object defaultAnswer(Class<?> returns, Object[] args) {
        if (returns == IObjectWrapper.class) {
            return ObjectWrapper.wrap(args != null && args.length > 0 ? args[0] : new Object());
        }
        if (returns == boolean.class) {
            return false;
        }
        if (returns == int.class) {
            return 0;
        }
        if (returns == float.class) {
            return 0f;
        }
        return null;
    }

    /** Play services' map factories (camera moves, marker icons), as the Maps SDK sets them up. */
    private static void initializeMapFactories() throws Exception {
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method method : factory.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInterface() && method.getReturnType() == void.class) {
                    method.invoke(null, mapPart(method.getParameterTypes()[0]));
                }
            }
        }
    }

    @Before
    public void startServer() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        String mode = modes.getServerMode().backendMode;
        modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        modes.setServerUrl(ServerType.WEATHER_SERVER, mode, server.url());
        initializeMapFactories();
    }

    @After
    public void stopServer() {
        server.stop();
        DeviceGeocoder.ADDRESSES.clear();
    }

    /** Opens the screen for home-1, as the home management screen (or a web page) does, and picks City Hall. */
    private GeoLocationActivity pickCityHall(boolean fromWeb) throws Exception {
        JsonObject stored = new JsonObject();
        stored.addProperty("homeId", "home-1");
        stored.addProperty("homeName", "Home");
        server.putHome(stored);
        Address hall = new Address(Locale.US);
        hall.setFeatureName("Seoul City Hall");
        hall.setAddressLine(0, "110 Sejong-daero, Jung-gu, Seoul");
        hall.setLatitude(37.5665);
        hall.setLongitude(126.978);
        DeviceGeocoder.ADDRESSES.add(hall);

        HomeInfo home = new HomeInfo();
        home.homeId = "home-1";
        home.homeName = "Home";
        Intent intent = new Intent(context, GeoLocationActivity.class).putExtra("HOME_INFO", home)
                .putExtra("REQ_KEY_FROM_WEB", fromWeb);
        GeoLocationActivity activity = Robolectric.buildActivity(GeoLocationActivity.class, intent).setup().get();
        activity.onMapReady(new GoogleMap((IGoogleMapDelegate) mapPart(IGoogleMapDelegate.class)));

        EditText search = (EditText) activity.getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment).getView();
        search.setText("City Hall");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Seoul City Hall", search.getText().toString());
        Button save = activity.findViewById(R.id.geo_savebtn);
        assertTrue(save.isEnabled());
        save.performClick();
        return activity;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void waitForFinish(GeoLocationActivity activity) throws Exception {
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchedPlaceIsSavedAsTheHomesLocationAndCity() throws Exception {
        JsonObject city = new JsonObject();
        city.addProperty("key", "226081");
        city.addProperty("name", "Seoul");
        city.addProperty("enName", "Seoul");
        server.putCity("37.5665,126.978", city);

        GeoLocationActivity activity = pickCityHall(false);
        waitForFinish(activity);
        assertTrue(activity.isFinishing());
        JsonObject saved = server.getHome("home-1");
        assertEquals("37.5665,126.978", saved.get("homeLatLng").getAsString());
        assertEquals("110 Sejong-daero, Jung-gu, Seoul", saved.get("homeLocation").getAsString());
        assertEquals("226081", saved.get("homeCityCode").getAsString());
    }

    /** A web page that asked for the place gets its position and weather city back. */
    @Test
    public void searchedPlaceIsHandedBackToTheWebWithItsCity() throws Exception {
        JsonObject city = new JsonObject();
        city.addProperty("key", "226081");
        city.addProperty("name", "서울");
        city.addProperty("enName", "Seoul");
        server.putCity("37.5665,126.978", city);

        GeoLocationActivity activity = pickCityHall(true);
        waitForFinish(activity);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("37.5665", result.getStringExtra("latitude"));
        assertEquals("226081", result.getStringExtra("cityKey"));
        assertEquals("Seoul", result.getStringExtra("cityEnglishName"));
        assertEquals("서울", result.getStringExtra("cityLocalizedName"));
    }

    /** Where the weather server knows no city, the screen stays with its failure dialog and the home is left as it was. */
    @Test
    public void placeWithoutWeatherCityIsNotSaved() throws Exception {
        GeoLocationActivity activity = pickCityHall(false);
        String failure = context.getString(R.string.CP_UX30_HOME_FAILED_TO_SAVE_GEOLOCATION);
        Dialog shown = null;
        for (int i = 0; i < 250 && (shown == null || !shows(shown.getWindow().getDecorView(), failure)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            shown = ShadowDialog.getLatestDialog();
        }
        assertTrue(shown.isShowing() && shows(shown.getWindow().getDecorView(), failure));
        assertFalse(activity.isFinishing());
        assertFalse(server.getHome("home-1").has("homeLatLng"));
    }

    /** Where the weather server can't be reached, the screen stays with its failure dialog and the home is left as it was. */
    @Test
    public void placeWhoseCityLookupFailsIsNotSaved() throws Exception {
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        modes.setServerUrl(ServerType.WEATHER_SERVER, modes.getServerMode().backendMode, null);
        GeoLocationActivity activity = pickCityHall(false);
        String failure = context.getString(R.string.CP_UX30_HOME_FAILED_TO_SAVE_GEOLOCATION);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), failure));
        assertFalse(activity.isFinishing());
        assertFalse(server.getHome("home-1").has("homeLatLng"));
    }
}
