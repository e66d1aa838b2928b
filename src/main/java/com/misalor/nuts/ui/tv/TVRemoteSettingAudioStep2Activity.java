package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Second of three guide screens. The guide image and text depend on the configured country.
 */
public class TVRemoteSettingAudioStep2Activity extends LocaleChangableActivity {

    private ImageView guideImage;
    private TextView guideText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting_audio_step2);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        guideImage = findViewById(R.id.tv_setting_audio_step_2_guide_image);
        guideText = findViewById(R.id.tv_setting_audio_step_2_guide_text);

        String country = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault().country();
        // US and GB share one image and text, and CA and AU share another. Any other country keeps
        // the layout defaults.
        if("US".equals(country) || "GB".equals(country)) {
            guideImage.setImageResource(R.drawable.registration_img_tv_02_usa);
            guideText.setText(R.string.tv_setting_add_device_tv_guide_us);
        } else if("CA".equals(country) || "AU".equals(country)) {
            guideImage.setImageResource(R.drawable.registration_img_tv_02_aus);
            guideText.setText(R.string.tv_setting_add_device_tv_guide);
        }

        String stepDesc = getResources().getString(R.string.accessibility_steps, 2, 3);

        LinearLayout stepLayout = findViewById(R.id.tv_audio_step_2_layout);
        stepLayout.setContentDescription(stepDesc);

        Button button = findViewById(R.id.tv_audio_step_2_next);
        button.setOnClickListener(view -> onNextClicked(view));
    }

    private void onNextClicked(View view) {
        startActivityForResult(new Intent(this, TVRemoteSettingAudioStep3Activity.class), 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the completion from step 3 back to step 1, so the whole chain closes. Without
        // this setResult, step 1 would stay open.
        if(resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
