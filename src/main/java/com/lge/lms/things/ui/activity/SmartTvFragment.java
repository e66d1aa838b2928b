package com.lge.lms.things.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration screen for a smart TV. Steps 1 to 5 arrive through update() and are all applied on
 * the main thread by updateView().
 */
public class SmartTvFragment extends BaseFragment {

    public static final String TAG = "SmartTvFragment";

    private Handler mHandler = null;

    private LinearLayout mLlGuide = null;
    private TextView mTvTitle = null;
    private TextView mTvGuide = null;
    private ImageView mIvConnecting = null;
    private AnimationDrawable mAniDrawable = null;

    private TextView mTvDescription = null;

    private AlertDialog mLoadingDialog = null;
    private LinearLayout mLlLoading = null;

    private boolean mIsSupportedDevice = false;

    private EditText mEtPincode = null;
    private Button mBtGuideCancel = null;
    private Button mBtOk = null;
    private LinearLayout mLlRegisterTv = null;

    private LinearLayout mLlRetry = null;
    private TextView mTvRetryTopDescription = null;

    private LinearLayout mLlListView = null;
    private ListView mLvSelect = null;
    private ArrayAdapter<String> mArrayAdapter = null;

    /**
     * Builds the picker from the names in the given order, so a list position minus the header
     * maps straight back to the same index in devices. A null or empty list leaves the list view
     * untouched.
     */
    private void createDeviceSelectionListView(final List<LmsUiModel.RegistrationDeviceInfo> devices) {
        if (devices == null || devices.isEmpty()) {
            CLog.w(TAG, "createDeviceSelectionListView device is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "createDeviceSelectionListView");
        }

        List<String> deviceList = new ArrayList<>(devices.size());

        for (LmsUiModel.RegistrationDeviceInfo device : devices) {
            deviceList.add(device.name);
        }

        // This runs from a posted Runnable and could come after the fragment has detached, so a
        // null activity ends it here.
        if (getActivity() == null) {
            return;
        }
        // The header is added after the adapter is set. ListView counts it as position 0, which is
        // why the click handler skips 0 and subtracts one.
        View header = getActivity().getLayoutInflater().inflate(R.layout.common_list_header, null, false);
        mLvSelect.setHeaderDividersEnabled(true);

        // The adapter gets its own copy of the names, so later changes to deviceList do not reach
        // the list.
        mArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.common_list_item, R.id.item_text, new ArrayList<>(deviceList));
        mLvSelect.setAdapter(mArrayAdapter);
        if (mLvSelect.getHeaderViewsCount() == 0) {
            mLvSelect.addHeaderView(header);
        }

        mLvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onItemClick position: " + position);
                }

                // Position 0 is the header row and has no device behind it.
                if (position == 0) {
                    return;
                }

