package com.misalor.nuts.ui.settings.appsettings;

import android.os.Bundle;

import com.misalor.nuts.login.HiddenMenuPreferenceDialog;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Developer settings from the drawer: the hidden menu's settings (server, logging, features),
 * shown openly. Closing them closes the screen.
 */
public class DeveloperSettingsActivity extends LocaleChangableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity has no layout; the dialog is the screen. Finishing on dismiss keeps an
        // empty activity from staying behind.
        HiddenMenuPreferenceDialog dialog = new HiddenMenuPreferenceDialog(this, false);
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}
