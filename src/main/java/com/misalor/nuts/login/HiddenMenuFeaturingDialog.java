package com.misalor.nuts.login;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.AssistantUtils;
import com.misalor.nuts.utils.FeatureUtils;

/**
 * Dialog of feature toggles shown from the hidden preference menu. The switches only display the
 * current state; the owning preference dialog reads them when it saves.
 */
public class HiddenMenuFeaturingDialog extends Dialog {

    private Context mContext;

    @BindView(R.id.line_login)
    Switch swLineLogin;
    @BindView(R.id.crm_card)
    Switch swCrmCard;
    @BindView(R.id.amazon_drs)
    Switch swAmazonDrs;
    @BindView(R.id.parts_mall)
    Switch swPartsMall;
    @BindView(R.id.voice_assistant)
    Switch swVoiceAssistant;
    @BindView(R.id.btn_save)
    Button btnSave;

    /**
     * Window attributes are set before setContentView so the dim applies to the first layout.
     * ButterKnife.bind must follow setContentView or the switch lookups find nothing.
     */
    public HiddenMenuFeaturingDialog(Context context) {
        super(context);
        mContext = context;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.featuring_dialog);
        ButterKnife.bind(this);

        // Switches start from whatever the layout declares and are only ever turned on here, never
        // off.
        if (FeatureUtils.isSupportLineLogin(mContext))
            swLineLogin.setChecked(true);
        if (FeatureUtils.isSupportWarrantyService(mContext))
            swCrmCard.setChecked(true);
        if (FeatureUtils.isSupportAmazonDRS(mContext))
            swAmazonDrs.setChecked(true);
        if (FeatureUtils.isSupportSmartWorld(mContext))
            swPartsMall.setChecked(true);
        if (AssistantUtils.isSupportVoiceAssistant(mContext))
            swVoiceAssistant.setChecked(true);

        btnSave.setOnClickListener(view -> onClickBtn());
    }

    /**
     * Save only closes the dialog; nothing is persisted here.
     */
    public void onClickBtn() {
        dismiss();
    }
}
