package com.misalor.nuts.autoorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.client.android.CaptureActivity;
import com.misalor.nuts.R;

/**
 * Reads a sales model name from the QR code on a product and hands it back as "salesModelName".
 */
public class SalesModelSearchWithQRCode extends Activity {
    private static final int REQUEST_CODE_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CaptureActivity.class);
        // The SCAN action and these extras set the scan mode: QR codes only, shown with the given
        // prompt.
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_FORMATS", "QR_CODE");
        intent.putExtra("PROMPT_MESSAGE", getString(R.string.CP_QRCODE_TITLE_W));
        startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including backing out without a scan, answers RESULT_CANCELED. Either
        // way this activity finishes and shows nothing itself.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK && data != null) {
            Intent result = new Intent();
            result.putExtra("salesModelName", data.getStringExtra("SCAN_RESULT"));
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
