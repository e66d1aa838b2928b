package com.misalor.nuts.servicecard.cardview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.misalor.nuts.R;
import com.misalor.nuts.repository.WeatherRepository;
import com.misalor.nuts.ui.settings.appsettings.GeoLocationActivity;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.FirebaseUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.TimeUtils;
import com.misalor.nuts.utils.WeatherUtils;
import com.misalor.nuts.viewmodels.WeatherViewData;
import com.misalor.nuts.viewmodels.WeatherViewModel;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class WeatherCardView extends FrameLayout {

    private ResolvableApiException resolvable;

    /**
     * 600000 ms is 10 minutes between automatic weather refreshes.
     */
    private static final long UPDATE_INTERVAL = 600000; // 10 minute

    private CountDownTimer timer;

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

    private Context mContext;

    private LiveData<WeatherViewData> weatherStatus;

    private WeatherRepository repository;

    private AppCompatActivity mActivity;

    /**
     * Starts as EMPTY rather than null so updateView and isEMPTYData can read it before the first
     * LiveData value arrives.
     */
    private WeatherViewData weatherViewData = WeatherViewData.EMPTY;

    public WeatherCardView(Context context) {
        super(context);
        initView(context);
    }

    public WeatherCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WeatherCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }


    /**
     * This constructor does not call initView, so no layout is inflated, bound or observed and
     * every bound field stays null.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WeatherCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 날씨 및 위치 데이터를 Update 및 화면 새로고침
     */
    private void onWeatherDataChanged(Context context, WeatherViewData weatherViewData) {
        // A null emission is treated as EMPTY so the equality checks below cannot throw.
        if (weatherViewData == null) {
            weatherViewData = WeatherViewData.EMPTY;
        }
        if (weatherView != null && !weatherViewData.equals(WeatherViewData.EMPTY)) {
            checkGpsStatus();
            // With a stored user location the data is shown directly; otherwise it is shown only
            // if the network provider is on.
            if (isUserLocationExist()) {
                updateView(weatherViewData);
                showWeatherData();
            } else {
                if (!isLocationEnabled(context, LocationManager.NETWORK_PROVIDER)) {
                    Timber.d("location provider off weather is not show");
                } else {
                    updateView(weatherViewData);
                    showWeatherData();
                }
            }
        }
        // Runs for every emission, even EMPTY, so the countdown restarts from 10 minutes each time
        // new data arrives.
        timerSetting(UPDATE_INTERVAL);
        this.weatherViewData = weatherViewData;
    }

    private void onLocationSettingsSuccess(LocationSettingsResponse locationSettingsResponse) {
        // Reads the field, which is the last value stored by onWeatherDataChanged, not the value
        // now being handled.
        if (isEMPTYData(weatherViewData)) {
            defaultDescriptionText.setText(R.string.loading_weather_info);
            showDefaultDescription();
        } else {
            showWeatherData();
        }
    }

    private void checkGpsStatus() {
        // Location settings are checked only when there is no stored user location to fall back
        // on.
        if (!isUserLocationExist()) {
            if (FeatureUtils.isSupportGooglePlayServices(mContext)) {
                setGpsStatusListener(mContext);
            } else {
                setLocationProviderStatusListener(mContext);
            }
        }
    }

    private void displayLocationSettingDialog() {
        try {
            // 0x114 is the same request code used for the settings screen in onClickWeatherView.
            resolvable.startResolutionForResult(mActivity, 0x114);
        } catch (IntentSender.SendIntentException sendEx) {
            sendEx.printStackTrace();
        }
    }

    private void onLocationSettingsFailure(Exception e) {
        // Failures that are not resolvable leave the view as it was.
        if (e instanceof ResolvableApiException) {
            // Location settings are not satisfied, but this can be fixed
            // by showing the user a dialog.
            defaultDescriptionText.setText(R.string.CP_TURN_ON_GPS_FOR_WEATHER_INFO_S);
            resolvable = ((ResolvableApiException) e);
            showDefaultDescription();
        }
    }

    private void onLocationClick(View view) {
        Intent intent = new Intent(mActivity, GeoLocationActivity.class);
        mActivity.startActivity(intent);
    }

    private void onWeatherViewClick(View view) {
        // Taps on the card body act only while the default message is showing;
        // TimeUtils.checkLastTouchTime filters repeated taps.
        if (defaultDescription.getVisibility() != View.GONE) {
            if(TimeUtils.checkLastTouchTime()) {
                onClickWeatherView("");
            }
        }
    }

    /**
     * Layout 초기 설정
     * @param context {@link Context}
     */
    private void initView(Context context) {
        Timber.d("call weather page");
        // The cast throws unless the view is inflated with an AppCompatActivity context;
        // observeUpdateWeatherData needs it as a LifecycleOwner as well.
        mActivity = (AppCompatActivity) context;
        mContext = context;

        repository = InjectorUtils.getWeatherRepository(context);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View childView = inflater.inflate(R.layout.weather_view, this, false);

        addView(childView);

        // Binding must come before any use of the @BindView fields below.
        ButterKnife.bind(this, childView);

        // This checks the GPS provider, while the later checks use the network provider.
        if (!isLocationEnabled(context, LocationManager.GPS_PROVIDER)) {
            defaultDescriptionText.setText(R.string.CP_TURN_ON_GPS_FOR_WEATHER_INFO_S);
            showDefaultDescription();
        }

        checkGpsStatus();
        // Shows the EMPTY values until the first LiveData emission arrives.
        updateView(weatherViewData);
        observeUpdateWeatherData(context);
    }

    private void intentUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.d("No app can handle %s", url);
        }
    }

    private boolean isEMPTYData(WeatherViewData weatherViewData) {
        boolean isEmptyState = false;
        String weatherText = weatherViewData.weatherText();

        // Compares only text, temperature and humidity; the location and icon fields are ignored.
        if (weatherText.equals(WeatherViewData.EMPTY.weatherText()) &&
                weatherViewData.tempValue().equals(WeatherViewData.EMPTY.tempValue()) &&
                weatherViewData.humidity().equals(WeatherViewData.EMPTY.humidity())) {
            isEmptyState = true;
        }

        return isEmptyState;
    }


    private boolean isLocationEnabled(Context context, String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Stays false when the location service is unavailable, so a missing manager reads as
        // location off.
        boolean border = false;
        if (locationManager != null) {
            border = locationManager.isProviderEnabled(provider);
        }

        return border;
    }

    private boolean isUserLocationExist() {
        return WeatherUtils.isUserLocationExist(InjectorUtils.getPrivateSharedPreference(mContext));
    }

    private void onWeatherIconClick(WeatherViewData weatherViewData, View view) {
        if(TimeUtils.checkLastTouchTime()) {
            onClickWeatherView(weatherViewData.link_address());
        }
    }

    private boolean locationSettingDialogDisplayed() {
        return InjectorUtils.getPrivateSharedPreference(mContext).getBoolean("location_setting_displayed", false);
    }

    private void onAccuweatherIconClick(WeatherViewData weatherViewData, View view) {
        if(TimeUtils.checkLastTouchTime()) {
            onClickWeatherView(weatherViewData.link_address());
        }
    }

    private void observeUpdateWeatherData(Context context) {
        weatherStatus = new WeatherViewModel(context).getStatus(context);
        weatherStatus.observe((LifecycleOwner) context, weatherViewData -> {
            onWeatherDataChanged(context, weatherViewData);
        });
    }


    private void onClickWeatherView(String url) {
        // While weather data is visible, taps open the link; otherwise they lead to location
        // settings.
        if (defaultDescription.getVisibility() == View.GONE) { // move to accuweather
            intentUrl(url);
        } else {
            // The in-app resolution dialog is used only when a resolvable failure was kept and the
            // stored preference says it has not been shown; otherwise the system location settings
            // screen opens.
            if (resolvable != null && !locationSettingDialogDisplayed()) {
                displayLocationSettingDialog();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mActivity.startActivityForResult(intent, 0x114);
            }
        }
        // Logged on every call, whichever branch was taken.
        FirebaseUtils.getInstance(getContext()).sendScLogEvent(true, "WEL");
    }

    private void setGpsStatusListener(Context context) {
        LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(TimeUnit.MINUTES.toMillis(15));

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        // Asks for the location dialog to be shown whenever resolution is started.
        builder.setAlwaysShow(true);

        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task =
                client.checkLocationSettings(builder.build());
        task.addOnSuccessListener(locationSettingsResponse -> onLocationSettingsSuccess(locationSettingsResponse));
        task.addOnFailureListener(e -> onLocationSettingsFailure(e));
    }

    private void setLocationProviderStatusListener(Context context) {
        if (isLocationEnabled(context, LocationManager.NETWORK_PROVIDER)) {
            if (isEMPTYData(weatherViewData)) {
                defaultDescriptionText.setText(R.string.loading_weather_info);
                showDefaultDescription();
            } else {
                showWeatherData();
            }
        } else {
            defaultDescriptionText.setText(R.string.CP_TURN_ON_GPS_FOR_WEATHER_INFO_S);
            showDefaultDescription();
        }
    }

    private void showDefaultDescription() {
        weatherText.setVisibility(View.GONE);
        tempHumLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.INVISIBLE);
        defaultDescription.setVisibility(View.VISIBLE);
    }

    private void showWeatherData() {
        weatherText.setVisibility(View.VISIBLE);
        tempHumLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
        defaultDescription.setVisibility(View.GONE);
    }

    private void timerCancel() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void timerSetting(long interval) {
        timerCancel();
        // The 1000 ms tick is unused; only onFinish matters. Cancelling first keeps a single
        // pending refresh.
        timer = new CountDownTimer(interval, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Timber.d("Timer is Finished, update weather data");
                // The refresh is expected to reach this view through the LiveData, which restarts
                // the timer, so refreshes repeat about every 10 minutes.
                repository.updateWeatherData();
            }
        };
        timer.start();
    }

    private void updateView(WeatherViewData weatherViewData) {
        weatherText.setText(weatherViewData.weatherText());
        tempValue.setText(weatherViewData.tempValue());
        tempValue.setContentDescription(mContext.getResources().getString(R.string.CP_LABEL_TEMP_W) + ", " + weatherViewData.tempValue());
        tempUnit.setImageResource(weatherViewData.tempUnit());
        humidity.setText(weatherViewData.humidity());
        locationIcon.setImageResource(weatherViewData.locationIcon());
        location.setText(weatherViewData.locationText());
        locationLayout.setContentDescription(String.format(mContext.getResources().getString(R.string.CP_LABEL_CHANGE_LOCATION), weatherViewData.locationText()));
        // Listeners are set again on every update; click handlers capture this call's data so
        // links follow the latest values.
        locationLayout.setOnClickListener(view -> onLocationClick(view));

        String accuweatherLabel = String.format(mContext.getResources().getString(R.string.CP_LABEL_LINK_TO), mContext.getResources().getString(R.string.CP_LABEL_GO_ACCUWEATHER_BUTTON));
        weatherIcon.setImageResource(weatherViewData.weatherIcon());
        weatherIcon.setContentDescription(weatherViewData.weatherText() + ", " + accuweatherLabel);
        accuweatherIcon.setContentDescription(accuweatherLabel);

        weatherView.setOnClickListener(view -> onWeatherViewClick(view));
        weatherIcon.setOnClickListener(view -> onWeatherIconClick(weatherViewData, view));
        accuweatherIcon.setOnClickListener(view -> onAccuweatherIconClick(weatherViewData, view));
    }

    /**
     * Must be called by the owner, or the timer keeps firing and holds this view.
     */
    public void onDestroy() {
        timerCancel();
    }
}
