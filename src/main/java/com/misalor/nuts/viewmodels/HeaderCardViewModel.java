package com.misalor.nuts.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.database.entities.stateData.WeatherStateData;
import com.misalor.nuts.repository.NoticeRepository;
import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Supplies the header notices and a weather-based page colour.
 */
public class HeaderCardViewModel extends ViewModel {

    private final Context context;
    private final NoticeRepository noticeRepository;
    private final WeatherRepository weatherRepository;

    public HeaderCardViewModel(Context context) {
        this.context = context;

        this.noticeRepository = InjectorUtils.getNoticeRepository(context);
        this.weatherRepository = InjectorUtils.getWeatherRepository(context);
    }

    public LiveData<List<Notice>> getNoticeList() {
        return noticeRepository.getNoticeList(context);
    }

    public LiveData<PageColor> getPageColor() {
        // Recomputed on every weather update. A null state maps to a null PageColor, which
        // observers must handle.
        return Transformations.map(weatherRepository.getObservableStatus(context), this::toPageColor);
    }

    @Nullable
    private PageColor toPageColor(WeatherStateData weatherStateData) {
        if (weatherStateData == null) {
            return null;
        }

        // The action bar colour is the gradient's start colour, so the bar blends into the top of
        // the background.
        int actionBarColor = getStartColor(weatherStateData.weatherIconValue(), weatherStateData.isDayTimeValue());
        GradientDrawable backgroundColor = createGradient(weatherStateData.weatherIconValue(), weatherStateData.isDayTimeValue());

        return PageColor.builder().actionBarColor(actionBarColor).backgroundColor(backgroundColor).build();
    }

    private int getStartColor(int weatherIcon, boolean isDayTime) {
        return getGradientColors(context, weatherIcon, isDayTime)[0];
    }

    /**
     * Returns {start, end}. The listed sunny-type weathers use the sunny palette, and every other
     * type uses the cloud palette. isDayTime true picks the day colours, false the night colours.
     */
    public static int[] getGradientColors(Context context, int weatherIcon, boolean isDayTime) {
        WeatherViewModel.WeatherType weatherType = WeatherViewModel.WeatherType.valueOf(weatherIcon);
        int start_color, end_color;

        switch (weatherType) {
            case SUNNY:
            case MOSTLY_CLOUD:
            case CLEAR_RAIN:
            case CLEAR_RAIN_SNOW:
            case CLEAR_SNOW:
            case HOT:
                if (isDayTime) {
                    start_color = context.getResources().getColor(R.color.weather_gradient_sunny_start);
                    end_color = context.getResources().getColor(R.color.weather_gradient_sunny_end);
                } else {
                    start_color = context.getResources().getColor(R.color.weather_gradient_sunny_night_start);
                    end_color = context.getResources().getColor(R.color.weather_gradient_sunny_night_end);
                }
                break;
            default:
                if (isDayTime) {
                    start_color = context.getResources().getColor(R.color.weather_gradient_cloud_start);
                    end_color = context.getResources().getColor(R.color.weather_gradient_cloud_end);
                } else {
                    start_color = context.getResources().getColor(R.color.weather_gradient_cloud_night_start);
                    end_color = context.getResources().getColor(R.color.weather_gradient_cloud_night_end);
                }
                break;
        }
        return new int[]{ start_color, end_color };
    }

    private GradientDrawable createGradient(int weatherIcon, boolean isDayTime) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // The default GradientDrawable orientation applies, with start as the first colour.
        gradientDrawable.setColors(getGradientColors(context, weatherIcon, isDayTime));
        return gradientDrawable;
    }

    public void updateAmazonPage(boolean isReady) {
        noticeRepository.updateAmazonPage(isReady);
    }
}
