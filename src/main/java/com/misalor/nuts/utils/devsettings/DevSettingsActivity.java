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
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.data_dev_settings);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        View settings = new FrameLayout(this);
        // Ids generated in code let the fragment transaction find these containers; they must be
        // set before the transaction runs.
        settings.setId(View.generateViewId());
        View features = new FrameLayout(this);
        features.setId(View.generateViewId());
        // Zero height with weights 1 and 2 gives the settings a third of the height and the
        // switches two thirds.
        root.addView(settings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(features, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        setContentView(root);
        // After recreation the fragment manager restores both fragments itself. Adding them again
        // would stack duplicates.
        if (savedInstanceState == null) {
            DevSettingsPreferenceFragment settingsFragment = new DevSettingsPreferenceFragment();
            DevSettingsFeaturingItems featuringItems = new DevSettingsFeaturingItems();
            // Each switch change is reported to the settings fragment, which writes it.
            featuringItems.setOnCustomPrefButtonListener(settingsFragment);
            getSupportFragmentManager().beginTransaction()
                    .add(settings.getId(), settingsFragment)
                    .add(features.getId(), featuringItems)
                    .commit();
        }
    }
}
