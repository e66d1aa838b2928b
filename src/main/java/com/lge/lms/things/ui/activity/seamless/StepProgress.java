package com.lge.lms.things.ui.activity.seamless;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lge.common.CLog;
import com.lge.lms.R;

/**
 * Drives a two- or three-step progress indicator: step circles, the connector lines between them,
 * and a spoken content description for accessibility.
 */
class StepProgress {
    private static final String TAG = StepProgress.class.getSimpleName();
    private LinearLayout mLlStep;
    private ImageView mIvStep1;
    private ImageView mIvStep1Progress;
    private ImageView mIvStep2;
    private ImageView mIvStep2Progress;
    private ImageView mIvStep3;

    /**
     * -1 means no step has been set yet; setStep with any value outside 1 to 3 draws the same
     * state as step 1.
     */
    private int mStep = -1;
    /**
     * Only 2 and 3 get a content description; any other total leaves the description unchanged.
     */
    private int mTotalStep = 3;

    private Drawable mStepGreenChecked;
    private Drawable mStepGreen01;
    private Drawable mStepGreen02;
    private Drawable mStepGreen03;
    private Drawable mStepGray01;
    private Drawable mStepGray02;
    private Drawable mStepGray03;

    private Drawable mStepLineGreen;
    private Drawable mStepLineGray;

    private String mStep1_2ContentDescription;
    private String mStep2_2ContentDescription;
    private String mStep1_3ContentDescription;
    private String mStep2_3ContentDescription;
    private String mStep3_3ContentDescription;

    StepProgress(Context context, View view) {
        mLlStep = view.findViewById(R.id.sml_ll_step);
        mIvStep1 = view.findViewById(R.id.sml_iv_step1);
        mIvStep1Progress = view.findViewById(R.id.sml_iv_step1_progress);
        mIvStep2 = view.findViewById(R.id.sml_iv_step2);
        mIvStep2Progress = view.findViewById(R.id.sml_iv_step2_progress);
        mIvStep3 = view.findViewById(R.id.sml_iv_step3);

        mStepGreenChecked = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_check);
        mStepGreen01 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_green_01);
        mStepGreen02 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_green_02);
        mStepGreen03 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_green_03);
        mStepGray01 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_gray_01);
        mStepGray02 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_gray_02);
        mStepGray03 = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_circle_gray_03);
        mStepLineGreen = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_line_green);
        mStepLineGray = ContextCompat.getDrawable(context, R.drawable.iot_img_navi_progress_line_gray);

        // The descriptions are built once here, so a total other than 2 or 3 has no matching text.
        mStep1_2ContentDescription = context.getString(R.string.accessibility_steps, "1", "2");
        mStep2_2ContentDescription = context.getString(R.string.accessibility_steps, "2", "2");
        mStep1_3ContentDescription = context.getString(R.string.accessibility_steps, "1", "3");
        mStep2_3ContentDescription = context.getString(R.string.accessibility_steps, "2", "3");
        mStep3_3ContentDescription = context.getString(R.string.accessibility_steps, "3", "3");
    }

    int getCurrentStep() {
        return mStep;
    }

    int getTotalStep() {
        return mTotalStep;
    }

    boolean isVisible() {
        return mLlStep.getVisibility() == View.VISIBLE;
    }

    /**
     * The step is stored even while the bar is hidden, but nothing is redrawn then; call setStep
     * again after showing the bar to bring the images up to date.
     */
    void setStep(int step) {
        mStep = step;
        if (!isVisible()) {
            return;
        }
        switch (step) {
            case 1:
                // With a total of 2 the third circle is GONE, so only the description differs
                // between the two totals.
                if (mTotalStep == 2) {
                    mLlStep.setContentDescription(mStep1_2ContentDescription);
                } else if (mTotalStep == 3) {
                    mLlStep.setContentDescription(mStep1_3ContentDescription);
                }
                mIvStep1.setImageDrawable(mStepGreen01);
                mIvStep1Progress.setBackground(mStepLineGray);
                mIvStep2.setImageDrawable(mStepGray02);
                mIvStep2Progress.setBackground(mStepLineGray);
                mIvStep3.setImageDrawable(mStepGray03);
                break;
            case 2:
                if (mTotalStep == 2) {
                    mLlStep.setContentDescription(mStep2_2ContentDescription);
                } else if (mTotalStep == 3) {
                    mLlStep.setContentDescription(mStep2_3ContentDescription);
                }
                mIvStep1.setImageDrawable(mStepGreenChecked);
                mIvStep1Progress.setBackground(mStepLineGreen);
                mIvStep2.setImageDrawable(mStepGreen02);
                mIvStep2Progress.setBackground(mStepLineGray);
                mIvStep3.setImageDrawable(mStepGray03);
                break;
            // Step 3 sets a description only for a total of 3; with a total of 2 the previous text
            // stays in place.
            case 3:
                if (mTotalStep == 3) {
                    mLlStep.setContentDescription(mStep3_3ContentDescription);
                }
                mIvStep1.setImageDrawable(mStepGreenChecked);
                mIvStep1Progress.setBackground(mStepLineGreen);
                mIvStep2.setImageDrawable(mStepGreenChecked);
                mIvStep2Progress.setBackground(mStepLineGreen);
                mIvStep3.setImageDrawable(mStepGreen03);
                break;
            // Unknown steps redraw the images as step 1 but keep the previous content description.
            default:
                mIvStep1.setImageDrawable(mStepGreen01);
                mIvStep1Progress.setBackground(mStepLineGray);
                mIvStep2.setImageDrawable(mStepGray02);
                mIvStep2Progress.setBackground(mStepLineGray);
                mIvStep3.setImageDrawable(mStepGray03);
                break;
        }
    }

    /**
     * Only changes which views are shown; it does not redraw step images or the description, so
     * call setStep afterwards to match the new total.
     */
    void setTotalStep(int totalStep) {
        if (CLog.sIsEnabled) { CLog.d(TAG, "setTotalStep totalStep: " + totalStep); }
        mTotalStep = totalStep;
        switch (totalStep) {
            case 2:
                mIvStep1.setVisibility(View.VISIBLE);
                mIvStep1Progress.setVisibility(View.VISIBLE);
                mIvStep2.setVisibility(View.VISIBLE);
                // With two steps the second connector line and third circle are removed from the
                // layout, not just hidden.
                mIvStep2Progress.setVisibility(View.GONE);
                mIvStep3.setVisibility(View.GONE);
                break;
            case 3:
                mIvStep1.setVisibility(View.VISIBLE);
                mIvStep1Progress.setVisibility(View.VISIBLE);
                mIvStep2.setVisibility(View.VISIBLE);
                mIvStep2Progress.setVisibility(View.VISIBLE);
                mIvStep3.setVisibility(View.VISIBLE);
                break;
            // Any total other than 2 is laid out as three steps, but mTotalStep still keeps the
            // value passed in.
            default:
                CLog.w(TAG, "setTotalStep default totalstep: " + totalStep);
                mIvStep1.setVisibility(View.VISIBLE);
                mIvStep1Progress.setVisibility(View.VISIBLE);
                mIvStep2.setVisibility(View.VISIBLE);
                mIvStep2Progress.setVisibility(View.VISIBLE);
                mIvStep3.setVisibility(View.VISIBLE);
                break;
        }
    }

    void setVisibility(boolean isVisible) {
        // Guards against a layout that lacks the step container; the other methods do not check
        // this.
        if (mLlStep == null) {
            return;
        }
        if (isVisible) {
            mLlStep.setVisibility(View.VISIBLE);
        } else {
            mLlStep.setVisibility(View.GONE);
        }
    }
}
