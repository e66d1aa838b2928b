package com.misalor.nuts.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.MemberInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.home.HomeUtils;
import com.misalor.nuts.home.IHomeComplete;
import com.misalor.nuts.home.IMigrationProductComplete;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.MemberInfoRepository;
import com.misalor.nuts.repository.ProductGroupRepository;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.ui.settings.appsettings.CityCodeListener;
import com.misalor.nuts.ui.settings.appsettings.GeoLocationUtils;
import com.misalor.nuts.utils.AccessibilityUtils;
import com.misalor.nuts.utils.CustomTextWatcher;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Setup screen where the user enters a nickname. Saving creates the first home named after it,
 * moves existing members, products and groups into that home, then opens the invite screen when
 * preempted products exist, else the dashboard.
 */
public class SetupNameActivity extends LocaleChangableActivity implements View.OnClickListener {

    private static final int REQUEST_LOCATION_PERMISSION = 290;
    private static final int MSG_SHOW_KEYBOARD = 292;
    private static final int MSG_SHOW_KEYBOARD_DELAY = 500;
    @BindView(R.id.edit_text_layout) TextInputLayout mEditTextLayout;
    @BindView(R.id.edit_text) TextInputEditText mEditName;
    @BindView(R.id.user_name_save) Button mBtnSave;
    @BindView(R.id.scroll_view) ScrollView mScrollView;
    private boolean isPreempted = false;
    private String mUserName = "";
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient mLocationClient;
    private LocationCallback mLocationCallback;
    private InputMethodManager imm;
    private boolean mToShowKeyboardAtResume = false;
    private HomeInfoRepository mHomeInfoRepository;
    private Pair<Integer, IMigrationProductComplete.MigrationProductResult> resultProductIot;
    private Pair<Integer, IMigrationProductComplete.MigrationProductResult> resultProduct;
    private static final int MAX_TEXT_BYTE = 100;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mPrefEdit;
    private Timer mTimer = new Timer();
    private TimerTask mTimerTask;
    private long remainedMilis;
    private SolnoLiaDialog mProgressDialog;
    private SolnoLiaDialog mFailDialog;
    /**
     * Shows the soft keyboard after a delay. Messages that arrive after the activity is finishing
     * or destroyed are dropped, so focus and input are never requested on a dead window.
     */
    private Handler mKeyboardDelayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_KEYBOARD && !isFinishing() && !isDestroyed()) {
                // Clears any duplicate queued show requests so the keyboard is opened only once
                // per burst.
                mKeyboardDelayHandler.removeCallbacksAndMessages(null);
                mEditName.requestFocus();
                imm.showSoftInput(mEditName, 0);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_name);
        ButterKnife.bind(this);
        mPreferences = InjectorUtils.getPrivateSharedPreference(this);
        mPrefEdit = mPreferences.edit();
        setupConfigurationChange();
        mHomeInfoRepository = InjectorUtils.getHomeInfoRepository(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The save button stays hidden until migration products load; observePreemptedProducts
        // makes it visible, so it never appears when that load fails.
        mBtnSave.setVisibility(View.INVISIBLE);
        AsyncTask.execute(
                this::loadMigrationProducts
        );
        mBtnSave.setOnClickListener(this);

        mLocationClient = LocationServices.getFusedLocationProviderClient(getBaseContext());
        mLocationRequest = GeoLocationUtils.createLocationRequest();
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                if (locationResult != null) {
                    Location location = locationResult.getLastLocation();
                    if (location != null) {
                        String latitude = String.valueOf(location.getLatitude());
                        String longitude = String.valueOf(location.getLongitude());
                        String locationStr = latitude + "," + longitude;
                        // Stored as "lat,lng" text. scheduleUserNameUpdate treats an empty value
                        // as "no location yet" and waits for it.
                        mPrefEdit.putString("userLocation", locationStr).apply();
                        LatLng start = new LatLng(location.getLatitude(), location.getLongitude());
                        String address;
                        try {
                            address = GeoLocationUtils.getAddress(SetupNameActivity.this, start);
                        } catch (Exception e) {
                            // An address lookup failure is stored as an empty address instead of
                            // aborting, so the city code request still runs.
                            address = "";
                            e.printStackTrace();
                        }
                        mPrefEdit.putString("HOME_LOCATION", address).apply();
                        // Its success and error callbacks set remainedMilis to 0, which ends the
                        // ten-second wait in startTimerTask early.
                        updateCityCode(latitude, longitude, address);
                    }
                }
            }
        };
        // Location updates start here whatever the permission state; checkPermission starts them
        // again once permission is known to be granted.
        GeoLocationUtils.startLocation(mLocationCallback, mLocationClient, mLocationRequest);
        init();

        checkPermission();
    }

    private void init() {
        mBtnSave.setEnabled(false);

        AsyncTask.execute(
                this::loadUserName
        );

        mEditName.requestFocus();
        mEditName.addTextChangedListener(new CustomTextWatcher(
                mEditName, MAX_TEXT_BYTE, this::showByteLimitState) {
        });
        mEditTextLayout.setEndIconOnClickListener(this::clearUserName);
    }

    private void loadMigrationProducts() {
        resultProduct = mHomeInfoRepository.getProductForMigration();
        // The IoT result defaults to (0, null) and is only queried when the configured country is
        // KR.
        resultProductIot = Pair.create(0, null);

        if ("KR".equalsIgnoreCase(InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault().country())) {
            resultProductIot = mHomeInfoRepository.getProductForMigrationIoT();
        }
        if(resultProduct.second != null) {
            runOnUiThread(
                    this::observePreemptedProducts
            );
        } else {
            // This runs on a background thread, so the fail dialog is shown on the UI thread; on
            // this path the save button stays hidden.
            runOnUiThread(
                    () -> mFailDialog = HomeUtils.showFailDialog(SetupNameActivity.this)
            );
        }
    }

    private void loadUserName() {
        getUserName();

        if (!TextUtils.isEmpty(mUserName)) {
            runOnUiThread(
                    this::showUserName
            );
        }
    }

    private void observePreemptedProducts() {
        mBtnSave.setVisibility(View.VISIBLE);
        mHomeInfoRepository.getPreemptedProduct().observe(this, products -> {
            if (products == null || products.size() == 0) {
                isPreempted = false;
                mBtnSave.setText(R.string.CP_TERM_COMPLETE_W);
            } else {
                isPreempted = true;
                mBtnSave.setText(R.string.CP_UX30_APP_NEXT);
            }
        });
    }

    private void showUserName() {
        mEditName.setText(mUserName);
        mEditName.setSelection(mEditName.length());
        mScrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * State comes from CustomTextWatcher, checked against MAX_TEXT_BYTE (100). 2 shows the error
     * without changing the button, 1 disables saving, and any other value clears the error and
     * enables saving.
     */
    private void showByteLimitState(int state) {
        // 2: over the byte limit, 1: nothing to save
        if (state == 2) {
            mEditTextLayout.setErrorEnabled(true);
            mEditTextLayout.setError(getString(R.string.CP_NICKNAME_MAX_BYTE_INPUT_TOAST));
        } else if (state == 1) {
            mEditTextLayout.setErrorEnabled(false);
            mBtnSave.setEnabled(false);
        } else {
            mEditTextLayout.setErrorEnabled(false);
            mBtnSave.setEnabled(true);
        }
    }

    private void clearUserName(View view) {
        mEditName.setText("");
        AccessibilityUtils.sendAccessibilityEvent(this,
                AccessibilityEvent.TYPE_ANNOUNCEMENT,
                getString(R.string.CP_UX30_ACCESS_CLEARED));
    }

    private void getUserName() {

        User user = InjectorUtils.getUserRepository(getApplicationContext()).getUser();

        if (user != null) {
            if (!TextUtils.isEmpty(user.displayName)) {
                mUserName = user.displayName;
            } else if (!TextUtils.isEmpty(user.userName)) {
                mUserName = user.userName;
            } else if (!TextUtils.isEmpty(user.displayEmail)) {
                mUserName = user.displayEmail.split("@")[0];
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_name_save) {
            if (imm.isAcceptingText()) {
                hideKeyboard();
            }

            showProgressDialog();

            // Saving continues in requestUserNameUpdate once the GPS status check returns. The
            // progress dialog is shown first so it covers the wait.
            GeoLocationUtils.checkGpsStatus(this, mLocationRequest, this::requestUserNameUpdate);
        }

    }

    private void checkPermission() {

        String[] permissions = PermissionUtils.LOCATION_PERMISSIONS;

        if (PermissionUtils.areAllPermissionsGranted(this, permissions)) {
            // With permission granted, the keyboard is shown on resume. While a permission prompt
            // is pending it stays hidden so it does not cover the prompt.
            mToShowKeyboardAtResume = true;
            updateGeoLocation();
        } else {
            mToShowKeyboardAtResume = false;
            // The first time on the app the system prompt is shown directly. Later, if the
            // permission was refused permanently, the user is sent through a dialog with request
            // code 275, which onActivityResult handles.
            if (!PermissionUtils.getDisplayedPermissionAtApp(getApplicationContext())) {
                PermissionUtils.setDisplayedPermissionAtApp(getApplicationContext());
                PermissionUtils.requestPermission(this, permissions, REQUEST_LOCATION_PERMISSION);
                return;
            } else if (PermissionUtils.isPermanentlyRejectedLocationPermission(this)) {
                PermissionUtils.getPermanentlyRejectedPermissionString(this, permissions, 275,
                        this::dismissDialogAndShowKeyboard);
            } else {
                PermissionUtils.requestPermission(this, permissions, REQUEST_LOCATION_PERMISSION);
            }
        }
    }

    private void updateGeoLocation() {
        GeoLocationUtils.startLocation(mLocationCallback, mLocationClient, mLocationRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 275 matches the request code passed in checkPermission for the settings route.
        if (requestCode == 275) {
            mToShowKeyboardAtResume = true;
            if (PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)) {
                updateGeoLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)) {
                mToShowKeyboardAtResume = true;
                updateGeoLocation();
            } else {
                // A denial still reopens the keyboard; location is simply not collected.
                mToShowKeyboardAtResume = true;
            }
        }
    }

    public Object requestUserNameUpdate(boolean status, Object object) {
        scheduleUserNameUpdate(status, object);
        return object;
    }

    private Object scheduleUserNameUpdate(boolean status, Object object) {
        String location = mPreferences.getString("userLocation", "");
        String cityCode = mPreferences.getString("HOME_CITYCODE", "");

        // Waits for location only when GPS is on, permission is granted and either the saved
        // location or the city code is still missing; otherwise the name is saved at once.
        if (status && PermissionUtils.areAllPermissionsGranted(this, PermissionUtils.LOCATION_PERMISSIONS)
                && (TextUtils.isEmpty(location) || TextUtils.isEmpty(cityCode))) {
            startTimerTask();
        } else {

            AsyncTask.execute(
                    this::runUserNameUpdate
            );
        }
        return object;
    }

    private void runUserNameUpdate() {
        updateUserName();
    }

    private void updateUserName() {

        // Runs off the UI thread from AsyncTask or the timer, so the text is read from a
        // background thread.
        if (mEditName.getText() == null) {
            return;
        }

        String userName = mEditName.getText().toString().trim();
        UserRepository userRepository = InjectorUtils.getUserRepository(getApplicationContext());

        insertHome(userRepository.getUser(), userName, (success, result) ->
                updateUserProfileNickname(userName, userRepository, success, result));

    }

    private void insertHome(User user, String userName, IHomeComplete homeComplete) {

        MemberInfoRepository memberInfoRepository = InjectorUtils.getMemberInfoRepository(getApplicationContext());
        ProductsRepository productsRepository = InjectorUtils.getProductsRepository(getApplicationContext());
        ProductGroupRepository productGroupRepository = InjectorUtils.getProductGroupRepository(getApplicationContext());
        // An empty name dismisses the progress dialog and shows a Toast on the UI thread, then
        // returns without calling homeComplete. This can also run on a background thread.
        if (TextUtils.isEmpty(userName)) {
            runOnUiThread(() -> {
                dismissProgressDialog();
                Toast.makeText(this, getString(R.string.CP_UX30_ENTER_NICKNAME), Toast.LENGTH_SHORT).show();
            });
            return;
        }

        String homeName = String.format(getString(R.string.CP_UX30_HOME_NAME_ADD), userName);

        // The 1 passed with the new home is not explained here; homeOrder is set afterwards only
        // on the failure-with-result path.
        HomeInfo home = mHomeInfoRepository.makeNewHome(homeName, 1);
        mHomeInfoRepository.createHome(home, (success, result) ->
                completeHomeSetup(home, user, userName, memberInfoRepository, productsRepository, productGroupRepository,
                        homeComplete, success, result));
    }

    private void completeHomeSetup(HomeInfo home, User user, String userName,
                                   MemberInfoRepository memberInfoRepository, ProductsRepository productsRepository,
                                   ProductGroupRepository productGroupRepository, IHomeComplete homeComplete,
                                   boolean success, IHomeComplete.HomeInfoResult result) {

        // On success only the migration flag is set. On failure with a result, the home, the
        // member and the reassignment of every product and group are written locally. On failure
        // with no result, nothing is written.
        if (success) {
            SetupUtils.putMigrationCompleted(getApplicationContext(), true);
        } else if (result != null) {
            // The new home is placed one past the current highest order, for example 2 when the
            // order is 1.
            home.homeOrder = mHomeInfoRepository.getHomeOrder() + 1;

            mHomeInfoRepository.addHomeInfo(home);

            //memberInfo
            user.displayName = userName;
            MemberInfo memberInfo = new MemberInfo(user.userNo, user.userImagePath, user.userName, user.displayEmail,
                    true, 0L, home.homeId);
            memberInfoRepository.addMemberInfo(memberInfo);

            //productInfo
            List<Product> products = productsRepository.getProductsList();
            List<Product> homeProducts = new ArrayList<>();
            for (Product product : products) {
                // Room assignments are cleared because the products now belong to the new home,
                // whose rooms differ.
                product.roomId = "";
                product.homeId = home.homeId;
                homeProducts.add(product);
            }
            productsRepository.updateProduct(homeProducts);

            //productGroupInfo
            List<ProductGroup> productGroups = productGroupRepository.getProductGroupAll();
            List<ProductGroup> homeProductGroups = new ArrayList<>();
            for(ProductGroup productGroup : productGroups) {
                productGroup.homeId = home.homeId;
                homeProductGroups.add(productGroup);
            }
            productGroupRepository.update(homeProductGroups);
        }
        // The dialog is dismissed on every path before the callback, including failures.
        dismissProgressDialog();
        homeComplete.homesComplete(success, result);
    }

    private void updateUserProfileNickname(String newNickname, UserRepository userRepository, boolean success,
                                           IHomeComplete.HomeInfoResult result) {
        if (success) {
            JsonObject userObject = new JsonObject();
            userObject.addProperty("userNickName", newNickname);
            // Called on the callback thread; the result is returned to the UI thread before any
            // views are touched.
            boolean status = userRepository.updateUserProfile(userObject);

            runOnUiThread(
                    () -> onProfileUpdated(status)
            );
        } else {
            runOnUiThread(
                    this::showUpdateFailed
            );
        }
    }

    private void onProfileUpdated(boolean status) {
        if (status) {
            if (isPreempted) {
                goToInvite();
            } else {
                goToDashboard();
            }
            // The button is disabled after navigation starts so a second tap cannot save twice.
            mBtnSave.setEnabled(false);
        } else {
            mBtnSave.setEnabled(true);
            mFailDialog = HomeUtils.showFailDialog(SetupNameActivity.this);
        }
    }


    private void showUpdateFailed() {
        mBtnSave.setEnabled(true);
        mFailDialog = HomeUtils.showFailDialog(SetupNameActivity.this);
    }

    private void showProgressDialog() {
        // A new progress dialog is built only when none is showing, so repeated taps never stack
        // dialogs.
        if(mProgressDialog == null || !mProgressDialog.isShowing()) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
            builder.setType("fullscreen_progress").setCancelable(false);
            mProgressDialog = builder.make();
            mProgressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void goToDashboard() {
        Intent intentDashboard = new Intent(this, DashboardActivity.class);
        intentDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras from the launching intent are merged into the dashboard intent so they are passed
        // along.
        intentDashboard.fillIn(getIntent(), 0);
        startActivity(intentDashboard);
        overridePendingTransition(0, 0);
        finish();
    }

    private void goToInvite() {
        startActivity(new Intent(this, SetupInviteActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {

        doubleBackPressTrigger();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending keyboard messages are dropped so the keyboard does not open after the screen
        // leaves the foreground.
        mKeyboardDelayHandler.removeCallbacksAndMessages(null);
        if (imm.isAcceptingText()) {
            hideKeyboard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mToShowKeyboardAtResume) {
            showKeyboard();
        } else {
            hideKeyboard();
        }
    }

    private void showKeyboard() {
        mKeyboardDelayHandler.removeCallbacksAndMessages(null);
        mKeyboardDelayHandler.sendEmptyMessageDelayed(MSG_SHOW_KEYBOARD, MSG_SHOW_KEYBOARD_DELAY);
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);
    }

    private void dismissDialogAndShowKeyboard(DialogInterface dialog, int which) {
        dialog.dismiss();
        showKeyboard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        HomeUtils.dismissFailDialog(mFailDialog);
        // The task and the timer are both cancelled so no delayed save runs after destroy; mTimer
        // is null afterwards.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if(mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mLocationClient != null) {
            mLocationClient.removeLocationUpdates(mLocationCallback);
        }
        mLocationCallback = null;
        mLocationClient = null;
    }


    /**
     * Ticks every second starting at 10000 ms; after ten ticks, or as soon as the city code
     * callback sets remainedMilis to 0, it cancels itself and saves the name once. remainedMilis
     * is written from both the timer thread and the callbacks.
     */
    private void startTimerTask() {
        stopTimerTask();
        remainedMilis = 10000;//10sec
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                remainedMilis -= 1000;
                if (remainedMilis <= 0) {
                    mTimerTask = null;
                    cancel();

                    AsyncTask.execute(
                            this::updateUserNameTask
                    );
                }
            }

            private void updateUserNameTask() {
                updateUserName();
            }
        };
        // A first delay of 0 means the first tick runs at once, so a zero set before it runs saves
        // right away.
        mTimer.schedule(mTimerTask, 0, 1000);
    }

    private void stopTimerTask() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    private void updateCityCode(String latitude, String longitude, String address) {
        GeoLocationUtils.updateCityCode(this, latitude, longitude, address, new CityCodeListener() {

            @Override
            public void onSuccess(String cityCode, String address) {
                mPrefEdit.putString("HOME_LOCATION", address).apply();
                mPrefEdit.putString("HOME_CITYCODE", cityCode).apply();
                remainedMilis = 0;
            }

            @Override
            public void onComplete() {}

            @Override
            public void onError(Throwable t) {
                remainedMilis = 0;
            }
        });
    }
}
