package com.misalor.nuts.repository.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.WeatherUtils;

/**
 * The device's place. Each update is kept as the user's place ("userLocation") and refreshes the
 * weather.
 */
public class LocationLiveData extends LiveData<Location> {
    private static LocationLiveData instance;

    private final Context context;

    private LocationLiveData(Context context) {
        this.context = context;
    }

    public static synchronized LocationLiveData getInstance(Context context) {
        if (instance == null) {
            // The application context keeps this process-wide instance from holding an activity.
            instance = new LocationLiveData(context.getApplicationContext());
        }
        return instance;
    }

    /** Asks for the last known place; does nothing without the location permission. */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates() {
        // Either fine or coarse location is enough; the check here is why the lint warning is
        // suppressed.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        // Only the last known place is asked for, once; a null place (none known) is ignored and
        // the saved place stays.
        client.getLastLocation().addOnSuccessListener(location -> {
            if (location != null) {
                onLocation(location);
            }
        });
    }

    void onLocation(Location location) {
        // Saved as "lat,lng" before the weather refresh: apply() updates the in-memory preferences
        // at once, so the fetch reads this place.
        InjectorUtils.getPrivateSharedPreference(context).edit()
                .putString(WeatherUtils.USER_LOCATION, location.getLatitude() + "," + location.getLongitude()).apply();
        postValue(location);
        InjectorUtils.getWeatherRepository(context).updateWeatherData();
    }
}
