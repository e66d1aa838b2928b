package com.misalor.nuts;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.misalor.nuts.servicecard.ServiceCardLayout;
import com.misalor.nuts.ui.base.BaseFragment;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.ui.dashboard.room.RoomLayoutController;
import com.misalor.nuts.ui.dashboard.room.RoomProductsManageActivity;
import com.misalor.nuts.ui.dashboard.suggestion.SuggestionLayout;
import com.misalor.nuts.ui.drawer.DrawerMain;
import com.misalor.nuts.ui.header.HeaderCard;
import com.misalor.nuts.ui.settings.appsettings.MyProfileFragment;
import com.misalor.nuts.ui.settings.pushmanage.PushSettingActivity;
import com.misalor.nuts.ui.webview.SolnoliaWebFragment;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;
import com.misalor.nuts.widget.DeviceDetailIntentActivity;

import timber.log.Timber;

/**
 * The dashboard: the header pages, the suggestion banner, the room tabs with their product and
 * service cards, the service card carousel and the drawer. It also hosts the screens that are
 * fragments, opened by name (see {@link #EXTRA_FRAGMENT_NAME}).
 */
public class DashboardActivity extends LocaleChangableActivity implements ActionListener, DrawerLayout.DrawerListener {
    /** The name of a screen to show in place of the dashboard (FragmentIntentUtils). */
    public static final String EXTRA_FRAGMENT_NAME = "com.misalor.nuts.EXTRA_FRAGMENT_NAME";
    static final String FRAGMENT_TAG = "dashboard_fragment";
    static final int REQUEST_SCREEN_EDIT = 200;

