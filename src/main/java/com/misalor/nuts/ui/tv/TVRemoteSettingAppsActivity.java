package com.misalor.nuts.ui.tv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;

import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.model.ThingsFeature.AppInfo;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.DeviceFeature;
import com.misalor.nuts.thingstv.smarttv.ServiceListenerCallback;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Grid of the apps reported by the TV's AppInfo feature. A successful result from the adapter's
 * action closes the screen.
 */
public class TVRemoteSettingAppsActivity extends LocaleChangableActivity {

    private static final String logTag = TVRemoteSettingAppsActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private TVAppsRecyclerViewAdapter adapter;
    private GridLayoutManager layoutManager;

    private SmartTvServiceDelegate serviceDelegate;
    private ServiceListenerCallback serviceListener;

    private String productId;
    private Device device;
    private AppInfo appInfo;

    /**
     * Passed to the adapter, and it finishes the screen only on success. Failures leave the user
     * on this screen.
     */
    private ThingsResultCallback resultCallback = new ThingsResultCallback() {
        @Override
        public void onThingsResult(boolean success, int reason) {
            if(success)
                finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_apps_recycler_view);

        // The intent extra takes priority and is persisted. The relaunch from onConnected carries
        // no extra, so it falls back to the saved id.
        SharedPreferences pref = getSharedPreferences("productId", MODE_PRIVATE);
        productId = getIntent().getStringExtra("productId");
        if(productId != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("productId", productId);
            editor.apply();
        } else {
            productId = pref.getString("productId", null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        serviceDelegate = SmartTvServiceDelegate.getInstance(this.getBaseContext());

        serviceListener = new ServiceListenerCallback() {
            @Override
            public void onConnected(ApiClient client) {
                Intent intent = new Intent(getApplicationContext(), TVRemoteSettingAppsActivity.this.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }

            @Override
            public void onDeviceFeatureUpdated(int id, String name, DeviceFeature.Feature feature) {

                // The first AppInfo update fills the list only when none was found at creation
                // time. Later updates are ignored because appInfo is no longer null.
                if (feature.getThingsFeature() instanceof AppInfo && appInfo == null) {
                    appInfo = (AppInfo) feature.getThingsFeature();
                    adapter.updateItemList(appInfo);
                    recyclerView.setAdapter(adapter);
                }
            }
        };

        serviceDelegate.registerServiceListenerCallback(serviceListener);
        device = serviceDelegate.getDevice(productId);

        if(device != null) {
            // Only the first AppInfo feature is used. appInfo may stay null, and the adapter is
            // built with it anyway.
            for (DeviceFeature.Feature feature : device.getFeatures()) {
                if (feature.getThingsFeature() instanceof AppInfo) {
                    appInfo = (AppInfo) feature.getThingsFeature();
                    break;
                }
            }
        }

        // Four columns per row.
        layoutManager = new GridLayoutManager(this, 4);
        adapter = new TVAppsRecyclerViewAdapter(getApplicationContext(), productId, appInfo, resultCallback);
        recyclerView = findViewById(R.id.tv_apps_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // This runs after the onConnected relaunch. The feature list is rescanned, and the adapter
        // is reattached so it refreshes.
        if(device == null) {
            device = serviceDelegate.getDevice(productId);
        }

        if(device != null) {
            for (DeviceFeature.Feature feature : device.getFeatures()) {
                if (feature.getThingsFeature() instanceof AppInfo) {
                    appInfo = (AppInfo) feature.getThingsFeature();
                    break;
                }
            }
        }
        adapter.updateItemList(appInfo);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter reference is cleared and the RecyclerView is detached from it, so nothing
        // holds the destroyed context through the list. The callback is unregistered so the
        // service does not keep this destroyed activity alive or relaunch it.
        adapter = null;
        recyclerView.setAdapter(null);
        serviceDelegate.removeServiceListenerCallback(serviceListener);
    }
}
