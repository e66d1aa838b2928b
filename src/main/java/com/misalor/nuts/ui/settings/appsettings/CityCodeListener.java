package com.misalor.nuts.ui.settings.appsettings;

/**
 * Told the result of looking up the weather city of a location.
 */
public interface CityCodeListener {
    /** The city's code and the location's name. */
    void onSuccess(String cityCode, String homeLocation);

    /**
     * A network failure, an HTTP error, or a reply that could not be read.
     */
    void onError(Throwable throwable);

    /** The lookup ended without a city. */
    void onComplete();
}
