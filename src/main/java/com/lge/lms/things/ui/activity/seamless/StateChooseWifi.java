package com.lge.lms.things.ui.activity.seamless;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.ui.Util.LocationUtil;

/**
 * Registration step that lists nearby WiFi networks (open, WEP or PSK only) and lets the user pick
 * one, or enter an SSID by hand through the footer dialog. Both paths hand the choice to the
 * parent fragment with mStateWifiStep.
 */
class StateChooseWifi implements IStateView {
    private static final String TAG = "StateChooseWifi";
    private static final String NAME_SECURITY_PSK = "WPA/WPA2 PSK";
    private static final String NAME_SECURITY_WEP = "WEP";
    private static final long TIMEOUT_PERIOD_DISCOVERY = 30000L;

    private final SeamlessFragment mParentFragment;
    private final int mStep;
    private AlertDialog mAddWifiDialog;
    private WifiScanDataAdapter mScanDataAdapter;

    private LinearLayout mLlmain;
    private LinearLayout mLlProgress;
    private ListView mWifiList;
    private Button mBtOk;
    private View mButtonBar;

    private LmsUiModel.RegistrationStep mStateWifiStep = new LmsUiModel.RegistrationStep();
    private final ScannerManager.IScannerManager mIScannerManager = new ScannerManager.IScannerManager() {
        @Override
        public void onScanStatusChanged(LmsModel.ScanNetworkType type, LmsModel.OnOffStatus status) {
            // The spinner is hidden whenever the WiFi scan reports OFF, however the scan ended.
            if (LmsModel.ScanNetworkType.WIFI == type && LmsModel.OnOffStatus.OFF == status) {
                mLlProgress.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAddedScanInfo(LmsModel.ScanNetworkType type, String key, Object value) {
            if (LmsModel.ScanNetworkType.WIFI == type) {
                if (value instanceof ScanResult) {
                    ScanResult scanResult = (ScanResult) value;
                    // Only supported security types are added or updated, so the list stays
                    // limited to what the manual dialog can also express.
                    if (isSupportedApSecurity(scanResult)) {
                        mScanDataAdapter.updateItem(key, scanResult);
                    }
                }
            }
        }

        @Override
        public void onUpdatedScanInfo(LmsModel.ScanNetworkType type, String key, Object value) {
            if (LmsModel.ScanNetworkType.WIFI == type) {
                if (value instanceof ScanResult) {
                    ScanResult scanResult = (ScanResult) value;
                    if (isSupportedApSecurity(scanResult)) {
                        mScanDataAdapter.updateItem(key, scanResult);
                    }
                }
            }
        }

        @Override
        public void onRemovedScanInfo(LmsModel.ScanNetworkType type, String key) {
            if (LmsModel.ScanNetworkType.WIFI == type) {
                mScanDataAdapter.removeItem(key);
            }
        }
    };

    private final NetworkManager.INetworkManager mINetworkManager = new NetworkManager.INetworkManager() {
        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType type, LmsModel.OnOffStatus status) {
            if (LmsModel.NetworkType.WIFI == type) {
                // When WiFi comes on, cached results are loaded first so the list fills before
                // fresh results arrive.
                if (LmsModel.OnOffStatus.ON == status) {
                    updateScanData();
                    startWifiScan();
                } else if (LmsModel.OnOffStatus.OFF == status) {
                    // When WiFi goes off, the list is emptied and scanning stops, so no stale
                    // networks stay selectable.
                    mScanDataAdapter.removeItems();
                    stopWifiScan();
                }
            }
        }

        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType type, LmsModel.ConnectionState state) {
        }
    };

    StateChooseWifi(int step, SeamlessFragment parentFragment) {
        mStep = step;
        mParentFragment = parentFragment;

        // This same step object is passed to the parent for a list pick and for a manual entry, so
        // the parent sees both as one transition.
        mStateWifiStep.step = 2;
        mStateWifiStep.reason = 5;
    }

    // Security 0: none, 1: WEP, 2: PSK
    private boolean isSupportedApSecurity(@NonNull ScanResult scanResult) {
        int security = LmsModel.ApInfo.getSecurity(scanResult);
        // Networks with any other security code never enter the list, so they cannot be chosen
        // here.
        return 0 == security
                || 2 == security
                || 1 == security;
    }

    @Override
    public void disableView() {
        // The scan is stopped and listeners are dropped before the layout is hidden, so scanner
        // callbacks no longer reach this step's views.
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG);
        ScannerManager.getInstance().unregisterListener(mIScannerManager);
        NetworkManager.getInstance().unregisterListener(mINetworkManager);

