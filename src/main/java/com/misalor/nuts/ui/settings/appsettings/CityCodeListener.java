package com.misalor.nuts.ui.settings.appsettings;

import com.misalor.nuts.network.WeatherApi;

/**
 * Told the result of looking up the weather city of a location.
 */
public interface CityCodeListener {
    /** The city's code and the location's name. */
    void onSuccess(String cityCode, String homeLocation);

    /** The city found, told just before onSuccess. */
    default void onCity(WeatherApi.City city) {
    }

    void onError(Throwable throwable);

    /** The lookup ended without a city. */
    void onComplete();
}
