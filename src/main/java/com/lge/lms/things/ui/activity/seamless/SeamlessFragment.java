package com.lge.lms.things.ui.activity.seamless;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.activity.BaseFragment;

import java.util.Hashtable;

/**
 * Registration screen that swaps among IStateView states keyed by step number. UI work runs on the
 * main handler, and scanner start and stop calls run on a private worker looper thread.
 */
public class SeamlessFragment extends BaseFragment {
    public static final String TAG = "SeamlessFragment";

    private final static String CLASS_NAME_SOLNOLIA = "com.misalor.nuts.MainActivity";
    private static final String COMPONENT_CLASS = "data_component_class";
    private static final String IS_SUPPORT_ACCOUNT = "data_support_account";

    private Handler mHandler = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private String mDeviceName = null;

    private MenuItem mMenuItemRefresh;
    private StepProgress mStepProgress = null;
    private IStateView mCurrentState = null;
    private IStateView mPreviousState = null;

    private ThingsDevice mThingsDevice = null;
    private ThingsModel.ServiceType mServiceType = ThingsModel.ServiceType.SEAMLESS;
    private final Hashtable<Integer, IStateView> mSeamlessState = new Hashtable<>();

    private Button mBtCancel;
    private Button mBtOk;

    private AlertDialog mLoadingDialog = null;
    private AlertDialog mCancelDialog = null;

    private void initializeView(final View v) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initializeView");

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            String title = getString(R.string.sp_tv_register_tv_NORMAL);
            // The device name replaces the default title only when the device's component class
            // matches CLASS_NAME_SOLNOLIA and a non-empty name was found in init.
            if (mThingsDevice != null && !TextUtils.isEmpty(mDeviceName) && CLASS_NAME_SOLNOLIA.equals(mThingsDevice.getString(COMPONENT_CLASS, null))) {
                title = mDeviceName;
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeActionContentDescription(getString(R.string.sp_com_back_NORMAL));
            actionBar.setTitle(title);
        }
        getActivity().setTitle(getString(R.string.sp_tv_register_tv_NORMAL));
        if (Build.VERSION.SDK_INT >= 23) {
            final Window window = getActivity().getWindow();
            if (window != null) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                window.setStatusBarColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
        }

