package com.misalor.nuts.utils.devsettings;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.misalor.nuts.R;

/**
 * The developer settings screen: the settings and, below them, the feature switches.
 */
public class DevSettingsActivity extends AppCompatActivity {
    private static final String KEY_SETTINGS_ID = "settings_container_id";
    private static final String KEY_FEATURES_ID = "features_container_id";
    private int settingsId;
    private int featuresId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.data_dev_settings);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        settingsId = savedInstanceState == null ? View.generateViewId() : savedInstanceState.getInt(KEY_SETTINGS_ID);
        featuresId = savedInstanceState == null ? View.generateViewId() : savedInstanceState.getInt(KEY_FEATURES_ID);
        View settings = new FrameLayout(this);
        settings.setId(settingsId);
        View features = new FrameLayout(this);
        features.setId(featuresId);
        root.addView(settings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(features, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        setContentView(root);
        if (savedInstanceState == null) {
            DevSettingsPreferenceFragment settingsFragment = new DevSettingsPreferenceFragment();
            DevSettingsFeaturingItems featuringItems = new DevSettingsFeaturingItems();
            featuringItems.setOnCustomPrefButtonListener(settingsFragment);
            getSupportFragmentManager().beginTransaction()
                    .add(settings.getId(), settingsFragment)
                    .add(features.getId(), featuringItems)
                    .commit();
        } else {
            DevSettingsPreferenceFragment settingsFragment = (DevSettingsPreferenceFragment) getSupportFragmentManager().findFragmentById(settingsId);
            DevSettingsFeaturingItems featuringItems = (DevSettingsFeaturingItems) getSupportFragmentManager().findFragmentById(featuresId);
            if (settingsFragment != null && featuringItems != null) {
                featuringItems.setOnCustomPrefButtonListener(settingsFragment);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SETTINGS_ID, settingsId);
        outState.putInt(KEY_FEATURES_ID, featuresId);
    }
}
