package com.misalor.nuts.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Device sharing: share one of the user's products (its QR code), or scan another user's code to
 * accept the products shared.
 */
public class ShareMenuActivity extends LocaleChangableActivity {
    @BindView(R.id.backArrow)
    ImageButton mBackArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_menu);
        ButterKnife.bind(this);
        findViewById(R.id.share_menu_send).setOnClickListener(v -> ShareUtil.startSelectActivity(this));
        findViewById(R.id.share_menu_receive).setOnClickListener(v -> ShareUtil.startQRCodeScan(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a completed scan of this request is handled. A cancelled scan, or a result with no
        // data, is ignored.
        if (requestCode == ShareUtil.QRCODE_SCAN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            String scanned = data.getStringExtra("SCAN_RESULT");
            // An empty scan gives nothing to resolve, so it is dropped before any link lookup.
            if (!TextUtils.isEmpty(scanned)) {
                // The code holds the short link; it is resolved to the signed link and opened.
                ShareUtil.getDynamicLink(this, new Intent(Intent.ACTION_VIEW, Uri.parse(scanned)));
            }
        }
    }

    @OnClick(R.id.backArrow)
    void onClickBackButton() {
        finish();
    }
}
