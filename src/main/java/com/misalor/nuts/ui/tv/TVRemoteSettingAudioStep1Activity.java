package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * First of three guide screens. The chain closes itself when a later step reports RESULT_OK.
 */
public class TVRemoteSettingAudioStep1Activity extends LocaleChangableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting_audio_step1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        // Gives accessibility services the position "step 1 of 3".
        String stepDesc = getResources().getString(R.string.accessibility_steps, 1, 3);

        LinearLayout stepLayout = findViewById(R.id.tv_audio_step_1_layout);
        stepLayout.setContentDescription(stepDesc);

        Button button = findViewById(R.id.tv_audio_step_1_next);
        button.setOnClickListener(view -> onNextClicked(view));
    }

    private void onNextClicked(View view) {
        startActivityForResult(new Intent(this, TVRemoteSettingAudioStep2Activity.class), 100);
    }

    /**
     * Only step 2 returns RESULT_OK, and it does so after step 3 completes. Back from step 2
     * returns a cancel, so this screen stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            finish();
        }
    }
}
