package com.lge.lms.things.ui.activity.seamless;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;

/**
 * TV registration view
 */
class StateProgress implements IStateView {
    private static final String TAG = "StateProgress";

    private final SeamlessFragment mParentFragment;
    private final int mStep;

    private View mButtonBar;
    private Button mBtCancel;
    private Button mBtOk;

    private RelativeLayout mRlProgress;
    private LinearLayout mLlProgressWithImg;
    private TextView mTvDescription;
    private TextView mTVDetailDescription;

    /**
     * When true, back or cancel asks for confirmation; when false the screen closes directly.
     */
    private boolean mShowCancleDialog = false;
    /**
     * Set by reasons 5 and 6, which close the screen at the end of updateView after the toast.
     */
    private boolean mIsFinished = false;


    StateProgress(final int step, final SeamlessFragment parentFragment) {
        mStep = step;
        mParentFragment = parentFragment;
    }

    @Override
    public int getStep() {
        return mStep;
    }

    @Override
    public void initializeView(@NonNull final View rootView) {
        mButtonBar = rootView.findViewById(R.id.register_button_bar);
        mBtOk = rootView.findViewById(R.id.btn_ok);
        mBtCancel = rootView.findViewById(R.id.btn_cancel_next);

        mRlProgress = rootView.findViewById(R.id.sml_rl_progress);
        mTvDescription = rootView.findViewById(R.id.sml_tv_progress_desc);

        mLlProgressWithImg = rootView.findViewById(R.id.sml_ll_progress_with_img);
        mTVDetailDescription = rootView.findViewById(R.id.sml_tv_auto_connect_desc);

    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object extra) {
        if (step == null) {
            CLog.w(TAG, "updateView step is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step.step + ", reason: " + step.reason);
        }

        // Every reason shows the cancel dialog on cancel except reason 1, which clears the flag
        // again below.
        mParentFragment.setStepProgressVisible(false);
        mShowCancleDialog = true;

        if (step.reason == 5) {
            mIsFinished = true;
            mParentFragment.showToast(mParentFragment.getString(R.string.sp_tv_register_connection_pause_NORMAL));

        } else if (step.reason == 1) {

            // Reason 1 is the completed state: any open cancel dialog is closed, back-up
            // navigation is removed and OK goes home by finishing.
            mParentFragment.hideCancelDialog();
            mIsFinished = false;
            mShowCancleDialog = false;

            final ActionBar actionBar = ((AppCompatActivity) mParentFragment.getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(mParentFragment.getString(R.string.sp_com_register_complete_NORMAL));
            }
            mLlProgressWithImg.setVisibility(View.VISIBLE);
            mRlProgress.setVisibility(View.GONE);
            mButtonBar.setVisibility(View.VISIBLE);
            mTVDetailDescription.setVisibility(View.GONE);

            mBtOk.setEnabled(true);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_go_to_home_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_go_to_home_NORMAL));
            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mParentFragment.finish();
                }
            });

            mBtCancel.setVisibility(View.GONE);

        } else if (step.reason == 6) {
            mIsFinished = true;
            mParentFragment.showToast(mParentFragment.getString(R.string.sp_tv_register_connection_pause_NORMAL));

        } else if (step.reason == LmsUiModel.RegistrationStep.REASON_WRONG_PINCODE) {
            mIsFinished = false;

            mLlProgressWithImg.setVisibility(View.GONE);
            mRlProgress.setVisibility(View.VISIBLE);
            mButtonBar.setVisibility(View.VISIBLE);
            mTvDescription.setVisibility(View.VISIBLE);

            String message = mParentFragment.getString(R.string.sp_tv_wrong_number_NORMAL) + "\n"
                    + mParentFragment.getString(R.string.sp_tv_retry_NORMAL);
            mTvDescription.setText(message);

            mButtonBar.setVisibility(View.VISIBLE);
            mBtOk.setEnabled(true);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_retry_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_retry_NORMAL));
            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Retry shows the loading dialog right away, before registration is started
                    // again with an empty prepare info.
                    mParentFragment.showLoadingDialog(mParentFragment.getString(R.string.sp_com_register_loading_NORMAL));
                    actionNext();
                }
            });
            mBtCancel.setVisibility(View.VISIBLE);

        } else if (step.reason == LmsUiModel.RegistrationStep.REASON_CONNECTION_FAIL) {
            mIsFinished = false;

            mLlProgressWithImg.setVisibility(View.GONE);
            mRlProgress.setVisibility(View.VISIBLE);
            mButtonBar.setVisibility(View.VISIBLE);
            mTvDescription.setVisibility(View.VISIBLE);

            String message = mParentFragment.getString(R.string.sp_tv_connection_fail_NORMAL) + "\n"
                    + mParentFragment.getString(R.string.sp_tv_retry_NORMAL);
            mTvDescription.setText(message);

            mButtonBar.setVisibility(View.VISIBLE);
            mBtOk.setEnabled(true);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_retry_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_retry_NORMAL));
            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mParentFragment.showLoadingDialog(mParentFragment.getString(R.string.sp_com_register_loading_NORMAL));
                    actionNext();
                }
            });
            mBtCancel.setVisibility(View.VISIBLE);
        } else if (step.reason == 8) {
            mIsFinished = false;

            mLlProgressWithImg.setVisibility(View.GONE);
            mRlProgress.setVisibility(View.VISIBLE);
            mButtonBar.setVisibility(View.VISIBLE);
            mTvDescription.setVisibility(View.VISIBLE);
            mTvDescription.setText(mParentFragment.getString(R.string.sp_tv_connection_fail_for_wired_NORMAL));

            mButtonBar.setVisibility(View.VISIBLE);

            mBtOk.setEnabled(true);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_ok_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_ok_NORMAL));

            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mParentFragment.finish();
                }
            });

            mBtCancel.setVisibility(View.GONE);
        }


        // Checked after the branches so reasons 5 and 6 show their toast first; other reasons
        // leave mIsFinished false and keep the screen.
        if (mIsFinished) {
            mParentFragment.finish();
        }
    }

    @Override
    public void actionNext() {
        // No password is set; the fragment is asked to start registration again with an empty
        // prepare info.
        final LmsUiModel.RegistrationPrepareInfo info = new LmsUiModel.RegistrationPrepareInfo();
        mParentFragment.readyRegistration(info);
    }

    @Override
    public void onRequestCanceled() {
        // Any reason except 1 asks for confirmation; after completion (reason 1) cancel just
        // closes the screen.
        if (mShowCancleDialog) {
            mParentFragment.showCancelDialog();
        } else {
            mParentFragment.finish();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void disableView() {
        mRlProgress.setVisibility(View.GONE);
        mLlProgressWithImg.setVisibility(View.GONE);
    }

}
