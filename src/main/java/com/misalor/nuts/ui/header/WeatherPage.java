package com.misalor.nuts.ui.header;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.misalor.nuts.R;
import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.WeatherUtils;
import com.misalor.nuts.viewmodels.WeatherViewData;
import com.misalor.nuts.viewmodels.WeatherViewModel;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Header page that observes {@link WeatherViewModel} and shows the current weather, or a hint
 * when location settings are off. Weather data is refreshed periodically by a timer.
 * Inflated view - weather_view.xml.
 */
public class WeatherPage {
    /**
     * Request code shared by the settings resolution dialog and the system location settings
     * screen, so one result handler serves both.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 300;
    @BindView(R.id.weather_view)
    LinearLayout weatherView;

    @BindView(R.id.default_description)
    LinearLayout defaultDescription;

    @BindView(R.id.default_description_text)
    TextView defaultDescriptionText;

    @BindView(R.id.temp_hum_layout)
    LinearLayout tempHumLayout;

    @BindView(R.id.description)
    TextView weatherText;

    @BindView(R.id.tem_value)
    TextView tempValue;

    @BindView(R.id.tem_degree)
    ImageView tempUnit;

    @BindView(R.id.hum_value)
    TextView humidity;

    @BindView(R.id.weather_mark)
    ImageView weatherIcon;

    @BindView(R.id.location_icon)
    ImageView locationIcon;

    @BindView(R.id.weather_info_location)
    LinearLayout locationLayout;

    @BindView(R.id.location_value)
    TextView location;

    @BindView(R.id.accuweather_icon)
    ImageView accuweatherIcon;

    private final Context context;
    private final AppCompatActivity activity;

    /**
     * Starts as EMPTY, never null, so getLayout can bind before the first LiveData value arrives.
     */
    private WeatherViewData weatherViewData = WeatherViewData.EMPTY;
    private LiveData<WeatherViewData> weatherLiveData;
    private CountDownTimer weatherTimer;
    private final WeatherRepository weatherRepository;
    private final ActionListener actionListener;
    private ResolvableApiException resolvableException;

    WeatherPage(Context context, ActionListener actionListener) {
        Timber.d("call weather page");
        // The cast requires context to be an AppCompatActivity; any other context throws here.
        this.activity = (AppCompatActivity) context;
        this.context = context;
        this.actionListener = actionListener;
        this.weatherRepository = InjectorUtils.getWeatherRepository(context);
        observeWeatherStatus(context);
    }

    /**
     * 초기화할 때만 호출
     *
     * @param context activity context, also used as the LifecycleOwner
     */
    private void observeWeatherStatus(Context context) {
        // Called once from the constructor; calling it again would add a second observer.
        weatherLiveData = new WeatherViewModel(context).getStatus(context);

        // The context is also used as the LifecycleOwner, so observation stops when that activity
        // is destroyed.
        weatherLiveData.observe(((LifecycleOwner) context), this::updateWeatherView);
    }

    private void updateWeatherView(WeatherViewData viewData) {
        // Null from LiveData is treated like EMPTY so the equals checks below cannot throw.
        if (viewData == null) {
            viewData = WeatherViewData.EMPTY;
        }

        // Stored first, so the location check below decides on this data and not the last.
        weatherViewData = viewData;
        // Views are only touched after getLayout has bound them; before that the data is just
        // stored for getLayout to show.
        if (weatherView != null && !viewData.equals(WeatherViewData.EMPTY)) {
            checkLocationState();
            bindWeatherData(viewData);
        }

        // 1 * 60 * 10 * 1000 = 600,000 ms, i.e. a refresh ten minutes after each update. Each
        // update restarts the countdown, so the refresh only fires after ten minutes without new
        // data.
        startWeatherTimer(1 * 60 * 10 * 1000);
    }


    /**
     * Inflates the weather view into the parent, binds the views and shows the last known
     * weather data.
     *
     * @return layoutView
     */
    public Object getLayout(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false and the view is added by hand, so the inflated layout itself, not
        // the parent, is returned.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.weather_view, parent, false);
        parent.addView(layout);
        // Binding must come before any view access below.
        ButterKnife.bind(this, layout);
        defaultDescriptionText.setText("");
        // Shows the hint layout first; checkLocationState may switch to weather info,
        // synchronously or once the settings check returns.
        showDefaultDescription();
        checkLocationState();
        bindWeatherData(weatherViewData);

        return layout;
    }

    /**
     * Without a stored user location, the device's location settings decide what is shown. Play
     * Services devices use the asynchronous settings check; others read the provider flags
     * directly.
     */
    private void checkLocationState() {
        if (!WeatherUtils.isUserLocationExist(InjectorUtils.getPrivateSharedPreference(context))) {
            if (FeatureUtils.isSupportGooglePlayServices(context)) {
                requestLocationSettings(context);
            } else {
                checkGpsProviders(context);
            }
        } else {
            showWeatherInfo();
        }
    }

