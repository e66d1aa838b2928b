package com.misalor.nuts.ui.settings;

import android.os.Bundle;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.devsettings.DevSettingsActivity;

/**
 * The laboratory from the drawer: the features on trial, switched on or off ahead of the
 * backend's configuration (the developer settings' feature switches).
 */
public class LaboratorySettingActivity extends DevSettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super, so this title replaces any title set in
        // DevSettingsActivity.onCreate.
        setTitle(R.string.dogfood_laboratory);
    }
}
