package com.misalor.nuts.database.entities.stateData;

import com.google.auto.value.AutoValue;

/**
 * AutoValue generates AutoValue_WeatherStateData from this class's abstract accessors and Builder.
 */
@AutoValue
public abstract class WeatherStateData {
    /**
     * Shared placeholder built with every property set, so it passes build(); isDayTimeValue is
     * true and userLocationValue false.
     */
    public static final WeatherStateData EMPTY = WeatherStateData.builder()
            .weatherTextValue("")
            .metricTemperatureValue(0)
            .imperialTemperatureValue(0)
            .humidityValue(0)
            .weatherIconValue(0)
            .locationValue("")
            .link_addressValue("")
            .isDayTimeValue(true)
            .userLocationValue(false)
            .build();

    public abstract String weatherTextValue();

    public abstract double metricTemperatureValue();

    public abstract double imperialTemperatureValue();

    public abstract int humidityValue();

    public abstract int weatherIconValue();

    public abstract String locationValue();

    public abstract String link_addressValue();

    public abstract boolean isDayTimeValue();

    public abstract boolean userLocationValue();

    /**
     * Each call returns a new, empty builder; all nine setters must be called before build() will
     * succeed.
     */
    public static Builder builder() {
        return new AutoValue_WeatherStateData.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder weatherTextValue(String weatherTextValue);
        public abstract Builder metricTemperatureValue(double metricTemperatureValue);
        public abstract Builder imperialTemperatureValue(double imperialTemperatureValue);
        public abstract Builder humidityValue(int humidityValue);
        public abstract Builder weatherIconValue(int weatherIconValue);
        public abstract Builder locationValue(String locationValue);
        public abstract Builder link_addressValue(String link_addressValue);
        public abstract Builder isDayTimeValue(boolean isDayTimeValue);
        public abstract Builder userLocationValue(boolean userLocationValue);

        public abstract WeatherStateData build();
    }
}
