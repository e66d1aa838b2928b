package com.lge.lms.things.ui.activity.seamless;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.Util.ResourceUtil;

/**
 * State account: register account
 */
class StateAccount implements IStateView {
    private static final String TAG = "StateAccount";

    private TextView mTvGuide;
    private TextView mAccountId;
    private TextView mTvHomeDashboardDesc;

    private final SeamlessFragment mParentFragment;

    private final int mStep;
    private RelativeLayout mRlAccount;

    private View mButtonBar;
    private Button mBtOk;
    private Button mBtCancel;

    StateAccount(int step, SeamlessFragment parent) {
        this.mStep = step;
        this.mParentFragment = parent;
    }

    @Override
    public void initializeView(@NonNull View rootView) {
        // bottom btn
        mButtonBar = rootView.findViewById(R.id.register_button_bar);
        mBtOk = rootView.findViewById(R.id.btn_ok);
        mBtCancel = rootView.findViewById(R.id.btn_cancel_next);

        mRlAccount = rootView.findViewById(R.id.sml_rl_account);
        mAccountId = rootView.findViewById(R.id.sml_tv_id);
        mTvHomeDashboardDesc = rootView.findViewById(R.id.sml_account_description);
        mTvGuide = rootView.findViewById(R.id.sml_tv_account_guide);

        // The dashboard name is inserted into the register guide. updateView may later replace
        // this text for devices that support an AI speaker.
        String updateText = mParentFragment.getString(R.string.sp_tv_homedashboard_NORMAL);
        String dashboardDesc = mParentFragment.getString(R.string.sp_tv_register_account_guide_NORMAL,
                                                               updateText);
        mTvHomeDashboardDesc.setText(dashboardDesc);
        mTvHomeDashboardDesc.setContentDescription(dashboardDesc);

        // The guide is built as a reference mark, then line 1, a newline, line 2 and a trailing
        // newline. The same string is used as the accessibility description.
        String detailForThingQ = "\u203b ".concat
                (mParentFragment.getString(R.string.sp_tv_register_account_detail_guide1_NORMAL)).concat
                ("\n").concat(mParentFragment.getString(R.string.sp_tv_register_account_detail_guide2_NORMAL))
                                      .concat("\n");
        mTvGuide.setText(detailForThingQ);
        mTvGuide.setContentDescription(detailForThingQ);
    }

    @Override
    public void disableView() {
        // Only the account panel is hidden here. The shared button bar is left for the next state
        // to configure.
        mRlAccount.setVisibility(View.GONE);
    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object data) {
        if (step == null) {
            CLog.w(TAG, "updateView step is null");
            return;
        }

        // Reads the flag with no null check on step.data, so the registration step must always
        // carry a data bundle. When the key is absent the flag reads as false and the generic
        // dashboard text set in initializeView stays.
        boolean isSupportAISpeaker = step.data.getBoolean("isSupportAISpeaker");

        if(isSupportAISpeaker) {
            String aiSpeakerDesc = mParentFragment.getString(R.string.sp_tv_register_account_aispeaker_guide_NORMAL,
                                                             mParentFragment.getString(R.string.service_name),
                                                             mParentFragment.getString(R.string.sp_tv_homedashboard_NORMAL));
            mTvHomeDashboardDesc.setText(aiSpeakerDesc);
            mTvHomeDashboardDesc.setContentDescription(aiSpeakerDesc);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step.step + ", reason: " + step.reason
                           + ", isSupportAISpeaker: " + isSupportAISpeaker);
        }

        // The SMART_TV flow shows this screen as progress step 2 and every other service type as
        // step 3. Keep this in step with StateAiSpeaker, which uses the same numbers.
        if (ThingsModel.ServiceType.SMART_TV.equals(mParentFragment.getServiceType())) {
            mParentFragment.setStepProgress(2);
        } else {
            mParentFragment.setStepProgress(3);
        }
        // With the step progress indicator hidden, the panel gets a 20dp top padding so it does
        // not sit against the top edge. A conversion result of 0 px leaves the padding as it is.
        if (!mParentFragment.isVisibleStepProgress()) {
            int paddingTop = (int) ResourceUtil.dpToPx(mParentFragment.getActivity(), 20);
            if (paddingTop != 0) {
                mRlAccount.setPadding(0, paddingTop, 0, 0);
            }
        }

        mRlAccount.setVisibility(View.VISIBLE);

        ThingsModel.ServiceType roleType = mParentFragment.getServiceType();
        ThingsAccount thingsAccount = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
        // The account ID is filled only for a logged-in SolnoLia account, with the display name
        // preferred over the user ID. If neither is set, the view keeps whatever text it already
        // had.
        if (thingsAccount != null && ThingsModel.AccountStatus.LOGIN.equals(thingsAccount.getAccountStatus())) {

            if (!TextUtils.isEmpty(thingsAccount.getDisplayName())) {
                mAccountId.setText(thingsAccount.getDisplayName());
            } else if (!TextUtils.isEmpty(thingsAccount.getUserId())){
                mAccountId.setText(thingsAccount.getUserId());
            }
        }

        // Reason 0 means the service terms were not accepted, and reason 7 means account
        // registration failed. Any other reason shows a toast only on the way back from the WiFi
        // state in the seamless flow.
        switch(step.reason) {
            case 0:
                // 서비스 약관에 동의 하지 않아 계속 진행 할수 없습니다.
                mParentFragment.showToast(mParentFragment.getString(R.string.sp_tv_register_agree_term_NORMAL));
                break;
            case 7:
                mParentFragment.showToast(mParentFragment.getString(R.string.sp_tv_register_account_fail_NORMAL));
                break;
            default:
                // Message changes when returning to current state from WiFi State
                if(ThingsModel.ServiceType.SEAMLESS.equals(roleType) && (mParentFragment.getPreviousState() instanceof StateChooseWifi)) {
                    mParentFragment.showToast(mParentFragment.getString(R.string.sp_tv_register_complete_send_wifi_NORMAL));
                }
                break;
        }


        // 버튼 설정
        mButtonBar.setVisibility(View.VISIBLE);
        mBtOk.setEnabled(true);
        mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_linked_NORMAL));
        mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_linked_NORMAL));
        // A new listener is set on every updateView call. This replaces the one left by another
        // state that shares the same button bar views.
        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StateAccount.this.actionNext();
            }
        });

        mBtCancel.setVisibility(View.VISIBLE);
        mBtCancel.setText(mParentFragment.getString(R.string.sp_com_register_skip_NORMAL));
        mBtCancel.setContentDescription(mParentFragment.getString(R.string.sp_com_register_skip_NORMAL));
        // Skip reports isOk = false with no loading dialog, while actionNext shows the dialog
        // first and reports isOk = true.
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LmsUiModel.RegistrationPrepareInfo prepareInfo = new LmsUiModel.RegistrationPrepareInfo();
                prepareInfo.isOk = false;
                mParentFragment.readyRegistration(prepareInfo);
            }
        });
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
        // The loading dialog is shown before readyRegistration so that it is already up while the
        // request is in progress.
        mParentFragment.showLoadingDialog(mParentFragment.getString(R.string.sp_com_register_sending_NORMAL));

        LmsUiModel.RegistrationPrepareInfo prepare = new LmsUiModel.RegistrationPrepareInfo();
        prepare.isOk = true;
        mParentFragment.readyRegistration(prepare);
    }
}
