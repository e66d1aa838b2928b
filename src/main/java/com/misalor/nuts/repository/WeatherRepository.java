package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.stateData.WeatherStateData;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.WeatherApi;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.utils.WeatherUtils;
import com.misalor.nuts.viewmodels.HeaderCardViewModel;

import java.io.IOException;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The weather at the user's place (or else the current home's) from the weather server.
 */
public class WeatherRepository {
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Starts as WeatherStateData.EMPTY so observers get a value before the first fetch ends.
     */
    private final MutableLiveData<WeatherStateData> weather = new MutableLiveData<>(WeatherStateData.EMPTY);

    public WeatherRepository(Context context) {
        this.context = context;
        preferences = InjectorUtils.getPrivateSharedPreference(context);
    }

    public LiveData<WeatherStateData> getObservableStatus(Context context) {
        return weather;
    }

    /** The colour below the header for the weather now: the end of the header's gradient. */
    public LiveData<Integer> getWeatherColor(Context context) {
        // A null state maps to a null colour; index 1 is the end colour of the header gradient for
        // this icon and time of day.
        return Transformations.map(weather, data -> data == null ? null
                : HeaderCardViewModel.getGradientColors(context, data.weatherIconValue(), data.isDayTimeValue())[1]);
    }

    /** Fetches the weather in the background; the state stays as it was when that fails. */
    public void updateWeatherData() {
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            WeatherStateData data = fetch();
            // A failed fetch posts nothing, so observers keep the last weather they had.
            if (data != null) {
                // postValue because this runs on a pool thread.
                weather.postValue(data);
            }
        });
    }

    /** The weather now, read from the weather server; null without a place or an answer. */
    WeatherStateData fetch() {
        // The device's saved place comes first; userLocation records whether the answer is for it
        // (false when the home's place was used).
        boolean userLocation = true;
        String[] location = WeatherUtils.parseLocation(preferences.getString(WeatherUtils.USER_LOCATION, ""));
        if (location == null) {
            userLocation = false;
            // The home lookup runs in the pool thread that called fetch.
            HomeInfo home = InjectorUtils.getHomeInfoRepository(context).getCurrentHomeInfo();
            location = home == null ? null : WeatherUtils.parseLocation(home.homeLatLng);
        }
        if (location == null) {
            return null;
        }
        WeatherApi api = NetworkModule.getInstance(context).create(WeatherApi.class, ServerType.WEATHER_SERVER);
        try {
            // execute() blocks until the answer arrives, so fetch must never run on the main
            // thread.
            Response<ResponseBody> response = api.getCurrentWeather(location[0], location[1],
                    Locale.getDefault().toLanguageTag()).execute();
            // Retrofit gives a null body for an unsuccessful answer, which ends as null here;
            // string() reads the body once and closes it.
            JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
            if (result == null) {
                return null;
            }
            // Absent numbers become 0, and an absent isDayTime counts as daytime.
            return WeatherStateData.builder()
                    .weatherTextValue(string(result, "weatherText"))
                    .metricTemperatureValue(result.has("metricTemperature") ? result.get("metricTemperature").getAsDouble() : 0)
                    .imperialTemperatureValue(result.has("imperialTemperature") ? result.get("imperialTemperature").getAsDouble() : 0)
                    .humidityValue(result.has("humidity") ? result.get("humidity").getAsInt() : 0)
                    .weatherIconValue(result.has("weatherIcon") ? result.get("weatherIcon").getAsInt() : 0)
                    .locationValue(string(result, "location"))
                    .link_addressValue(string(result, "link"))
                    .isDayTimeValue(!result.has("isDayTime") || result.get("isDayTime").getAsBoolean())
                    .userLocationValue(userLocation)
                    .build();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers values of the wrong JSON type, since the getAs calls
            // throw on them.
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        // An absent field and a JSON null both read as "".
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }
}