                // Item index is changed for header
                final LmsUiModel.RegistrationDeviceInfo deviceInfo = devices.get(position - 1);
                readyRegistration(deviceInfo);
            }
        });
    }

    /**
     * getCurrentFocus() can be null once nothing holds focus. In that case the keyboard is left as
     * it is rather than risking a call with no window token.
     */
    private void hideKeyboard() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "hideKeyboard");
        }

        try {
            Activity activity = getActivity();
            if (activity != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                View currentFocusView = activity.getCurrentFocus();
                if (imm != null && currentFocusView != null) {
                    imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Clearing the field makes a second call a no-op. The dismiss listener also clears it, so the
     * order of the two does not matter.
     */
    private void hideLoadingDialog() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "hideLoadingDialog");
        }

        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    private void initializeView(final View view) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initializeView");
        }

        mLlGuide = view.findViewById(R.id.stv_ll_guide);
        mTvTitle = view.findViewById(R.id.stv_tv_searching);
        mTvGuide = view.findViewById(R.id.stv_tv_register_guide);

        mTvGuide.setVisibility(View.VISIBLE);

        mTvDescription = view.findViewById(R.id.stv_tv_description);

        mLlListView = view.findViewById(R.id.stv_ll_select_list);
        mLlListView.setVisibility(View.GONE);
        mLvSelect = view.findViewById(R.id.stv_lv_device_list);

        mIvConnecting = view.findViewById(R.id.stv_iv_connecting_tv);
        mAniDrawable = (AnimationDrawable) mIvConnecting.getDrawable();

        mLlLoading = view.findViewById(R.id.stv_ll_loading);
        mLlRegisterTv = view.findViewById(R.id.stv_ll_register_tv);
        mEtPincode = view.findViewById(R.id.stv_et_pincode);
        mBtGuideCancel = view.findViewById(R.id.btn_cancel_next);
        mBtGuideCancel.setText(R.string.sp_com_register_cancel_NORMAL);
        mBtOk = view.findViewById(R.id.btn_ok);
        mBtOk.setEnabled(false);

        mLlRetry = view.findViewById(R.id.stv_ll_progress);
        mTvRetryTopDescription = view.findViewById(R.id.stv_tv_top_progress_desc);

        // Focus goes to the pincode field up front, so showKeyboard() in step 4 has a target
        // without another focus request.
        mEtPincode.requestFocus();
        mEtPincode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    pressConnect();
                }
                // Returning false lets the IME run its default handling for DONE as well, for
                // example closing itself.
                return false;
            }
        });
        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressConnect();
            }
        });

        mBtGuideCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRegistration();
                getActivity().finish();
            }
        });

        // Supported devices start searching, others go straight to the loading step
        updateView(mIsSupportedDevice ? 1 : 3, -1, null);
    }

    /**
     * Empty input does nothing here. The OK button is also kept disabled by the text watcher, but
     * the IME DONE action skips that check, so the test is repeated. The pincode is sent trimmed,
     * so "  1234 " becomes "1234".
     */
    private void pressConnect() {
        if (mEtPincode != null && !TextUtils.isEmpty(mEtPincode.getText())) {
            showLoadingDialog();

            hideKeyboard();

            final LmsUiModel.RegistrationPrepareInfo regInfo = new LmsUiModel.RegistrationPrepareInfo();
            regInfo.passwordInfo = mEtPincode.getText().toString().trim();

            readyRegistration(regInfo);
        }
    }

    private void showKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mEtPincode, InputMethodManager.SHOW_IMPLICIT);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Only one loading dialog exists at a time, and any earlier one is dismissed first. If the
     * dialog cannot be shown, for example because the activity is gone, registration is cancelled
     * and the screen closes, so the user is not left waiting.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View customDialog = getActivity().getLayoutInflater().inflate(R.layout.common_dialog_loading_popup, null);
            builder.setView(customDialog);

            mLoadingDialog = builder.show();
            mLoadingDialog.setCanceledOnTouchOutside(false);
            // Dismissing, by any path, empties the pincode field and drops the reference. A later
            // showLoadingDialog() therefore never dismisses a dialog that has already closed.
            mLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mEtPincode != null) {
                        mEtPincode.setText("");
                    }

                    mLoadingDialog = null;
                }
            });
        } catch (Exception e) {
            CLog.exception(TAG, e);
            cancelRegistration();
            getActivity().finish();
        }
    }

    /**
     * Callers may be off the main thread, so view changes are posted to mHandler. Nothing happens
     * if onCreate() has not run yet, because mHandler is still null then. Steps outside 1 to 5 are
     * ignored.
     */
    private void updateView(final int step, final int errorReason, final Object data) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step + ", reason: " + errorReason);
        }

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (step) {
                        // Searching for devices
                        case 1:
                            mLlGuide.setVisibility(View.VISIBLE);

                            mTvTitle.setText(R.string.sp_com_register_searching_NORMAL);
                            mTvGuide.setText(R.string.sp_tv_stb_searching_guide_NORMAL);

                            if (mAniDrawable != null) {
                                mAniDrawable.start();
                            }

                            mLlLoading.setVisibility(View.GONE);
                            mLlRegisterTv.setVisibility(View.GONE);
                            mLlRetry.setVisibility(View.GONE);

                            mBtGuideCancel.setVisibility(View.GONE);
                            mBtOk.setVisibility(View.GONE);
                            mBtOk.setEnabled(false);

                            break;

                        // Found devices to select from
                        case 2:
                            // Step 2 with no data cannot offer a choice, so the flow ends instead
                            // of showing an empty picker.
                            if (data == null) {
                                CLog.w(TAG, "updateView data is null");
                                cancelRegistration();
                                getActivity().finish();
                                return;
                            }

                            mLlGuide.setVisibility(View.VISIBLE);

                            mTvTitle.setText(R.string.sp_com_register_searching_NORMAL);

                            if (mAniDrawable != null) {
                                mAniDrawable.start();
                            }

                            // Data of any other type still shows the searching guide but builds no
                            // list.
                            if (data instanceof LmsUiModel.RegistrationInfo) {
                                mTvGuide.setText(R.string.sp_com_register_device_select_NORMAL);

                                LmsUiModel.RegistrationInfo regInfo = (LmsUiModel.RegistrationInfo) data;

                                mLlListView.setVisibility(View.VISIBLE);
                                createDeviceSelectionListView(regInfo.deviceInfos);
                            }

                            mLlLoading.setVisibility(View.GONE);
                            mLlRegisterTv.setVisibility(View.GONE);
                            mLlRetry.setVisibility(View.GONE);

                            mBtGuideCancel.setVisibility(View.GONE);
                            mBtOk.setEnabled(false);
                            break;

                        // Registration in progress
                        case 3:
                            mLlGuide.setVisibility(View.GONE);

                            if (mAniDrawable != null) {
                                mAniDrawable.stop();
                            }

                            mLlLoading.setVisibility(View.VISIBLE);
                            mLlRegisterTv.setVisibility(View.GONE);
                            mLlRetry.setVisibility(View.GONE);

                            mBtGuideCancel.setVisibility(View.GONE);
                            mBtOk.setEnabled(false);

                            break;

                        // Waiting for the pincode
                        case 4:
                            hideLoadingDialog();

                            mLlGuide.setVisibility(View.GONE);

                            if (mAniDrawable != null) {
                                mAniDrawable.stop();
                            }

                            mTvDescription.setText(R.string.sp_tv_enter_pincode_NORMAL);
                            mEtPincode.setText("");
                            // The watcher is added each time step 4 is entered and removed only in
                            // step 5. Repeated step 4 updates with no step 5 in between attach it
                            // more than once, but each copy sets the same enabled state.
                            mEtPincode.addTextChangedListener(mPincodeTextWatcher);

                            mLlGuide.setVisibility(View.GONE);
                            mLlLoading.setVisibility(View.GONE);
                            mLlRegisterTv.setVisibility(View.VISIBLE);
                            mLlRetry.setVisibility(View.GONE);

                            mBtGuideCancel.setVisibility(View.VISIBLE);

                            mBtOk.setEnabled(false);
                            mBtOk.setVisibility(View.VISIBLE);
                            mBtOk.setText(getString(R.string.sp_com_register_ok_NORMAL));
                            // The listener is set again because step 5 replaces the OK button's
                            // click listener with a retry action.
                            mBtOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    pressConnect();
                                }
                            });

                            // This has the same effect as the hideLoadingDialog() call at the top
                            // of this case. The dismiss listener has already cleared the reference
                            // by this point.
                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                                mLoadingDialog = null;
                            }

                            showKeyboard();
                            break;

                        // Registration failed
                        case 5:
                            hideKeyboard();

                            mLlGuide.setVisibility(View.GONE);

                            if (mAniDrawable != null) {
                                mAniDrawable.stop();
                            }

                            String topDescription = getString(R.string.sp_tv_connection_fail_NORMAL) + "\n"
                                    + getString(R.string.sp_tv_retry_NORMAL);

                            // Reason 3: wrong pincode
                            if (errorReason == LmsUiModel.RegistrationStep.REASON_WRONG_PINCODE) {
                                topDescription = getString(R.string.sp_tv_wrong_number_NORMAL) + "\n"
                                        + getString(R.string.sp_tv_retry_NORMAL);
                            }

                            mTvRetryTopDescription.setText(topDescription);

                            // The field is emptied before the watcher is removed, so the watcher
                            // still sees the empty text and disables OK. The setEnabled(true)
                            // below then enables it again for retry.
                            mEtPincode.setText("");
                            mEtPincode.removeTextChangedListener(mPincodeTextWatcher);

                            mLlGuide.setVisibility(View.GONE);
                            mLlLoading.setVisibility(View.GONE);
                            mLlRegisterTv.setVisibility(View.GONE);
                            mLlRetry.setVisibility(View.VISIBLE);

                            mBtGuideCancel.setVisibility(View.VISIBLE);

                            mBtOk.setVisibility(View.VISIBLE);
                            mBtOk.setEnabled(true);
                            mBtOk.setText(getString(R.string.sp_com_register_retry_NORMAL));
                            // Retry sends a prepare request with no pincode, starting the exchange
                            // over rather than resending the last code.
                            mBtOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showLoadingDialog();

                                    final LmsUiModel.RegistrationPrepareInfo regInfo = new LmsUiModel.RegistrationPrepareInfo();
                                    readyRegistration(regInfo);
                                }
                            });

                            if (mLoadingDialog != null) {
                                mLoadingDialog.dismiss();
                                mLoadingDialog = null;
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void finishRegistration(final boolean result) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "finishRegistration result: " + result);
        }

        getActivity().finish();
    }

    @Override
    public void init(ThingsDevice device, final String deviceName) {
        if (device == null) {
            CLog.e(TAG, "init things device is null");
            return;
        }

        // The instance is obtained before the static check, presumably so the manager exists; the
        // lookup itself is static and keyed by deviceName.
        SupportedDeviceManager.getInstance();
        mIsSupportedDevice = SupportedDeviceManager.isSupportedDeviceId(deviceName);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "init isSupportedDevice: " + mIsSupportedDevice);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onCreate");
        }
        // The Handler is created with no explicit Looper, so it binds to the thread running
        // onCreate (the main thread) and updateView posts there. It must exist before
        // onCreateView, whose first updateView call depends on it.
        mHandler = new Handler();

        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onCreateView");
        }

        View view = inflater.inflate(R.layout.registration_smarttv_layout, container, false);
        initializeView(view);

        return view;
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving the fragment's activity window.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void initRegistrationInfo(LmsUiModel.RegistrationInfo regInfo) {
        // Do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestCanceled() {
        // Do nothing
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void update(LmsUiModel.RegistrationStep data, LmsUiModel.RegistrationInfo regInfo) {
        // Without a step there is nothing to show. A null regInfo is still passed on, and only
        // step 2 rejects it.
        if (data == null) {
            CLog.e(TAG, "onUpdate null parameter");
            return;
        }

        updateView(data.step, data.reason, regInfo);
    }

    private TextWatcher mPincodeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
            // Do nothing
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
            // Whitespace alone does not count as a pincode, matching the trim used when sending.
            String pincode = charSequence.toString().trim();
            if (pincode.length() <= 0) {
                mBtOk.setEnabled(false);
            } else {
                mBtOk.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(final Editable editable) {
            // Do nothing
        }
    };
}
