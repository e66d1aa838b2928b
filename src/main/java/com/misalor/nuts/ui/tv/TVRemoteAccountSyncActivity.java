package com.misalor.nuts.ui.tv;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

/**
 * Links the signed-in account with the TV: shows the account and, on the button, sends it to the
 * TV as its account-sync feature. The account comes in the extras that TVRemoteSettingActivity
 * puts (PRODUCTID, USERNO, USERID, DISPLAYNAME, USERNAME, COUNTRYCODE).
 */
public class TVRemoteAccountSyncActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String productId = intent.getStringExtra("PRODUCTID");
        // Any extra missing from the intent reaches AccountValue as null.
        ThingsFeature.AccountValue account = new ThingsFeature.AccountValue(intent.getStringExtra("USERNO"),
                intent.getStringExtra("USERID"), intent.getStringExtra("DISPLAYNAME"),
                intent.getStringExtra("USERNAME"), intent.getStringExtra("COUNTRYCODE"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView accountView = new TextView(this);
        // Falls back to the user id when the account has no display name.
        accountView.setText(account.getDisplayName() != null ? account.getDisplayName() : account.getUserId());
        Button syncButton = new Button(this);
        syncButton.setText(R.string.tv_setting_account_link_title);
        root.addView(accountView);
        root.addView(syncButton);
        setContentView(root);

        syncButton.setOnClickListener(v -> {
            ThingsFeature.AccountSync accountSync = new ThingsFeature.AccountSync(true, account);
            SmartTvServiceDelegate.getInstance(this).control(productId, accountSync, new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    // The callback may arrive off the UI thread, so the toast and finish are
                    // posted to it.
                    runOnUiThread(() -> {
                        Toast.makeText(TVRemoteAccountSyncActivity.this,
                                success ? R.string.tv_account_sync_done : R.string.tv_account_sync_fail,
                                Toast.LENGTH_SHORT).show();
                        // On failure the screen stays open, so the button can be pressed again.
                        if (success) {
                            finish();
                        }
                    });
                }
            });
        });
    }
}
