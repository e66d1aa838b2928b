package com.misalor.nuts.share;

import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Opened with a signed share link (DECODED_LINK, or the link itself as its data): checks its signature and expiry and shows the
 * products that it shares, or why it cannot be accepted.
 */
public class ShareAcceptActivity extends LocaleChangableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_accept);
        findViewById(R.id.backArrow).setOnClickListener(v -> finish());
        TextView message = findViewById(R.id.share_accept_message);

        String link = getIntent().getStringExtra("DECODED_LINK");
        if (link == null) {
            link = getIntent().getDataString();   // opened by the link itself
        }
        // Having no link at all is treated as a bad signature and shows the invalid message.
        int validity = link == null ? ShareUtil.INVALID_SIGNATURE : ShareUtil.validityCheckData(this, link);
        // Expiry is told apart from other failures, so a genuine but old link gets its own
        // message.
        if (validity == ShareUtil.TIMEOUT) {
            message.setText(R.string.CP_PRODUCT_SHARE_EXPIRED);
        } else if (validity != ShareUtil.VALIDITY_CHECK_SUCCESS) {
            message.setText(R.string.CP_PRODUCT_SHARE_INVALID);
        } else {
            JsonObject sharedData = ShareUtil.handleDeepLink(this, link);
            StringBuilder names = new StringBuilder();
            // "devices" and each entry's "aliasPrefix" must be present, or this loop throws.
            JsonArray devices = sharedData.getAsJsonArray("devices");
            for (int i = 0; i < devices.size(); i++) {
                names.append(devices.get(i).getAsJsonObject().get("aliasPrefix").getAsString()).append('\n');
            }
            // trim() drops the newline after the last name.
            message.setText(getString(R.string.CP_PRODUCT_SHARE_ACCEPT, names.toString().trim()));
        }
    }
}
