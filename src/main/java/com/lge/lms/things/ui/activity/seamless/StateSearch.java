package com.lge.lms.things.ui.activity.seamless;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;

/**
 * State representing view used at search device step
 */
public class StateSearch implements IStateView {
    private static final String TAG = "StateSearch";

    private final SeamlessFragment mParentFragment;
    private final int mStep;

    private View mButtonBar;
    private Button mBtCancel;
    private Button mBtOk;
    private RelativeLayout mRlSearchLayout;
    private LinearLayout mLlFindDevice;
    private LinearLayout mLlProgress;
    private LinearLayout mLlDeviceNotFound;
    private TextView mTvSearchDesc1;
    private TextView mTvSearchDesc2;
    private TextView mTvSearchDesc3;


    StateSearch(final int step, final SeamlessFragment parentFragment) {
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

        mRlSearchLayout = rootView.findViewById(R.id.sml_rl_searchtv);
        mLlFindDevice = rootView.findViewById(R.id.sml_ll_search_find_device);
        mLlProgress = rootView.findViewById(R.id.sml_ll_search_progress);
        mLlDeviceNotFound = rootView.findViewById(R.id.sml_ll_search_device_not_found);
        mTvSearchDesc1 = rootView.findViewById(R.id.sml_tv_search_desc1);
        mTvSearchDesc2 = rootView.findViewById(R.id.sml_tv_search_desc2);
        mTvSearchDesc3 = rootView.findViewById(R.id.sml_tv_search_desc3);
    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object extra) {
        if (step == null) {
            CLog.w(TAG, "StateSearch updateViews step is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "StateSearch updateView step: " + step.step + ", reason: " + step.reason);
        }

        mParentFragment.setStepProgressVisible(false);
        mRlSearchLayout.setVisibility(View.VISIBLE);

        // Reason 6 means no device was found: numbered help text is shown and OK opens Wi-Fi
        // settings; every other reason shows the searching progress with no buttons.
        if (step.reason == LmsUiModel.RegistrationStep.REASON_NOT_FOUND_DEVICE) {
            // The option menu is enabled only while the not-found view is shown; disableView turns
            // it off again.
            mParentFragment.enableOptionMenu(true);

            // The prefixes are put into the content description as well, so screen readers read
            // the numbering.
            String message = "1. " + mParentFragment.getString(R.string.sp_tv_search_desc1_NORMAL);
            mTvSearchDesc1.setText(message);
            mTvSearchDesc1.setContentDescription(message);

            message = "2. " + mParentFragment.getString(R.string.sp_tv_search_desc2_NORMAL);
            mTvSearchDesc2.setText(message);
            mTvSearchDesc2.setContentDescription(message);

            message = "* " + mParentFragment.getString(R.string.sp_tv_search_desc3_NORMAL);
            mTvSearchDesc3.setText(message);
            mTvSearchDesc3.setContentDescription(message);

            mButtonBar.setVisibility(View.VISIBLE);
            mBtCancel.setVisibility(View.GONE);
            mBtOk.setVisibility(View.VISIBLE);
            mBtOk.setEnabled(true);
            mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_network_connection_NORMAL));
            mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_network_connection_NORMAL));
            mBtOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    actionNext();
                }
            });

            mLlDeviceNotFound.setVisibility(View.VISIBLE);
            mLlFindDevice.setVisibility(View.GONE);
            mLlProgress.setVisibility(View.GONE);
        } else {
            mParentFragment.enableOptionMenu(false);
            mButtonBar.setVisibility(View.GONE);
            mLlFindDevice.setVisibility(View.VISIBLE);
            mLlProgress.setVisibility(View.VISIBLE);
            mLlDeviceNotFound.setVisibility(View.GONE);

        }
    }

    @Override
    public void actionNext() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        // NEW_TASK so the settings screen opens as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mParentFragment.startActivity(intent);
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onRequestCanceled() {
        // Registration is cancelled before the screen is closed, so nothing keeps searching after
        // cancel.
        mParentFragment.cancelRegistration();
        mParentFragment.finish();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void disableView() {
        mParentFragment.enableOptionMenu(false);
        mRlSearchLayout.setVisibility(View.GONE);
    }

}