    private DrawerMain drawerMain;
    private HeaderCard headerCard;
    private RoomLayoutController roomLayoutController;
    private SuggestionLayout suggestionLayout;
    private ServiceCardLayout serviceCardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        if (intent.getBooleanExtra(SolnoliaWebFragment.EXTRA_SOLNOLIA_FROM_WIDGET, false)
                && !TextUtils.isEmpty(intent.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_ID))) {
            // A widget's product: its page, as the product lists open it.
            intent.putExtra(SolnoliaWebFragment.EXTRA_PRODUCT_ID, intent.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_ID))
                    .putExtra(SolnoliaWebFragment.EXTRA_DEVICE_TYPE, intent.getStringExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_TYPE))
                    .putExtra(EXTRA_FRAGMENT_NAME, "SolnoliaWebFragment");
        }
        String fragmentName = intent.getStringExtra(EXTRA_FRAGMENT_NAME);
        if (fragmentName != null) {
            showFragment(fragmentName, savedInstanceState);
            return;
        }
        new CordovaDashboardInterface(this, new Handler(Looper.getMainLooper()));
        drawerMain = new DrawerMain(this, this);
        drawerMain.actionMenuItem();
        headerCard = new HeaderCard(this, this);
        headerCard.setupAdapter();
        InjectorUtils.getWeatherRepository(this).updateWeatherData();
        suggestionLayout = findViewById(R.id.suggestion_layout);
        suggestionLayout.visibilityInitialization();
        serviceCardLayout = findViewById(R.id.service_card_layout);
        serviceCardLayout.setSplashComplete(true);
        String homeId = InjectorUtils.getHomeInfoRepository(this).getCurrentHomeId();
        roomLayoutController = new RoomLayoutController(this, getLifecycle(),
                findViewById(R.id.room_layout), homeId);
    }

    /** Shows a screen that is a fragment in place of the dashboard's parts. */
    private void showFragment(String name, Bundle savedInstanceState) {
        findViewById(R.id.dashboard_content).setVisibility(View.GONE);
        findViewById(R.id.settings_container).setVisibility(View.VISIBLE);
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = newFragment(name);
        if (fragment == null) {
            Timber.w("no screen named %s", name);
            finish();
            return;
        }
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, fragment, FRAGMENT_TAG).commitNow();
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).getActionBarTitle() != 0
                && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(((BaseFragment) fragment).getActionBarTitle());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The fragment screens of this app by the names that their callers use; null for unknown. */
    static Fragment newFragment(String name) {
        switch (name) {
            case "PushSettingActivity":
                return new PushSettingActivity();
            case "SearchProductActivity":
                return new com.misalor.nuts.ui.register.SearchProductActivity();
            case "MyProfileFragment":
                return new MyProfileFragment();
            case "productManageFragment":
                return new com.misalor.nuts.ui.settings.productmanage.ProductManageFragment();
            case "AppSettingsActivity":
                return new com.misalor.nuts.ui.settings.appsettings.AppSettingsActivity();
            case "SolnoliaWebFragment":
                return new SolnoliaWebFragment();
            case "ChatBotWebFragment":
                return new com.misalor.nuts.ui.webview.ChatBotWebFragment();
            case "SmartDiagnosisActivity":
                return new com.misalor.nuts.ui.webview.SmartDiagnosisActivity();
            default:
                return null;
        }
    }

    /** Opens the product reorder screen (from the drawer's edit entry). */
    public void goStartScreenEdit() {
        startActivityForResult(new Intent(this, RoomProductsManageActivity.class), REQUEST_SCREEN_EDIT);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment instanceof DashboardBackPresser) {
            ((DashboardBackPresser) fragment).onBackPressed();
            return;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(android.view.Gravity.START)) {
            drawer.closeDrawer(android.view.Gravity.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (drawerMain != null) {
            drawerMain.updateCssContentsBadge();
        }
    }

    @Override
    protected void onPause() {
        if (drawerMain != null) {
            drawerMain.removeCssContentsObserver();
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            if (drawerMain != null) {
                drawer.openDrawer(android.view.Gravity.START);
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (headerCard != null) {
            headerCard.onActivityResult(requestCode, resultCode, data);
            suggestionLayout.onActivityResult(requestCode, resultCode, data);
            serviceCardLayout.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == REQUEST_SCREEN_EDIT && roomLayoutController != null) {
            roomLayoutController.updateRoomRefreshInfo(true);
        }
    }

    // DrawerLayout.DrawerListener
    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        drawerMain.getQuickMode();
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        drawerMain.closeDrawerHomePopup();
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    // ActionListener: the cards' and pages' requests
    @Override
    public void onCall(String... params) {
        Timber.d("onCall %s", (Object) params);
    }

    @Override
    public void onGoProductPage(String productId, int status) {
        Timber.d("onGoProductPage %s %d", productId, status);
        // the product's page, as a widget's product opens it; its type is read off the main thread
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            String type = InjectorUtils.getDashboardViewRepository(this).getType(productId);
            runOnUiThread(() -> startActivity(FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(this)
                    .putExtra(SolnoliaWebFragment.EXTRA_PRODUCT_ID, productId)
                    .putExtra(SolnoliaWebFragment.EXTRA_DEVICE_TYPE, type)));
        });
    }

    @Override
    public void onGoProductPageDelayed(String productId, int status, int delayMillis) {
        getWindow().getDecorView().postDelayed(() -> onGoProductPage(productId, status), delayMillis);
    }

    @Override
    public void onGoGroupPageDelayed(String groupId, int status, int delayMillis) {
        getWindow().getDecorView().postDelayed(() -> onGoProductPage(groupId, status), delayMillis);
    }

    @Override
    public void onModeResultPopup(String tnsData) {
        Toast.makeText(this, tnsData, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGoLocationPickPage() {
        startActivity(new Intent(this, com.misalor.nuts.ui.settings.appsettings.GeoLocationActivity.class));
    }

    @Override
    public void onGoPartsMallPage() {
        Timber.d("onGoPartsMallPage");
        IntentUtils.goPartMall(this, null, "Header");
    }

    @Override
    public void onGoWarrantyPage() {
        CordovaDashboardInterface.getInstance().getInterface().onActionGoWarrantyPage();
    }

    @Override
    public void onGoAmazonDRS() {
        CordovaDashboardInterface.getInstance().getInterface().onActionGoAmazonDRS();
    }
}