        mBtOk = v.findViewById(R.id.btn_ok);
        mBtOk.setVisibility(View.VISIBLE);
        mBtCancel = v.findViewById(R.id.btn_cancel_next);
        mBtCancel.setText(getString(R.string.sp_com_register_lowercase_cancel_NORMAL));
        mBtCancel.setContentDescription(getString(R.string.sp_com_register_lowercase_cancel_NORMAL));
        mBtCancel.setVisibility(View.VISIBLE);
        mBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCancelDialog();
            }
        });

        // Each state binds to the same inflated view. This relies on mSeamlessState having been
        // filled in onCreate, which runs before onCreateView.
        for (IStateView state : mSeamlessState.values()) {
            state.initializeView(v);
        }

        // The loading dialog stays up until the first updateView call hides it on the main
        // handler.
        showLoadingDialog(getString(R.string.sp_com_register_loading_NORMAL));
    }

    @Override
    public void init(ThingsDevice things, String requestId) {
        if (things == null) {
            CLog.e(TAG, "init things device is null");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "init device: " + things + ", requestId: " + requestId);

        mThingsDevice = things;

        // The name takes precedence over the alias. If both are empty, mDeviceName keeps its
        // previous value, which may be null.
        if (!TextUtils.isEmpty(things.getName())) {
            mDeviceName = things.getName();
        } else if (!TextUtils.isEmpty(things.getAlias())) {
            mDeviceName = things.getAlias();
        }
    }

    @Override
    public void initRegistrationInfo(LmsUiModel.RegistrationInfo registrationInfo) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initRegistrationInfo registrationInfo: " + registrationInfo);
    }

    @Override
    public void update(LmsUiModel.RegistrationStep step, LmsUiModel.RegistrationInfo info) {
        if (step == null) {
            CLog.e(TAG, "onUpdate null parameter");
            return;
        }

        updateView(step, info);
    }

    /**
     * Only posts work. Nothing happens if the fragment has been destroyed, because mHandler is
     * cleared in onDestroy and all later updates are dropped.
     */
    void updateView(final LmsUiModel.RegistrationStep step, final Object data) {
        if (step == null) {
            CLog.w(TAG, "updateView step is null");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "updateView step: " + step.step);
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoadingDialog();

                    // mPreviousState is set even when no state matches the step, so the previous
                    // and current states can end up as the same object.
                    mPreviousState = mCurrentState;
                    // Only a state whose getStep equals step.step becomes current, and every other
                    // state is disabled. If no state matches, mCurrentState keeps the old state,
                    // and that state gets disabled too unless its step matches.
                    for (IStateView  state : mSeamlessState.values()) {
                        if (step.step == state.getStep()) {
                            mCurrentState = state;
                        } else {
                            state.disableView();
                        }
                    }

                    if (mCurrentState instanceof StatePincode) {
                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            String title = getString(R.string.sp_tv_register_tv_NORMAL);
                            if (mThingsDevice != null && !TextUtils.isEmpty(mDeviceName) && CLASS_NAME_SOLNOLIA.equals(mThingsDevice.getString(COMPONENT_CLASS, null))) {
                                title = mDeviceName;
                            }
                            actionBar.setTitle(title);
                        }

                        // BLE scanning starts only for the SEAMLESS service type. The arguments
                        // are a 3600000 ms timeout (one hour) and a count of 1, tagged with TAG so
                        // the matching stopScan calls can find it.
                        if (ThingsModel.ServiceType.SEAMLESS.equals(mServiceType)) {
                            postWorkerHandler(new Runnable() {
                                @Override
                                public void run() {
                                    ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 3600000L, 1);
                                }
                            });
                        }

                    } else if (mCurrentState instanceof StateProgress) {
                        // Entering the progress state stops the scan that the pincode state
                        // started.
                        postWorkerHandler(new Runnable() {
                            @Override
                            public void run() {
                                ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
                            }
                        });

                    } else if (mCurrentState instanceof StateSearch) {
                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            String title = getString(R.string.sp_tv_register_search_tv_NORMAL);
                            actionBar.setTitle(title);
                        }
                    }

                    // The current state gets the step and data after the title and scanning have
                    // been updated.
                    if (mCurrentState != null) mCurrentState.updateView(step, data);
                }
            });
        }
    }

    IStateView getPreviousState() {
        return mPreviousState;
    }

    /**
     * Runs nothing if the worker thread has not yet created its handler or has already been torn
     * down. Posts made that early are silently dropped.
     */
    void postWorkerHandler(Runnable runnable) {
        if (runnable == null) return;
        if (mWorkerHandler != null) mWorkerHandler.post(runnable);
    }

    void postMainHandler(Runnable runnable) {
        if (runnable == null) return;
        if (mHandler != null) mHandler.post(runnable);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate");

        // A Handler created without arguments binds to the calling thread's looper, which here is
        // the main thread.
        mHandler = new Handler();

        // Worker thread with its own looper for scanner calls
        Thread t = new Thread() {
            @Override
            public void run() {
                // mWorkerHandler is assigned asynchronously on the new thread, so it can still be
                // null for a short time after onCreate returns.
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        t.setName(TAG + "Thread");
        t.start();

        setHasOptionsMenu(true);

        // The keys are the registration step numbers, and key 4 is deliberately absent. A step of
        // 4 therefore matches no state in updateView.
        mSeamlessState.put(1, new StatePincode(1, this));
        mSeamlessState.put(2, new StateChooseWifi(2, this));
        mSeamlessState.put(3, new StateAccount(3, this));
        mSeamlessState.put(5, new StateProgress(5, this));
        mSeamlessState.put(6, new StateAiSpeaker(6, this));
        mSeamlessState.put(7, new StateSearch(7, this));

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.actionbar_refresh_menu, menu);

        mMenuItemRefresh = menu.findItem(R.id.actionbar_refresh);
        if (mMenuItemRefresh != null) {
            mMenuItemRefresh.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.registration_seamless_layout, container, false);
        initializeView(v);

        // mServiceType is read here, after initializeView has already run, so anything in
        // initializeView sees the default SEAMLESS value.
        if (mThingsDevice != null) {
            mServiceType = mThingsDevice.getServiceType();
        }

        mStepProgress = new StepProgress(getActivity(), v);
        // SEAMLESS shows 3 steps. Other types show 2 steps, and the step bar is hidden unless the
        // device supports an account.
        if (ThingsModel.ServiceType.SEAMLESS.equals(mServiceType)) {
            mStepProgress.setTotalStep(3);
            mStepProgress.setVisibility(true);

        } else {
            if (mThingsDevice != null && mThingsDevice.getBoolean(IS_SUPPORT_ACCOUNT, false)) {
                mStepProgress.setTotalStep(2);
                mStepProgress.setVisibility(true);
            } else {
                mStepProgress.setTotalStep(2);
                mStepProgress.setVisibility(false);
            }
        }

        return v;
    }

    @Override
    public void onDestroy() {
        // Views and states are released first, then the dialogs, and the worker looper is quit
        // last.
        mBtCancel = null;
        mBtOk = null;
        mStepProgress = null;
        mCurrentState = null;
        mPreviousState = null;

        for (IStateView state : mSeamlessState.values()) {
            state.disableView();
        }
        mSeamlessState.clear();

        hideLoadingDialog();
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // The scan is stopped on the worker thread after the scanner calls already queued,
                // and then the looper quits, which ends the worker thread.
                final Looper workerLooper = mWorkerLooper;
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
                        workerLooper.quit();
                    }
                });
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        // With mHandler cleared, later updateView and postMainHandler calls do nothing.
        mHandler = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionbar_refresh) {
            LmsUiModel.RegistrationPrepareInfo info = new LmsUiModel.RegistrationPrepareInfo();
            info.isOk = true;
            readyRegistration(info);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCurrentState != null) mCurrentState.onPause();
    }

    @Override
    public void onRequestCanceled() {
        // The current state handles cancellation itself. The confirm dialog is shown only when no
        // state has been reached yet.
        if (mCurrentState != null) {
            mCurrentState.onRequestCanceled();
        } else {
            showCancelDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCurrentState != null) mCurrentState.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    ThingsModel.ServiceType getServiceType() {
        return mServiceType;
    }

    void finish() {
        if (CLog.sIsEnabled) CLog.d(TAG, "finish");

        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    void enableOptionMenu(boolean visible) {
        if (mMenuItemRefresh != null) {
            mMenuItemRefresh.setVisible(visible);
        }
    }

    void setStepProgress(int step) {
        // Steps are numbered from 1, so a value of 0 or below is rejected.
        if (mStepProgress == null || step < 1) {
            CLog.w(TAG, "setStepProgress invalid parameter mStepProgress: " + mStepProgress + ", step: " + step);
            return;
        }

        // Changing the step can make the step bar visible but never hides it. Step 1 of SEAMLESS,
        // or any step on a device that supports an account, makes it visible.
        if (1 == step && ThingsModel.ServiceType.SEAMLESS.equals(mServiceType)) {
            mStepProgress.setVisibility(true);
        } else if (mThingsDevice != null && mThingsDevice.getBoolean(IS_SUPPORT_ACCOUNT, false)) {
            mStepProgress.setVisibility(true);
        }

        mStepProgress.setStep(step);
    }

    void setStepProgressVisible(boolean visible) {
        if (mStepProgress != null) {
            mStepProgress.setVisibility(visible);
        }
    }

    boolean isVisibleStepProgress() {
        return mStepProgress != null && mStepProgress.isVisible();
    }

    void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    void showLoadingDialog(String msg) {
        if (CLog.sIsEnabled) CLog.d(TAG, "showLoadingDialog message: " + msg);

        // Only one loading dialog exists at a time, so any earlier one is dismissed before the new
        // one is built.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.common_dialog_loading_popup, null);
            if (msg != null) {
                TextView tvLoading = popupView.findViewById(R.id.common_tv_loading);
                tvLoading.setText(msg);
                tvLoading.setContentDescription(msg);
            }
            // SEARCH is consumed. BACK opens the cancel dialog but returns false, so the key still
            // reaches the dialog's default handling.
            mLoadingDialog = new AlertDialog.Builder(getActivity(), R.style.LGThingsDialog)
                    .setView(popupView)
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_SEARCH:
                                    return true;
                                case KeyEvent.KEYCODE_BACK:
                                    showCancelDialog();
                                    break;
                            }
                            return false;
                        }
                    })
                    .create();
            Window window = mLoadingDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                // The dismiss listener clears the field, so mLoadingDialog is null once the dialog
                // is gone, whatever dismissed it.
                public void onDismiss(DialogInterface dialogInterface) {
                    mLoadingDialog = null;
                }
            });
            mLoadingDialog.show();
        } catch (Exception e) {
            CLog.exception(TAG, e);
            cancelRegistration();
            finish();
        }
    }

    void hideLoadingDialog() {
        if (CLog.sIsEnabled) CLog.d(TAG, "hideLoadingDialog");

        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    void showCancelDialog() {
        if (CLog.sIsEnabled) CLog.d(TAG, "showCancelDialog");

        // Only one cancel dialog exists at a time.
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }

        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View popupView = inflater.inflate(R.layout.common_dialog, null);
            TextView tv_title = popupView.findViewById(R.id.cmd_tv_title);
            tv_title.setText(getString(R.string.sp_tv_register_cancel_title_NORMAL));
            tv_title.setContentDescription(getString(R.string.sp_tv_register_cancel_title_NORMAL));

            TextView tv_msg = popupView.findViewById(R.id.cmd_tv_message);
            String contentDescription = getString(R.string.sp_tv_register_cancel_description_NORMAL)
                    + " " + getString(R.string.sp_tv_register_cancel_description2_NORMAL);
            tv_msg.setText(contentDescription);
            tv_msg.setContentDescription(contentDescription);

            mCancelDialog = new AlertDialog.Builder(getActivity(), R.style.LGThingsDialog)
                    .setView(popupView)
                    .setPositiveButton(R.string.sp_com_register_yes_NORMAL, new DialogInterface.OnClickListener() {
                        // On Yes, registration is cancelled before the dialog is dismissed and the
                        // activity is finished.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            cancelRegistration();
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.sp_com_register_no_NORMAL, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            //KEYCODE_BACK(4)    KEYCODE_SEARCH(84)
                            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .create();
            Window window = mCancelDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            mCancelDialog.setCanceledOnTouchOutside(false);
            mCancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialogInterface) {
                    mCancelDialog = null;
                }
            });
            mCancelDialog.show();
        } catch (Exception e) {
            CLog.exception(TAG, e);
            cancelRegistration();
            finish();
        }
    }

    void hideCancelDialog() {
        if (CLog.sIsEnabled) CLog.d(TAG, "hideCancelDialog");

        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
    }

    void hideOrShowKeyboard(boolean isHideKeyboard, EditText editText) {
        if (editText == null) return;

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }

            if (isHideKeyboard) {
                // The hide and show requests both use a flags value of 0, meaning no extra flags.
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } else {
                imm.showSoftInput(editText, 0);
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    @Override
    public void finishRegistration(boolean success) {
        if (CLog.sIsEnabled) CLog.d(TAG, "finishRegistration result: " + success);
        // The scan is stopped whatever the outcome, and the stop runs on the worker thread like
        // the start did.
        postWorkerHandler(new Runnable() {
            @Override
            public void run() {
                ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
            }
        });
        LmsUiModel.RegistrationStep step = new LmsUiModel.RegistrationStep();
        // The result is reported as step 5, which StateProgress handles. The reason is 1 on
        // success and 6 on failure.
        step.step = 5;
        if (success) {
            step.reason = 1;
        } else {
            step.reason = 6;
        }
        updateView(step, null);
    }
}
