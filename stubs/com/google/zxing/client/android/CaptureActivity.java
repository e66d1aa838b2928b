/*
 * Stand-in for the ZXing barcode scanner's com.google.zxing.client.android.CaptureActivity (the
 * ZXing Android app is not served by Maven Central). There is no camera to scan with: it shows
 * the prompt and ends as cancelled, as the scanner does when the user backs out.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra("PROMPT_MESSAGE"));
        setContentView(prompt);
        setResult(RESULT_CANCELED);
        finish();
    }
}
