package com.misalor.nuts.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.stateData.WeatherStateData;
import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Turns repository weather state into WeatherViewData for display.
 */
public class WeatherViewModel extends ViewModel {
    private final Context mContext;
    private final WeatherRepository repo;

    public WeatherViewModel(Context context) {
        // Holds the application context so the ViewModel does not keep an Activity alive.
        mContext = context.getApplicationContext();
        repo = InjectorUtils.getWeatherRepository(context);
    }

    /**
     * Returns emptyValue when isEmpty, so a default record shows "-" rather than a real-looking 0.
     */
    private String formatValue(int value, String emptyValue, boolean isEmpty) {
        return !isEmpty ? String.format("%s", value) : emptyValue;
    }

    private WeatherViewData toWeatherViewData(WeatherStateData data) {
        final AppConfiguration appConfiguration = InjectorUtils.getConfigurationRepository(mContext).getAppConfigurationOrDefault();

        // US uses Fahrenheit, everywhere else Celsius
        double temperature = "US".equals(appConfiguration.country()) ? data.imperialTemperatureValue() : data.metricTemperatureValue();
        int temperatureIcon = "US".equals(appConfiguration.country()) ? R.drawable.home_img_weather_info_fahrenheit_2 : R.drawable.home_img_weather_info_degrees_2;

        // Only a record equal to WeatherStateData.EMPTY counts as default; any other data, even
        // with zero readings, is shown as numbers.
        boolean isDefaultData = data.equals(WeatherStateData.EMPTY);

        // Rounds half up before formatting, e.g. 21.5 becomes "22" and -0.5 becomes "0".
        final String tempValue = formatValue((int) Math.round(temperature), WeatherViewData.EMPTY.tempValue(), isDefaultData);
        final String humidity = formatValue(data.humidityValue(), WeatherViewData.EMPTY.humidity(), isDefaultData);
        final int weatherIcon = convertWeatherIcon(data.weatherIconValue(), data.isDayTimeValue());

        return WeatherViewData.builder()
                .weatherText(data.weatherTextValue())
                .tempValue(tempValue)
                .tempUnit(temperatureIcon)
                .humidity(humidity)
                .weatherIcon(weatherIcon)
                .locationIcon(getLocationIcon(data.userLocationValue()))
                .locationText(data.locationValue())
                .link_address(data.link_addressValue())
                .build();
    }

    public LiveData<WeatherViewData> getStatus(Context context) {
        // Each repository emission is remapped, reading the app configuration again, so a country
        // change applies on the next update.
        return Transformations.map(repo.getObservableStatus(context), this::toWeatherViewData);
    }

    private int getLocationIcon(boolean isUserLocation) {
        return isUserLocation ? R.drawable.home_img_weather_info_home : R.drawable.home_img_weather_info_location;
    }

    /**
     * Day and night get different drawables only for some types; the rest use one image either
     * way.
     */
    private int convertWeatherIcon(int weatherIcon, boolean isDayTime) {
        WeatherType type = WeatherType.valueOf(weatherIcon);
        switch (type) {
            case SUNNY:
                return isDayTime ? R.drawable.clear_sunny : R.drawable.clear_night;
            case MOSTLY_CLOUD:
                return isDayTime ? R.drawable.mostly_cloud_am : R.drawable.mostly_cloud_pm;
            case FOGGY:
                return R.drawable.foggy;
            case CLOUDY:
                return R.drawable.cloudy;
            case CLEAR_RAIN:
                return isDayTime ? R.drawable.clear_rain : R.drawable.clear_rain_night;
            case CLEAR_SNOW:
                return isDayTime ? R.drawable.clear_snow : R.drawable.clear_snow_night;
            case CLEAR_RAIN_SNOW:
                return isDayTime ? R.drawable.clear_rain_snow : R.drawable.clear_rain_snow_night;
            case RAIN:
                return R.drawable.rain;
            case SNOW:
                return R.drawable.snow;
            case RAIN_SNOW:
                return R.drawable.rain_snow;
            case THUNDER:
                return R.drawable.thunder;
            case FLURRIES:
                return R.drawable.hail;
            case HOT:
                return isDayTime ? R.drawable.hot_am : R.drawable.hot_pm;
            case COLD:
                return R.drawable.cold;
            case WINDY:
                return R.drawable.windy;
            default:
                // Not reached while every WeatherType has a case above.
                return R.drawable.mostly_cloud_pm;
        }
    }

    public enum WeatherType {
        SUNNY,
        MOSTLY_CLOUD,
        FOGGY,
        CLOUDY,
        CLEAR_RAIN,
        CLEAR_SNOW,
        CLEAR_RAIN_SNOW,
        RAIN,
        SNOW,
        RAIN_SNOW,
        THUNDER,
        FLURRIES,
        HOT,
        COLD,
        WINDY;

        // maps the numeric weather icon code to a weather type
        public static WeatherType valueOf(int iconCode) {
            switch (iconCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 33:
                case 34:
                case 35:
                    return SUNNY;
                case 5:
                case 6:
                case 36:
                case 37:
                case 38:
                    return MOSTLY_CLOUD;
                case 7:
                case 8:
                    return CLOUDY;
                case 11:
                    return FOGGY;
                case 12:
                case 18:
                case 26:
                    return RAIN;
                case 13:
                case 14:
                case 39:
                case 40:
                case 43:
                    return CLEAR_RAIN;
                case 15:
                case 16:
                case 17:
                case 41:
                case 42:
                    return THUNDER;
                case 19:
                    return FLURRIES;
                case 20:
                case 21:
                case 44:
                    return CLEAR_RAIN_SNOW;
                case 22:
                case 24:
                case 25:
                    return SNOW;
                case 23:
                    return CLEAR_SNOW;
                case 29:
                    return RAIN_SNOW;
                case 30:
                    return HOT;
                case 31:
                    return COLD;
                case 32:
                    return WINDY;
                default:
                    return MOSTLY_CLOUD;
            }
        }
    }

}
