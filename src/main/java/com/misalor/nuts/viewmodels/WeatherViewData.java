package com.misalor.nuts.viewmodels;

import com.google.auto.value.AutoValue;
import com.misalor.nuts.R;

/**
 * Display-ready weather values for the home screen; tempUnit, weatherIcon and locationIcon hold
 * drawable resource ids, not numbers to show.
 */
@AutoValue
public abstract class WeatherViewData {

    public abstract String weatherText();

    public abstract String tempValue();

    public abstract int tempUnit();

    public abstract String humidity();

    public abstract int weatherIcon();

    public abstract int locationIcon();

    public abstract String locationText();

    public abstract String link_address();


    public static Builder builder() {
        return new AutoValue_WeatherViewData.Builder();
    }

    /**
     * Placeholder shown before real data arrives; its "-" tempValue and humidity are also reused
     * by WeatherViewModel as the text for missing values.
     */
    public static final WeatherViewData EMPTY = WeatherViewData.builder()
            .weatherText("")
            .tempValue("-")
            .tempUnit(R.drawable.home_img_weather_info_degrees_2)
            .humidity("-")
            .weatherIcon(R.drawable.mostly_cloud_am)
            .locationIcon(R.drawable.home_img_weather_info_location)
            .locationText("")
            .link_address("")
            .build();

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder weatherText(String weatherText);

        public abstract Builder tempValue(String tempValue);

        public abstract Builder tempUnit(int tempUnit);

        public abstract Builder humidity(String humidity);

        public abstract Builder weatherIcon(int weatherIcon);

        public abstract Builder locationIcon(int locationIcon);

        public abstract Builder locationText(String locationText);

        public abstract Builder link_address(String link_address);

        public abstract WeatherViewData build();
    }
}