    private void bindWeatherData(WeatherViewData viewData) {
        weatherText.setText(viewData.weatherText());
        tempValue.setText(viewData.tempValue());
        StringBuilder contentDescTemp = new StringBuilder();
        contentDescTemp.append(context.getResources().getString(R.string.CP_LABEL_TEMP_W));
        contentDescTemp.append(", ");
        contentDescTemp.append(viewData.tempValue());
        tempValue.setContentDescription(contentDescTemp.toString());
        tempUnit.setImageResource(viewData.tempUnit());
        humidity.setText(viewData.humidity());
        locationIcon.setImageResource(viewData.locationIcon());
        location.setText(viewData.locationText());

        locationLayout.setContentDescription(String.format(context.getResources()
                        .getString(R.string.CP_LABEL_CHANGE_LOCATION),
                viewData.locationText()));

        // Listeners are re-set on every bind; the lambdas below capture this viewData, so the icon
        // links follow the latest data.
        locationLayout.setOnClickListener(this::onLocationClicked);

        String accuTalkBackDescription = String.format(context.getResources()
                .getString(R.string.CP_LABEL_LINK_TO), context.getResources()
                .getString(R.string.CP_LABEL_GO_ACCUWEATHER_BUTTON));
        weatherIcon.setImageResource(viewData.weatherIcon());
        weatherIcon.setContentDescription(viewData.weatherText() + ", " + accuTalkBackDescription);
        accuweatherIcon.setContentDescription(accuTalkBackDescription);

        weatherView.setOnClickListener(this::onWeatherViewClicked);
        weatherIcon.setOnClickListener(v -> onWeatherIconClicked(viewData, v));
        accuweatherIcon.setOnClickListener(v -> onAccuweatherIconClicked(viewData, v));
    }

    private void onLocationClicked(View view) {
        actionListener.onGoLocationPickPage();
    }

    private void onWeatherViewClicked(View view) {
        // With an empty link, a tap on the weather view opens nothing once weather is shown. While
        // the hint is visible it still leads to the location settings.
        handleLinkClick("");
    }

    private void onWeatherIconClicked(WeatherViewData viewData, View view) {
        handleLinkClick(viewData.link_address());
    }

    private void onAccuweatherIconClicked(WeatherViewData viewData, View view) {
        handleLinkClick(viewData.link_address());
    }

    private void handleLinkClick(String viewData) {
        // A GONE hint means weather is shown, so taps open the link. Otherwise a tap is a prompt
        // to enable location.
        if (defaultDescription.getVisibility() == View.GONE) {
            openLink(viewData);
        } else if (resolvableException != null && !isLocationSettingDisplayed()) {
            resolveLocationSettings();
        } else {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            activity.startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
        }
    }

    private void openLink(String viewData) {
        // Empty or null links are ignored rather than parsed into an invalid Uri.
        if (TextUtils.isEmpty(viewData)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewData));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.d("No app can handle %s", viewData);
        }
    }

    private void requestLocationSettings(Context context) {
        LocationRequest settingsRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(TimeUnit.MINUTES.toMillis(15));

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(settingsRequest);

        // Asks Play Services to show the resolution dialog even when the user declined it before.
        builder.setAlwaysShow(true);

        LocationServices.getSettingsClient(context).checkLocationSettings(builder.build())
                .addOnSuccessListener(this::onLocationSettingsSuccess)
                .addOnFailureListener(this::onLocationSettingsFailure);
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse response) {
        // All location settings are satisfied.
        if (isEmptyWeather(weatherViewData)) {
            defaultDescriptionText.setText(R.string.loading_weather_info);
            showDefaultDescription();
        } else {
            showWeatherInfo();
        }
    }

    private void onLocationSettingsFailure(Exception e) {
        // Only resolvable failures show the prompt. Other failures leave the current visibility
        // unchanged.
        if (e instanceof ResolvableApiException) {
            defaultDescriptionText.setText(R.string.CP_TURN_ON_GPS_FOR_WEATHER_INFO_S);
            // Kept so a later tap can open the resolution dialog.
            resolvableException = (ResolvableApiException) e;
            showDefaultDescription();
        }
    }

    private void checkGpsProviders(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both the network and GPS providers must be enabled; a missing LocationManager counts as
        // disabled.
        if (locationManager != null && locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER)) {
            if (isEmptyWeather(weatherViewData)) {
                defaultDescriptionText.setText(R.string.loading_weather_info);
                showDefaultDescription();
            } else {
                showWeatherInfo();
            }
        } else {
            defaultDescriptionText.setText(R.string.CP_TURN_ON_GPS_FOR_WEATHER_INFO_S);
            showDefaultDescription();
        }
    }

    /**
     * Compares only text, temperature and humidity with EMPTY, so data with only other fields set
     * still counts as empty.
     */
    private boolean isEmptyWeather(WeatherViewData viewData) {
        return viewData.weatherText().equals(WeatherViewData.EMPTY.weatherText())
                && viewData.tempValue().equals(WeatherViewData.EMPTY.tempValue())
                && viewData.humidity().equals(WeatherViewData.EMPTY.humidity());
    }

    private void showWeatherInfo() {
        weatherText.setVisibility(View.VISIBLE);
        tempHumLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
        defaultDescription.setVisibility(View.GONE);
    }

    private void showDefaultDescription() {
        weatherText.setVisibility(View.GONE);
        tempHumLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);
        defaultDescription.setVisibility(View.VISIBLE);
    }


    private void startWeatherTimer(long duration) {
        cancelWeatherTimer();
        // The one-second tick interval is unused; only onFinish matters.
        weatherTimer = new CountDownTimer(duration, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Timber.d("Timer is Finished, update weather data");
                // The new data reaches updateWeatherView through the LiveData, which starts the
                // next timer.
                weatherRepository.updateWeatherData();
            }
        };
        weatherTimer.start();
    }

    private void cancelWeatherTimer() {
        if (weatherTimer != null) {
            weatherTimer.cancel();
            weatherTimer = null;
        }
    }

    /**
     * Must be called by the owner; otherwise a pending timer can still fire after the page is
     * gone.
     */
    public void onDestroy() {
        cancelWeatherTimer();
    }

    private void resolveLocationSettings() {
        try {
            resolvableException.startResolutionForResult(activity,
                    REQUEST_LOCATION_SETTINGS);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private boolean isLocationSettingDisplayed() {
        SharedPreferences pref = InjectorUtils.getPrivateSharedPreference(context);
        return pref.getBoolean("location_setting_displayed", false);
    }
}
