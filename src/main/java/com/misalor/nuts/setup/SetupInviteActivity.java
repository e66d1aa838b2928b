package com.misalor.nuts.setup;

import android.content.Intent;
import android.os.Bundle;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Shown after setup when some of the user's products are already registered to another user's
 * home: they can be used once that user shares them. Continues to the dashboard.
 */
public class SetupInviteActivity extends LocaleChangableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_invite);
        findViewById(R.id.setup_invite_continue).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashboardActivity.class);
            // Clearing the task drops the setup screens below the dashboard, so Back from the
            // dashboard leaves the app instead of returning to setup.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
