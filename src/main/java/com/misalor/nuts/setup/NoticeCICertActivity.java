package com.misalor.nuts.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.ui.settings.appsettings.CICertificationActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.OnSingleClickListerWithoutNetwork;
import com.misalor.nuts.utils.UiUtils;

import timber.log.Timber;

public class NoticeCICertActivity extends LocaleChangableActivity {
    public static final int REQ_CODE_CI_CERT = 33;
    public static final int REQ_NOTICE_CI_CERT = 34;
    public static final String EXTRA_NEXT_STEP = "next_step";

    private boolean mIsFromMyProfile = false;
    private boolean mIsFromLoginActivity = false;

    @BindView(R.id.start_cert_btn) Button mStartCertBtn;
    @BindView(R.id.case_corporate_user) TextView mCorporateUser;
    @BindView(R.id.notice_cert_img) LottieAnimationView mNoticeCertImg;
    @BindView(R.id.close_btn) Button mCloseBtn;

    private void logoutAndDismiss(String startLogOutString, String endLogOutString, DialogInterface dialog, int which) {
        forceLogout(startLogOutString, endLogOutString, false);
        dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result codes: 0 is canceled, -1 is success, 21 is certification failure and 20 is
            // the age limit. Any other code is ignored.
            case REQ_CODE_CI_CERT:
                if (resultCode == RESULT_CANCELED) {
                    Timber.d("CI Cert CANCEL, Just do nothing....");
                } else if (resultCode == RESULT_OK) {
                    // Success work runs on a background thread because it updates the profile and
                    // starts the next screen.
                    AsyncTask.execute(() -> handleCertResult(data));
                } else if (resultCode == 21) {
                    Timber.e("CI Cert fail, caused by EMP reject or occurs exception");
                    // Both failure dialogs can't be canceled, and confirming them logs the user
                    // out.
                    buildCICertFailDialog(getString(R.string.CP_UX30_CI_CERT_FAIL_GUIDE),
                            "logout start because fail to CI Cert", "logout end because fail to CI Cert").show();
                } else if (resultCode == 20) {
                    buildCICertFailDialog(getString(R.string.CP_UX30_CI_CERT_ERROR_LIMIT_AGE),
                            "logout start because under 14 age", "logout end because under 14 age").show();
                }
                break;
            default:
                Timber.d("unknown Requset code");
                break;
        }
    }

    private void handleCertResult(Intent data) {
        String firstName = data.getStringExtra("key_result_first_name");
        InjectorUtils.getUserRepository(this).updateProfileAsync(firstName);
        // EXTRA_NEXT_STEP carries an Activity class to launch after success; without it, the
        // result and data go back to the caller.
        Class NextStepActivity = (Class) getIntent().getSerializableExtra(EXTRA_NEXT_STEP);
        if (this.getIntent().hasExtra(EXTRA_NEXT_STEP)) {
            // Entering the dashboard this way marks migration as done before it starts.
            if (NextStepActivity.equals(DashboardActivity.class)) SetupUtils.putMigrationCompleted(this, true);

            Intent resIntent = new Intent(NoticeCICertActivity.this, NextStepActivity);
            startActivity(resIntent);
        } else {
            setResult(RESULT_OK, data);
        }
        // The activity finishes in both branches, so it never stays on screen after a successful
        // certification.
        NoticeCICertActivity.this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back from the login flow logs out and returns to login; from My Profile it just closes;
        // otherwise a double back press is needed.
        if (mIsFromLoginActivity) {
            callLoginActivity();
        } else {
            if (mIsFromMyProfile) {
                finish();
            } else {
                doubleBackPressTrigger();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_ci_cert);
        ButterKnife.bind(this);

        UiUtils.setLottieSoftwareMode(mNoticeCertImg);

        Intent intent = getIntent();
        if (intent != null) {
            mIsFromLoginActivity = intent.getBooleanExtra("fromLoginActivity", false);
            mIsFromMyProfile = intent.getBooleanExtra("fromMyprofile", false);
        }

        // Start CI certification, passing on this activity's extras
        mStartCertBtn.setOnClickListener(new OnSingleClickListerWithoutNetwork() {
            @Override
            public void performClick(View v) {
                Intent intent = new Intent(NoticeCICertActivity.this, CICertificationActivity.class);
                // fillIn copies this activity's extras, such as the from-login flags and next
                // step, into the certification intent without overwriting fields it already has.
                intent.fillIn(getIntent(), 0);

                startActivityForResult(intent, REQ_CODE_CI_CERT);
            }
        });

        // Underlined corporate user link that shows a guide dialog
        mCorporateUser.setPaintFlags(mCorporateUser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The single-click listener guards against repeated taps opening several dialogs.
        mCorporateUser.setOnClickListener(new OnSingleClickListerWithoutNetwork() {
            @Override
            public void performClick(View v) {
                String text = getString(R.string.CP_UX30_CI_CERT_CORPORATION_POP_UP_DESC);
                buildGuideDialog(text).show();
            }
        });

        mCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close shares the back-button rules so both exits behave the same.
                onBackPressed();
            }
        });
    }

    private AlertDialog buildCICertFailDialog(String message, String startLogOutString, String endLogOutString) {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
        builder.setType("common_notitle")
                .setMessage(message)
                .setPositiveButton(R.string.CP_CONFIRM_W, (dialog, which) -> { logoutAndDismiss(startLogOutString, endLogOutString, dialog, which); })
                .setCancelable(false);
        return builder.create();
    }

    private AlertDialog buildGuideDialog(String message) {
        SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(this);
        builder.setType("common_notitle")
                .setMessage(message)
                .setPositiveButton(R.string.CP_CONFIRM_W, (dialog, which) -> {
                    dialog.dismiss();
                })
                .setCancelable(false);
        return builder.create();
    }

    private void callLoginActivity() {
        forceLogout("logout start because fail to CI Cert",
                "logout end because fail to CI Cert", false);
    }

    /**
     * The login screen starts only in logoutEnd, after logout finishes; the two strings are log
     * messages only.
     */
    private void forceLogout(String startLogOutString, String endLogOutString, boolean isEMPLoginActivity) {
        LoginUtils.nativeLogout(this, false, new LoginUtils.LogoutCallback() {
            @Override
            public void logoutStart() {
                Timber.e(startLogOutString);
            }

            @Override
            public void logoutEnd() {
                Timber.e(endLogOutString);
                LoginUtils.startLoginActivityWithFinish(NoticeCICertActivity.this, isEMPLoginActivity);
            }
        });
    }
}