        if (null != mAddWifiDialog) {
            mAddWifiDialog.dismiss();
            mAddWifiDialog = null;
        }
        mLlmain.setVisibility(View.GONE);
    }

    @Override
    public int getStep() {
        return mStep;
    }

    @Override
    public void initializeView(@NonNull View view) {
        mButtonBar = view.findViewById(R.id.register_button_bar);
        mBtOk = view.findViewById(R.id.btn_ok);
        mLlmain = view.findViewById(R.id.sml_ll_choose_wifi);
        mWifiList = view.findViewById(R.id.sml_lv_wifi_list);
        mLlProgress = view.findViewById(R.id.cgw_ll_progress);
        mScanDataAdapter = new WifiScanDataAdapter();

        View footerView = mParentFragment.getActivity().getLayoutInflater().inflate(R.layout.change_wifi_list_footer, mWifiList, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddWifiDialog();
            }
        });
        // The footer must be added before setAdapter for the list to show it as an extra row after
        // the networks.
        mWifiList.addFooterView(footerView);
        mWifiList.setAdapter(mScanDataAdapter);
        mWifiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selected adapter item is passed to the parent as is.
                mParentFragment.updateView(mStateWifiStep, mScanDataAdapter.getItem(position));
            }
        });
    }

    @Override
    public void onPause() {
        // Listeners are removed while paused; onResume and updateView register them again.
        stopWifiScan();
        ScannerManager.getInstance().unregisterListener(mIScannerManager);
        NetworkManager.getInstance().unregisterListener(mINetworkManager);
    }

    @Override
    public void onRequestCanceled() {
        mParentFragment.showCancelDialog();
    }

    @Override
    public void onResume() {
        updateScanData();
        NetworkManager.getInstance().registerListener(mINetworkManager);
        ScannerManager.getInstance().registerListener(mIScannerManager);

        // If the user declines enabling location, the registration is cancelled and the screen is
        // finished. The dialog is dismissed between these two calls.
        LocationUtil.checkAndShowLocationEnable(mParentFragment.getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mParentFragment.cancelRegistration();
                dialog.dismiss();
                mParentFragment.finish();
            }
        });
    }

    @Override
    public void updateView(LmsUiModel.RegistrationStep step, Object data) {
        if (null == step) {
            CLog.w(TAG, "updateView step is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step.step + ", reason: " + step.reason);
        }
        // Listeners are registered and cached results loaded before the scan starts, so results
        // from the new scan reach the adapter.
        NetworkManager.getInstance().registerListener(mINetworkManager);
        ScannerManager.getInstance().registerListener(mIScannerManager);
        updateScanData();
        startWifiScan();

        // Step progress is fixed at 2 for this screen, matching mStateWifiStep.step.
        mParentFragment.setStepProgress(2);
        // The list returns to the top each time the step is shown.
        mWifiList.smoothScrollToPosition(0);
        mButtonBar.setVisibility(View.VISIBLE);
        mLlmain.setVisibility(View.VISIBLE);

        // The shared OK button is reused as Search on this step; its text, description and handler
        // are reset each time the step is shown.
        mBtOk.setEnabled(true);
        mBtOk.setText(mParentFragment.getString(R.string.sp_com_register_search_NORMAL));
        mBtOk.setContentDescription(mParentFragment.getString(R.string.sp_com_register_search_NORMAL));
        mBtOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWifiScan();
            }
        });

        LocationUtil.checkAndShowLocationEnable(mParentFragment.getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mParentFragment.cancelRegistration();
                dialog.dismiss();
                mParentFragment.finish();
            }
        });
    }

    @Override
    public void actionNext() {
    }

    private void showAddWifiDialog() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "showAddWifiDialog");
        }
        // Only one add-network dialog exists at a time; an earlier one is closed before a new one
        // is built.
        if (null != mAddWifiDialog) {
            mAddWifiDialog.dismiss();
            mAddWifiDialog = null;
        }

        try {
            View view = mParentFragment.getActivity().getLayoutInflater().inflate(R.layout.change_wifi_add_dialog, null);
            final EditText ssid = view.findViewById(R.id.cwad_et_ssid);

            final Spinner spinner = view.findViewById(R.id.cwad_sp_security);
            final String[] securityNames = {
                    mParentFragment.getString(R.string.sp_com_register_not_used_NORMAL), // not used
                    NAME_SECURITY_WEP,
                    NAME_SECURITY_PSK
            };
            final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(mParentFragment.getActivity(), R.layout.common_spinner, securityNames);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spinnerAdapter.setCurrentPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            ssid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // An SSID that is empty or only whitespace keeps Connect disabled; for
                    // example, "  " trims to length 0.
                    if (0 >= s.toString().trim().length()) {
                        if (null != mAddWifiDialog) {
                            Button btn = mAddWifiDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (null != btn) {
                                btn.setEnabled(false);
                                btn.setTextColor(mParentFragment.getResources().getColor(R.color.disabled_color));
                            }
                        }
                    } else {
                        if (null != mAddWifiDialog) {
                            Button btn = mAddWifiDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (null != btn) {
                                btn.setEnabled(true);
                                btn.setTextColor(mParentFragment.getResources().getColor(R.color.enable_color));
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mAddWifiDialog = new AlertDialog.Builder(mParentFragment.getActivity(), R.style.LGThingsDialog).setView(view)
                    .setPositiveButton(R.string.sp_com_register_connect_NORMAL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WifiScanData data = new WifiScanData();
                            data.mId = ssid.getText().toString();
                            // Security is taken from the shown name, not the position. The first
                            // entry is a localized string, so anything that is neither the PSK nor
                            // the WEP name maps to 0 (open). Renaming the constants changes the
                            // mapping.
                            if (NAME_SECURITY_PSK.equals(spinner.getSelectedItem().toString())) {
                                data.mSecurity = 2;
                            } else if (NAME_SECURITY_WEP.equals(spinner.getSelectedItem().toString())) {
                                data.mSecurity = 1;
                            } else {
                                data.mSecurity = 0;
                            }
                            mParentFragment.updateView(mStateWifiStep, data);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.sp_com_register_cancel_NORMAL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Returning true consumes Back and Search, so the dialog closes only
                            // through its two buttons. Together with
                            // setCanceledOnTouchOutside(false), this means no cancel path skips
                            // the button handlers.
                            return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    })
                    .create();

            Window window = mAddWifiDialog.getWindow();
            if (window != null) {
                // A transparent window background lets the inflated layout and dialog style draw
                // the visible frame.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            mAddWifiDialog.setCanceledOnTouchOutside(false);

            mAddWifiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field here lets the next showAddWifiDialog or disableView skip
                    // a dialog that is already closed.
                    mAddWifiDialog = null;
                }
            });

            // The positive button only exists once the dialog is shown, so it is disabled after
            // show(). Before that, getButton returns null and the watcher's null checks skip the
            // update.
            mAddWifiDialog.show();
            Button btn = mAddWifiDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (null != btn) {
                btn.setEnabled(false);
                btn.setTextColor(mParentFragment.getResources().getColor(R.color.disabled_color));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void startWifiScan() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startWifiScan");
        }
        if (LmsModel.OnOffStatus.OFF == NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI)) {
            CLog.w(TAG, "startWifiScan wifi off");
            return;
        }

        mLlProgress.setVisibility(View.VISIBLE);
        // A scan already running under this TAG is left alone, so repeated Search taps do not
        // restart it. Each scan is given a 30000 ms (30 s) timeout.
        if (!ScannerManager.getInstance().isScanning(LmsModel.ScanNetworkType.WIFI, TAG)) {
            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG, TIMEOUT_PERIOD_DISCOVERY);
        }
    }

    private void stopWifiScan() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopWifiScan");
        }
        mLlProgress.setVisibility(View.GONE);
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG);
    }

    private void updateScanData() {
        // While WiFi is off, the list is cleared instead of showing cached results.
        if (LmsModel.OnOffStatus.OFF == NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI)) {
            mScanDataAdapter.removeItems();
        } else {
            for (Object info : ScannerManager.getInstance().getScanInfos(LmsModel.ScanNetworkType.WIFI)) {
                if (info instanceof ScanResult) {
                    ScanResult scanResult = (ScanResult) info;
                    // Cached results are keyed by SSID here, so entries that share an SSID fall
                    // into one item.
                    if (isSupportedApSecurity(scanResult)) {
                        mScanDataAdapter.updateItem(scanResult.SSID, scanResult);
                        mScanDataAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Spinner adapter that draws every entry except the current selection in the disabled color in
     * the drop-down.
     */
    private class SpinnerAdapter extends ArrayAdapter<String> {
        private String[] mObjects;
        private int mCurrentPosition;

        SpinnerAdapter(Context context, int layoutId, String[] list) {
            super(context, layoutId, list);

            mObjects = list;
            // Position 0 (open) starts as the current selection, in line with the spinner's
            // default first item.
            mCurrentPosition = 0;
        }

        void setCurrentPosition(int position) {
            mCurrentPosition = position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // convertView is ignored, so a new row is inflated on every call.
            View view = mParentFragment.getActivity().getLayoutInflater().inflate(R.layout.common_spinner, parent, false);
            TextView text = view.findViewById(R.id.csp_tv_item);
            String item = mObjects[position];
            text.setText(item);

            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = mParentFragment.getActivity().getLayoutInflater().inflate(R.layout.common_spinner_dropdown, parent, false);
            TextView text = view.findViewById(R.id.csp_tv_dropdown_item);
            String item = mObjects[position];
            text.setText(item);

            // Only the selected entry keeps the layout's default text color.
            if (mCurrentPosition != position) {
                // Set color to disabled_color
                text.setTextColor(mParentFragment.getResources().getColor(R.color.disabled_color));
            }

            return view;
        }
    }
}
