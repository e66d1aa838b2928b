package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.home.IHomeComplete;
import com.misalor.nuts.network.WeatherApi;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.ui.webview.SolnoLiaWebAction;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PermissionUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class GeoLocationActivity extends LocaleChangableActivity implements OnMapReadyCallback {
    private static final int REQUEST_LOCATION_PERMISSION = 274;
    protected static final int REQUEST_CHECK_SETTINGS = 1;
    protected static final int REQUEST_CHECK_RESULT = 2;
    protected static final int ADDRESS_LENGTH = 2;

    AutocompleteSupportFragment autocompleteFragment;
    Button mSaveBtn;
    Button mCancelBtn;
    FusedLocationProviderClient mLocationClient;
    LocationRequest mLocationRequest;
    LocationCallback locationCallback;
    String lastAddress;
    GoogleMap mMap;
    private Marker mCurrentMarker = null;
    Location mCurrentLocation;
    private SharedPreferences sPrefs;
    private SolnoLiaDialog mProgressDialog;
    private HomeInfo mHomeInfo = null;
    private boolean isFromWeb = false;
    private SolnoLiaDialog mFailDialog;

    private SolnoLiaDialog mSaveFailDialog = null;
    private boolean isRunning = false;

    public GeoLocationActivity() {
        // Results that arrive after the activity began finishing or was destroyed are ignored,
        // since they would touch the map and views.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                super.onLocationResult(result);
                if (result != null && !isFinishing() && !isDestroyed()) {
                    Location location = result.getLastLocation();
                    if (location != null) {
                        onCurrentLocation(location, null);
                    }
                }
            }
        };
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_RESULT);
    }

    /**
     * From the web the address is left empty and coordinates come from the marker. Otherwise the
     * address is looked up from mCurrentLocation, or falls back to the last text shown when no
     * location was ever set.
     */
    private void onSaveClick(View view) {
        if (isFromWeb) {
            updateCityCode(true, "");
        } else {
            String address;
            if (mCurrentLocation != null) {
                // Stored as "latitude,longitude", for example "37.5,127.0"; getSaveLocation splits
                // on the comma to read it back.
                String userLocation = mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude();
                LatLng latLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                address = getAddress(latLng);
                sPrefs.edit().putString("userLocation", userLocation).apply();
            } else {
                address = lastAddress;
            }
            sPrefs.edit().putString("HOME_LOCATION", address).apply();
            updateCityCode(false, address);
        }
    }

    private void onCancelClick(View view) {
        this.finish();
    }


    private void modifyHomeArea() {
        InjectorUtils.getHomeInfoRepository(GeoLocationActivity.this.getApplicationContext())
                .modifyHome(mHomeInfo, "area", this::onHomeModified);
    }

    private void showFailDialog() {
        mFailDialog = HomeUtils.showFailDialog(this);
    }

    /**
     * Called from the repository's background path. Dismisses the progress dialog before either
     * finishing or showing the failure dialog.
     */
    private void onHomeModified(boolean isSucceeded, IHomeComplete.HomeInfoResult result) {
        dismissProgressDialog();
        if (isSucceeded) {
            finish();
        } else {
            runOnUiThread(this::showFailDialog);
        }
    }

    private void setAutocompleteText() {
        autocompleteFragment.setText(lastAddress);
    }

    /**
     * Runs on a worker thread. The request language follows the app configuration, and coordinates
     * are formatted with the English locale so the decimal separator is always a dot.
     */
    private void requestAddressFromServer(double latitude, double longitude) {
        HttpURLConnection conn = null;
        JsonObject jsonObj = null;
        StringBuilder sb = null;
        String language = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault().language();
        String geoGoogleApiKey = getString(R.string.GMS_API_KEY);
        String jsonUrl = "https://maps.googleapis.com/maps/api/geocode/json?key=%1$s&latlng=%2$f,%3$f&sensor=false&language=" + language;
        String requestUrl = String.format(Locale.ENGLISH, jsonUrl, geoGoogleApiKey, latitude, longitude);
        try {
            final URL url = new URL(requestUrl);
            conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();

            sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }

            jsonObj = (JsonObject) new JsonParser().parse(sb.toString());
            JsonArray results = jsonObj.get("results").getAsJsonArray();

            // An empty results array leaves lastAddress unchanged, yet the search field is still
            // refreshed with it below.
            if (results.size() > 0) {
                lastAddress = results.get(0).getAsJsonObject().get("formatted_address").getAsString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        runOnUiThread(this::setAutocompleteText);
    }

    private void showFullscreenProgress() {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
        builder.setType("fullscreen_progress").setCancelable(false);
        mProgressDialog = builder.make();
        mProgressDialog.show();
    }

    /**
     * Checks settings against a high-accuracy request. Only RESOLUTION_REQUIRED triggers the
     * system prompt; any other failure, or a failure to start the prompt, is silently ignored.
     */
    private void checkGPSStatusAfterPOS() {
        Task<LocationSettingsResponse> task;
        LocationSettingsRequest.Builder builder;
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        task = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    task.getResult(ApiException.class);
                } catch (ApiException exception) {
                    if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            ((ResolvableApiException) exception).startResolutionForResult(GeoLocationActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException | ClassCastException ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * A permanently rejected permission gets an explanatory dialog using the request code one
     * above the normal one; onActivityResult checks that code to retry after the user returns from
     * settings.
     */
    private void checkPermission() {
        String[] permission = PermissionUtils.LOCATION_PERMISSIONS;

        if (PermissionUtils.areAllPermissionsGranted(this, permission)) {
            updateGeoLocation();
        } else {
            if (PermissionUtils.isPermanentlyRejectedLocationPermission(this)) {
                PermissionUtils.getPermanentlyRejectedPermissionString(this, permission, REQUEST_LOCATION_PERMISSION + 1,
                        (dialog, which) -> dialog.dismiss());
            } else {
                PermissionUtils.requestPermission(this, permission, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void dismissSaveFailDialog() {
        if (mSaveFailDialog != null && mSaveFailDialog.isShowing()) {
            mSaveFailDialog.dismiss();
        }
    }

    private boolean enabledPermission() {
        if (PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)) {
            return true;
        }
        return false;
    }

    /**
     * Devices without Play services are sent to the web-based picker with the same home info, and
     * this activity finishes.
     */
    private void init() {
        if (!FeatureUtils.isSupportGooglePlayServices(this)) {
            Intent intent = new Intent(this, GeoLocationWebActivity.class);
            intent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION", SolnoLiaWebAction.GO_TO_STATE.getAction());
            intent.putExtra("com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_STATE_GO", "GCM_SET41_LocationPick");

            Intent parentIntent = getIntent();
            if (parentIntent != null && parentIntent.hasExtra("HOME_INFO")) {
                intent.putExtra("HOME_INFO", parentIntent.getSerializableExtra("HOME_INFO"));
            }

            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_geolocation);
        final String mGoogleApiKey = getString(R.string.GMS_API_KEY);

        Toolbar toolbar = findViewById(R.id.geolocation_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            HomeUtils.setActionBarTitle(actionBar, getString(R.string.CP_UX30_APP_GEOLOCATION));
        }

        if (!Places.isInitialized()) {
            Places.initialize(this, mGoogleApiKey.toString());
        }

        sPrefs = InjectorUtils.getPrivateSharedPreference(getApplicationContext());

        Intent intent = getIntent();
        isFromWeb = intent.getBooleanExtra("REQ_KEY_FROM_WEB", false);

        mLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationRequest = new LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mSaveBtn = findViewById(R.id.geo_savebtn);
        // Disabled until a marker exists or a place with a usable address is chosen.
        mSaveBtn.setEnabled(false);
        mSaveBtn.setOnClickListener(this::onSaveClick);

        mCancelBtn = findViewById(R.id.geo_cancelbtn);
        mCancelBtn.setOnClickListener(this::onCancelClick);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.geo_map);
        mapFragment.getMapAsync(this);

        autocompleteFragment = (AutocompleteSupportFragment)
                getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        autocompleteFragment.setHint(getString(R.string.SET_LOCATION_W));
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));

        intent = getIntent();
        if (intent != null && intent.hasExtra("HOME_INFO")) {
            mHomeInfo = (HomeInfo) intent.getSerializableExtra("HOME_INFO");
            if (mHomeInfo != null) {
                lastAddress = mHomeInfo.homeLocation;
                if (lastAddress != null) {
                    autocompleteFragment.setText(GeoLocationUtils.getDisplayAddress(lastAddress));
                }
            }
        }

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onError(@NotNull Status status) {
                Timber.e("An error occurred: " + status);
            }

            @Override
            public void onPlaceSelected(@NotNull Place place) {
                LatLng latLng = new LatLng(place.getLatLng().latitude, place.getLatLng().longitude);
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLongitude(latLng.longitude);
                location.setLatitude(latLng.latitude);
                onCurrentLocation(location, place);
                setSaveBtn(latLng);
            }
        });

    }

    /**
     * Reads back the values just written to preferences; unset keys become empty strings on the
     * home record. The repository call runs on a background executor, which is why its callback
     * posts the fail dialog to the UI thread.
     */
    private void modifyHome() {
        mHomeInfo.homeLocation = sPrefs.getString("HOME_LOCATION", "");
        mHomeInfo.homeLatLng = sPrefs.getString("userLocation", "");
        mHomeInfo.homeCityCode = sPrefs.getString("HOME_CITYCODE", "");
        AsyncTask.execute(this::modifyHomeArea);
    }

    /**
     * Save stays disabled while the address is empty, which includes the asynchronous server
     * fallback that returns "" straight away.
     */
    private void setSaveBtn(LatLng latLng) {
        String mText = getAddress(latLng);
        if (TextUtils.isEmpty(mText) || "missing addressed".equals(mText)) {
            mSaveBtn.setEnabled(false);
        } else {
            mSaveBtn.setEnabled(true);
        }
    }

    /**
     * Skips if a progress dialog is already showing, so repeated calls do not stack dialogs.
     */
    private void showProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            return;
        }
        runOnUiThread(this::showFullscreenProgress);
    }

    /**
     * The dialog is built once and reused on later failures.
     */
    private void showSaveFailDialog() {
        if (mSaveFailDialog == null) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("common_notitle")
                    .setMessage(getResources().getString(R.string.CP_UX30_HOME_FAILED_TO_SAVE_GEOLOCATION))
                    .setPositiveButton(R.string.CP_CONFIRM_W, (dialog, which) -> dialog.dismiss());
            mSaveFailDialog = builder.make();
        }
        mSaveFailDialog.show();
    }

    private void updateAddress() {
        if (mHomeInfo != null) {
            modifyHome();
        } else {
            finish();
        }
    }

    private void updateCityCode(boolean isFromWeb, String address) {
        // Guards against a second save while one city-code request is still in flight; the flag is
        // cleared again in every listener callback.
        if (isRunning) {
            return;
        }
        isRunning = true;
        showProgressDialog();

        // The saved coordinates come from the marker, not from mCurrentLocation, so the marker
        // must already exist when saving; the save button is only enabled after a marker has been
        // placed.
        String newLongitude = "" + mCurrentMarker.getPosition().longitude;
        String newLatitude = "" + mCurrentMarker.getPosition().latitude;

        // On success the listener stores the city code and address from the server in preferences
        // before updating the home, so those override the address written by onSaveClick.
        GeoLocationUtils.updateCityCode(this, newLatitude, newLongitude, address, new CityCodeListener() {
            private WeatherApi.City city = null;

            private void showSaveFailDialogOnUi() {
                showSaveFailDialog();
            }

            @Override
            public void onComplete() {
                dismissProgressDialog();
                runOnUiThread(this::showSaveFailDialogOnUi);
                isRunning = false;
            }

            @Override
            public void onError(Throwable error) {
                dismissProgressDialog();
                runOnUiThread(this::showSaveFailDialogOnUi);
                isRunning = false;
            }

            // When no city has been set, the city fields are sent as empty strings rather than
            // left out, so the caller always finds all five extras.
            private void settingIntent() {
                Intent intent = new Intent();
                intent.putExtra("longitude", newLongitude);
                intent.putExtra("latitude", newLatitude);
                intent.putExtra("cityKey", city != null ? city.key : "");
                intent.putExtra("cityEnglishName", city != null ? city.enName : "");
                intent.putExtra("cityLocalizedName", city != null ? city.name : "");
                setResult(RESULT_OK, intent);
                finish();
                isRunning = false;
            }

            @Override
            public void onCity(WeatherApi.City found) {
                city = found;
            }

            @Override
            public void onSuccess(String cityCode, String address) {
                if (isFromWeb) {
                    settingIntent();
                } else {
                    sPrefs.edit().putString("HOME_CITYCODE", cityCode).apply();
                    sPrefs.edit().putString("HOME_LOCATION", address).apply();
                    updateAddress();
                }
            }
        });
    }

    /**
     * A home that already has an address keeps it; the live location is only asked for when the
     * address is missing.
     */
    private void updateGeoLocation() {
        if (mHomeInfo != null && !TextUtils.isEmpty(mHomeInfo.homeLocation)) {
            return;
        }
        GeoLocationUtils.startLocation(locationCallback, mLocationClient, mLocationRequest);
    }


    public boolean checkLocationServicesStatus() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = false;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            enabled = true;
        }
        Timber.d(" checkLocationServicesStatus " + enabled);
        return enabled;
    }

    /**
     * If the local lookup throws, a server lookup starts on a background thread and an empty
     * string is returned at once; the real address arrives later through lastAddress and the
     * search field text.
     */
    public String getAddress(LatLng latlng) {
        try {
            return GeoLocationUtils.getAddress(this, latlng);
        } catch (Exception ex) {
            ex.printStackTrace();
            return setAddressFromLocation(latlng.latitude, latlng.longitude);
        }
    }

    /**
     * From API level 29 the Play services settings check is used, which can offer an in-place
     * resolution; older levels show a dialog that opens the system location settings.
     */
    public void getCheckGPS() {
        if (Build.VERSION.SDK_INT > 28) {
            checkGPSStatusAfterPOS();
        } else {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("common_notitle");
            builder.setPositiveButton(String.format(getResources().getString(R.string.CP_CONFIRM_W)), (dialog, which) -> openLocationSettings(dialog, which));
            builder.setNegativeButton(String.format(getResources().getString(R.string.CP_CANCEL_W)), (dialog, which) -> dialog.dismiss());
            SolnoLiaDialog dialog = builder.make();
            dialog.show();
        }
    }

    /**
     * Returns null when nothing has been saved, so callers fall back to a live location request.
     * Expects the "latitude,longitude" form written by onSaveClick.
     */
    public LatLng getSaveLocation() {
        String saveLocation = InjectorUtils.getPrivateSharedPreference(this).getString("userLocation", "");

        if (saveLocation.isEmpty()) {
            Log.e("Exception: %s", saveLocation.toString());
            return null;
        }

        String[] spl = saveLocation.split(",");

        String latitude = spl[0];
        String longitude = spl[1];

        if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
            double userlat = Double.parseDouble(latitude);
            double userlng = Double.parseDouble(longitude);
            return new LatLng(userlat, userlng);
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Even after the resolution succeeds, the system location settings screen is opened;
            // its return is handled as REQUEST_CHECK_RESULT.
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_OK) {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_RESULT);
                }
                break;
            case REQUEST_CHECK_RESULT:
                Timber.d("REQUEST_CHECK_RESULT result %s", resultCode);
                // A live fix is requested only when a provider is on and no location was saved
                // earlier.
                if (checkLocationServicesStatus() && getSaveLocation() == null) {
                    Timber.d(" startLocation ");
                    GeoLocationUtils.startLocation(locationCallback, mLocationClient, mLocationRequest);
                }
                break;
            case (REQUEST_LOCATION_PERMISSION + 1):
                if (PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)) {
                    updateGeoLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
        if (!isFinishing()) {
            checkPermission();
        }
    }


    /**
     * Expects the map to be ready already, because mMap is used directly here. The location
     * becomes the one saved by onSaveClick.
     */
    public void onCurrentLocation(Location location, Place place) {
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());

        showMapAndMarker(currentLocation, place);
        mMap.setMyLocationEnabled(enabledPermission());
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mCurrentLocation = location;
    }

    /**
     * Stops location updates and drops the callback and client, so no late result reaches the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        dismissSaveFailDialog();
        HomeUtils.dismissFailDialog(mFailDialog);

        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
        mLocationClient = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng saveLocation = getSaveLocation();

        // The stored home coordinates are used only when they split into exactly two parts and
        // neither part is the literal text "null", for example "37.5,127.0". Otherwise the saved
        // preference location is tried, and failing that a live location fix.
        if (mHomeInfo != null && !TextUtils.isEmpty(mHomeInfo.homeLatLng)
                && mHomeInfo.homeLatLng.contains(",") && mHomeInfo.homeLatLng.split(",").length == 2
                && !mHomeInfo.homeLatLng.split(",")[0].equals("null")
                && !mHomeInfo.homeLatLng.split(",")[1].equals("null")) {
            String[] location = mHomeInfo.homeLatLng.split(",");
            showMapAndMarker(new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1])), null);
        } else if (saveLocation == null) {
            setDefaultLocation();
            GeoLocationUtils.startLocation(locationCallback, mLocationClient, mLocationRequest);
        } else {
            showMapAndMarker(saveLocation, null);
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLongitude(point.longitude);
                location.setLatitude(point.latitude);
                mCurrentLocation = location;
                showMapAndMarker(point, null);
                setSaveBtn(point);
            }
        });

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false lets the map also run its own default behaviour of centring on
                // the user.
                GeoLocationUtils.startLocation(locationCallback, mLocationClient, mLocationRequest);
                return false;
            }
        });

        if (mMap != null) {
            mMap.setMyLocationEnabled(enabledPermission());
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // A marker placed by the branches above means a location is known, so saving becomes
        // possible immediately.
        if (mSaveBtn != null && mCurrentMarker != null) {
            mSaveBtn.setEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)) {
                updateGeoLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LatLng saveLocation = getSaveLocation();

        // Repeats the placement done in onMapReady each time the activity becomes visible; before
        // the map is ready showMapAndMarker only updates the address text.
        if (mHomeInfo != null && !TextUtils.isEmpty(mHomeInfo.homeLatLng)
                && mHomeInfo.homeLatLng.contains(",") && mHomeInfo.homeLatLng.split(",").length == 2
                && !mHomeInfo.homeLatLng.split(",")[0].equals("null")
                && !mHomeInfo.homeLatLng.split(",")[1].equals("null")) {
            String[] location = mHomeInfo.homeLatLng.split(",");
            showMapAndMarker(new LatLng(Double.parseDouble(location[0]), Double.parseDouble(location[1])), null);
        } else if (saveLocation == null) {
            GeoLocationUtils.startLocation(locationCallback, mLocationClient, mLocationRequest);
        } else {
            showMapAndMarker(saveLocation, null);
        }
    }

    /**
     * Stops live updates while hidden; onStart asks for them again when no position is stored.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Always returns an empty string; the result of the server request is delivered only by
     * updating lastAddress and the search field on the UI thread.
     */
    public String setAddressFromLocation(final double latitude, final double longitude) {
        new Thread(() -> requestAddressFromServer(latitude, longitude)).start();
        return "";
    }

    public void setDefaultLocation() {
        LatLng latLng = new LatLng(35.05, 126.72);
        CameraUpdate defaultLostion = CameraUpdateFactory.newLatLngZoom(latLng, 0);
        mMap.moveCamera(defaultLostion);
    }

    /**
     * Only one marker is kept: the old one is removed before a new one is added. Without a place
     * the address comes from reverse lookup, which may be empty at first; with a place, its name
     * is used.
     */
    public void showMapAndMarker(LatLng location, Place place) {
        if (mCurrentMarker != null) mCurrentMarker.remove();
        if (mMap != null) {
            Bitmap bitmapMarker = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_spot)).getBitmap();
            Bitmap resizedBitMap = Bitmap.createScaledBitmap(
                    bitmapMarker,
                    getResources().getDimensionPixelSize(R.dimen.list_item_icon_size),
                    getResources().getDimensionPixelSize(R.dimen.list_item_icon_size),
                    false
            );

            mCurrentMarker = mMap.addMarker(new MarkerOptions().position(location)
                    .icon(BitmapDescriptorFactory.fromBitmap(resizedBitMap)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            // Zoom level 15 is applied after the instant move, so the camera animates into the
            // street-level view.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 15));
            mMap.getUiSettings().setZoomControlsEnabled(true);
        }

        if (place == null) {
            lastAddress = getAddress(location);
            autocompleteFragment.setText(lastAddress);
        } else {
            lastAddress = place.getName();
            autocompleteFragment.setText(lastAddress);
        }
        if (mCurrentMarker != null) {
            mSaveBtn.setEnabled(true);
        }
    }
}
