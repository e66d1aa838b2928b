package com.lge.lms.things.ui.activity.seamless;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.Util.ResourceUtil;

/**
 * State ai speaker
 */
public class StateAiSpeaker implements IStateView {
    private static final String TAG = "StateAiSpeaker";

    private final SeamlessFragment mParentFragment;

    private final int mStep;
    private RelativeLayout mRlAiSpeaker;

    private View mButtonBar;
    private Button mBtOk;
    private Button mBtCancel;

    private TextView mTvGuide11;
    private TextView mTvGuide12;
    private TextView mTvGuide13;

    StateAiSpeaker(int step, SeamlessFragment parent) {
        this.mStep = step;
        this.mParentFragment = parent;
    }

    @Override
    public void initializeView(View rootView) {
        mButtonBar = rootView.findViewById(R.id.register_button_bar);
        mBtOk = rootView.findViewById(R.id.btn_ok);
        mBtCancel = rootView.findViewById(R.id.btn_cancel_next);

        // 옵션 AI Speaker 정보 표시 화면
        mRlAiSpeaker = rootView.findViewById(R.id.sml_rl_aispeaker);

        // AI Speaker 연동 시작 Animation 설정
        ImageView ivSpeakerProgress = rootView.findViewById(R.id.sml_iv_speaker_progress_animation);
        // The placeholder is the same drawable, so the view is never blank while Glide loads the
        // animated resource.
        Glide.with(mParentFragment.getActivity()).load(R.drawable.tv_img_pairing_motion_progress_2)
                .placeholder(R.drawable.tv_img_pairing_motion_progress_2)
                .into(ivSpeakerProgress);

        TextView aiSpeakerDescription = rootView.findViewById(R.id.sml_aispeaker_description);
        // The guide string takes the service name as its only format argument.
        aiSpeakerDescription.setText(
                String.format(
                        mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide_NORMAL),
                        mParentFragment.getString(R.string.service_name)));
        aiSpeakerDescription.setContentDescription(
                String.format(
                        mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide_NORMAL),
                        mParentFragment.getString(R.string.service_name)));

        TextView tvGuideText1 = rootView.findViewById(R.id.sml_tv_aispeaker_guide1);
        String guideText1 = "1. " + mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide1_NORMAL);
        tvGuideText1.setText(guideText1);
        tvGuideText1.setContentDescription(guideText1);

        TextView tvGuideText2 = rootView.findViewById(R.id.sml_tv_aispeaker_guide2);
        String guideText2 = "2. " + mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide2_NORMAL);
        tvGuideText2.setText(guideText2);
        tvGuideText2.setContentDescription(guideText2);

        // The indent of 15dp is applied by createIndentedText to the numbered sub-guides 1.1 to
        // 1.3. For these the number prefix is part of the text, which means wrapped lines can line
        // up under the body of the step.
        int indentSpacing = (int) ResourceUtil.dpToPx(mParentFragment.getActivity(), 15);

        String guideText1_1 = "1. " + String.format(
                mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide1_1_0_NORMAL),
                mParentFragment.getString(R.string.service_name));
        mTvGuide11 = rootView.findViewById(R.id.sml_tv_aispeaker_guide11);
        mTvGuide11.setText(ResourceUtil.createIndentedText(guideText1_1, 0, indentSpacing));
        // The accessibility description uses the plain string, so the indent spans are not read
        // aloud.
        mTvGuide11.setContentDescription(guideText1_1);

        String guideText1_2 = "2. " + mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide1_2_NORMAL);
        mTvGuide12 = rootView.findViewById(R.id.sml_tv_aispeaker_guide12);
        mTvGuide12.setText(ResourceUtil.createIndentedText(guideText1_2, 0, indentSpacing));
        mTvGuide12.setContentDescription(guideText1_2);

        String guideText1_3 = "3. " + mParentFragment.getString(R.string.sp_tv_register_aispeaker_guide1_3_NORMAL);
        mTvGuide13 = rootView.findViewById(R.id.sml_tv_aispeaker_guide13);
        mTvGuide13.setText(ResourceUtil.createIndentedText(guideText1_3, 0, indentSpacing));
        mTvGuide13.setContentDescription(guideText1_3);
    }

    @Override
    public void disableView() {
        // Only this panel is hidden. The shared button bar is left as it is.
        mRlAiSpeaker.setVisibility(View.GONE);
    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object data) {
        if (step == null) {
            CLog.w(TAG, "updateView step is null");
            return;
        }
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step.step + ", reason: " + step.reason);
        }

        // The progress numbering is the same as in StateAccount: 2 for SMART_TV and 3 otherwise.
        // This screen shares the account step's position in the progress bar.
        if (ThingsModel.ServiceType.SMART_TV.equals(mParentFragment.getServiceType())) {
            mParentFragment.setStepProgress(2);
        } else {
            mParentFragment.setStepProgress(3);
        }
        // This adds a top padding of 20dp only when the step progress indicator is hidden. A
        // conversion result of 0 px leaves the padding unchanged.
        if (!mParentFragment.isVisibleStepProgress()) {
            int paddingTop = (int) ResourceUtil.dpToPx(mParentFragment.getActivity(), 20);
            if (paddingTop != 0) {
                mRlAiSpeaker.setPadding(0, paddingTop, 0, 0);
            }
        }

        mRlAiSpeaker.setVisibility(View.VISIBLE);

        // 완료 버튼 설정
        mButtonBar.setVisibility(View.VISIBLE);
        mBtOk.setEnabled(true);
        mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_done_NORMAL));
        mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_done_NORMAL));
        // The listener is re-bound on each update because the OK button is shared with the other
        // states.
        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateAiSpeaker.this.actionNext();
            }
        });

        // Cancel is hidden on this screen, so the only way forward is the done button. The back
        // path instead goes through onRequestCanceled and the cancel dialog.
        mBtCancel.setVisibility(View.GONE);

    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRequestCanceled() {
        mParentFragment.showCancelDialog();
    }

    @Override
    public int getStep() {
        return mStep;
    }

    @Override
    public void actionNext() {
        // Unlike StateAccount.actionNext, this shows no loading dialog before reporting isOk =
        // true.
        LmsUiModel.RegistrationPrepareInfo prepare = new LmsUiModel.RegistrationPrepareInfo();
        prepare.isOk = true;
        mParentFragment.readyRegistration(prepare);
    }
}
