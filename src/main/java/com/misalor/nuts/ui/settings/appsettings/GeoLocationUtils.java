package com.misalor.nuts.ui.settings.appsettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.WeatherApi;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Location helpers of the home location screens: location requests and the GPS check, the
 * address of a position, and the weather city of a position.
 */
public class GeoLocationUtils {
    private static final String PREF_LOCATION_SETTING_DIALOG_DISPLAYED = "location_setting_dialog_displayed";

    /** Told whether the location settings allow a location fix; payload is the settings response or the failure. */
    public interface GpsStatusCallback {
        Object onResult(boolean status, Object payload);
    }

    public static LocationRequest createLocationRequest() {
        return LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(10000)
                .setFastestInterval(5000);
    }

    @SuppressLint("MissingPermission")
    public static void startLocation(LocationCallback callback, FusedLocationProviderClient client, LocationRequest request) {
        if (client != null && callback != null) {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper());
        }
    }

    /** Checks the location settings for request; the callback gets (true, response) or (false, failure). */
    public static void getGpsStatus(Activity activity, LocationRequest request, GpsStatusCallback callback) {
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(request).build();
        LocationServices.getSettingsClient(activity).checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, response -> callback.onResult(true, response))
                .addOnFailureListener(activity, e -> callback.onResult(false, e));
    }

    public static void checkGpsStatus(Activity activity, LocationRequest request, GpsStatusCallback callback) {
        getGpsStatus(activity, request, callback);
    }

    /** The street address of a position; throws when there is none. */
    public static String getAddress(Context context, LatLng latLng) throws IOException {
        List<Address> addresses = new Geocoder(context, Locale.getDefault())
                .getFromLocation(latLng.latitude, latLng.longitude, 1);
        if (addresses == null || addresses.isEmpty()) {
            throw new IOException("no address for " + latLng);
        }
        Address address = addresses.get(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(' ');
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    /** The address as shown to the user: empty for a home without one. */
    public static String getDisplayAddress(String homeLocation) {
        if (TextUtils.isEmpty(homeLocation) || "null".equals(homeLocation)) {
            return "";
        }
        return homeLocation.trim();
    }

    /**
     * Whether the location settings dialog has been shown before; the first call records that it
     * is shown now, so the user is sent to the system settings after that.
     */
    public static boolean locationSettingDialogDisplayed(Context context) {
        boolean displayed = InjectorUtils.getPrivateSharedPreference(context).getBoolean(PREF_LOCATION_SETTING_DIALOG_DISPLAYED, false);
        if (!displayed) {
            InjectorUtils.getPrivateSharedPreference(context).edit().putBoolean(PREF_LOCATION_SETTING_DIALOG_DISPLAYED, true).apply();
        }
        return displayed;
    }

    /**
     * Looks up the weather city of a position on the weather server. The listener gets the
     * city, then its code and the location's name (the address given, else the city's name),
     * onComplete when the server knows no city there, or onError.
     */
    public static void updateCityCode(Context context, String latitude, String longitude, String address,
                                      CityCodeListener listener) {
        WeatherApi api = NetworkModule.getInstance(context).create(WeatherApi.class, ServerType.WEATHER_SERVER);
        api.getCity(latitude, longitude, Locale.getDefault().toLanguageTag()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onError(new IOException("city lookup failed: HTTP " + response.code()));
                    return;
                }
                try {
                    JsonElement result = JsonParser.parseString(response.body().string()).getAsJsonObject().get("result");
                    WeatherApi.City city = result == null || !result.isJsonObject() ? null
                            : new Gson().fromJson(result, WeatherApi.City.class);
                    if (city == null || TextUtils.isEmpty(city.key)) {
                        listener.onComplete();
                    } else {
                        listener.onCity(city);
                        listener.onSuccess(city.key, TextUtils.isEmpty(address) ? city.name : address);
                    }
                } catch (IOException | RuntimeException e) {
                    listener.onError(e);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onError(t);
            }
        });
    }
}
