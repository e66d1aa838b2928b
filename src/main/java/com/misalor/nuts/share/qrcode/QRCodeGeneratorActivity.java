package com.misalor.nuts.share.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.misalor.nuts.R;
import com.misalor.nuts.share.ShareUtil;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.Locale;

/**
 * Shows the share link of a product as a QR code while it is valid; once it has expired a new one
 * can be made with the refresh button.
 */
public class QRCodeGeneratorActivity extends LocaleChangableActivity {
    public static final String EXTRA_LINK = "SHARE_LINK";

    @BindView(R.id.timer)
    TextView textTimer;
    @BindView(R.id.refresh)
    ImageButton btnRefresh;
    @BindView(R.id.qrCodeImageView)
    ImageView qrCodeImageView;
    @BindView(R.id.loading_progress)
    ProgressBar loadingProgress;
    @BindView(R.id.backArrow)
    ImageButton mBackArrow;

    private JsonArray productData;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_generator);
        ButterKnife.bind(this);

        // JSON_DATA must hold a JSON array of products; anything else throws here, before the
        // screen is shown.
        productData = JsonParser.parseString(getIntent().getStringExtra("JSON_DATA")).getAsJsonArray();
        String link = getIntent().getStringExtra(EXTRA_LINK);
        // A link passed in is shown at once. Otherwise one is made, as a refresh would make it.
        if (link != null) {
            showLink(link);
        } else {
            onClickRefreshButton();
        }
    }

    private void showLink(String link) {
        loadingProgress.setVisibility(View.GONE);
        Bitmap qrCode = QRCodeHelper.newInstance(this)
                .setContent(link)
                .setErrorCorrectionLevel(ErrorCorrectionLevel.Q)
                .setMargin(2)
                .getQRCOde();
        qrCodeImageView.setImageBitmap(qrCode);
        // Refresh stays disabled while the code is valid; onFinish enables it again.
        btnRefresh.setEnabled(false);

        // The previous countdown is cancelled so two timers do not both write the label or clear
        // the code.
        if (timer != null) {
            timer.cancel();
        }
        // The countdown runs EXPIRED_MSEC from the moment the code is shown.
        timer = new CountDownTimer(ShareUtil.EXPIRED_MSEC, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125000 ms left is 125 s, shown as "2:05".
                long seconds = millisUntilFinished / 1000;
                textTimer.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                // The link is no longer accepted, so its code is taken away.
                textTimer.setText("0:00");
                qrCodeImageView.setImageBitmap(null);
                btnRefresh.setEnabled(true);
            }
        }.start();
    }

    @OnClick(R.id.refresh)
    void onClickRefreshButton() {
        // Refresh is disabled during the request so a second tap cannot start another one.
        btnRefresh.setEnabled(false);
        loadingProgress.setVisibility(View.VISIBLE);
        ShareUtil.getABLinkString(this, productData, linkResult ->
                ShareUtil.createDynamicLink(this, linkResult.getString(), productData, result -> runOnUiThread(() -> {
                    if (result.isResult()) {
                        showLink(result.getString());
                    } else {
                        // On failure the spinner hides and refresh comes back on, so the user can
                        // retry.
                        loadingProgress.setVisibility(View.GONE);
                        btnRefresh.setEnabled(true);
                    }
                })));
    }

    @OnClick(R.id.backArrow)
    void onClickBackButton() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so its ticks do not touch views after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
