package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Last guide step. Completing it finishes the chain back to step 1.
 */
public class TVRemoteSettingAudioStep3Activity extends LocaleChangableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting_audio_step3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        String stepDesc = getResources().getString(R.string.accessibility_steps, 3, 3);

        LinearLayout stepLayout = findViewById(R.id.tv_audio_step_3_layout);
        stepLayout.setContentDescription(stepDesc);

        Button button = findViewById(R.id.tv_audio_step_3_complete);
        button.setOnClickListener(view ->onCompleteClicked(view));
    }

    private void onCompleteClicked(View view) {
        Log.e("TVRemote", "done! will be finished!");
        // RESULT_OK is what makes steps 2 and 1 finish as well. Pressing back instead returns a
        // cancel, and only this screen closes.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
