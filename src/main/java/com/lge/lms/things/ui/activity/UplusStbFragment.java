package com.lge.lms.things.ui.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
 * Registration screen for a set-top box. It shows step 1 (searching), step 2 (pick one of the
 * found devices) or step 3 (connecting), driven by update() through updateView().
 */
public class UplusStbFragment extends BaseFragment {

    public static final String TAG = UplusStbFragment.class.getSimpleName();

    private ThingsDevice mThingsDevice = null;
    private Handler mHandler = null;

    private AnimationDrawable mAniDrawable;
    private ImageView mIvGuide;
    private ListView mLvSelect;
    private Button mBtnCancel;
    private TextView mTvTitle, mTvGuide;

    private LinearLayout mLlListView;

    private boolean mIsShowConnectingView = false;

    private ArrayAdapter<String> mArrayAdapter = null;

    private void createDeviceSelectionListView(final List<LmsUiModel.RegistrationDeviceInfo> deviceInfos) {
        if (deviceInfos == null || deviceInfos.isEmpty()) {
            CLog.w(TAG, "createDeviceSelectionListView device is empty");
            return;
        }

        // The names are taken in the same order as deviceInfos, so a list row index lines up with
        // the device index.
        final ArrayList<String> deviceNames = new ArrayList<String>();
        for (LmsUiModel.RegistrationDeviceInfo deviceInfo : deviceInfos) {
            String name = deviceInfo.name;
            deviceNames.add(name);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "createDeviceSelectionListView: " + deviceNames.size());
        }

        // This runs from a posted Runnable and could come after the fragment has detached, so a
        // null activity ends it here.
        if (getActivity() == null) {
            return;
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View header = inflater.inflate(R.layout.common_list_header, null, false);

        mLvSelect.setHeaderDividersEnabled(true);

        mArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.common_list_item, R.id.item_text,
                new ArrayList<String>(deviceNames));

        mLvSelect.setAdapter(mArrayAdapter);

        // The header goes in after setAdapter, so position 0 of the list is this header and every
        // device row is shifted down by one.
        if (mLvSelect.getHeaderViewsCount() == 0) {
            mLvSelect.addHeaderView(header);
        }

        mLvSelect.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onItemClick position: " + position);
                }

                // position 0 is the list header
                if (position == 0) {
                    return;
                }

                // Shift by one for the header row, so list position 1 maps to deviceInfos index 0.
                // The header is added only once, so a later call keeps this offset.
                LmsUiModel.RegistrationDeviceInfo deviceInfo = deviceInfos.get(position - 1);

                readyRegistration(deviceInfo);
            }
        });
    }

    /**
     * Exceptions are logged and swallowed, so a finish that fails cannot crash the caller.
     */
    private void finish() {
        try {
            if (getActivity() != null) {
                getActivity().finish();
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void initializeView(View view) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initializeView");
        }
        mLlListView = view.findViewById(R.id.ll_select_list);

        mLvSelect = view.findViewById(R.id.device_list);

        mTvTitle = view.findViewById(R.id.searching);

        mTvGuide = view.findViewById(R.id.register_guide);
        mTvGuide.setVisibility(View.VISIBLE);

        mIvGuide = view.findViewById(R.id.stb_guide_image);
        // The image's drawable must be an AnimationDrawable or this cast throws; a null drawable
        // just skips the animation.
        mAniDrawable = (AnimationDrawable) mIvGuide.getDrawable();
        if (mAniDrawable != null) {
            mAniDrawable.start();
        }

        mBtnCancel = view.findViewById(R.id.btn_cancel_next);

        mBtnCancel.setText(R.string.sp_com_register_cancel_NORMAL);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelRegistration();
            }
        });

        // init() runs before the view exists, so the choice it made is applied here when the
        // layout is first built.
        if (mIsShowConnectingView) {
            updateView(3, null);
        } else {
            updateView(1, null);
        }

    }

    /**
     * step is 1 (searching), 2 (selection; data must be a RegistrationInfo) or 3 (connecting). Any
     * other value, or step 2 with missing or wrong data, changes nothing.
     */
    private void updateView(final int step, final Object data) {
        // Until init() has stored a device, every step is ignored, including the first one from
        // initializeView.
        if (mThingsDevice == null) {
            CLog.e(TAG, "updateView things device is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateView step: " + step);
        }

        try {
            if (mHandler != null) {
                // All view changes are posted to the handler made in onCreate, so update() may be
                // called from any thread. If the handler is null (before onCreate), the step is
                // dropped silently.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (step == 1) {
                            mTvTitle.setText(R.string.sp_com_register_searching_NORMAL);
                            mTvGuide.setText(R.string.sp_tv_stb_searching_guide_NORMAL);
                            mLlListView.setVisibility(View.GONE);

                        } else if (step == 2) {
                            if (data != null) {
                                if (data instanceof LmsUiModel.RegistrationInfo) {
                                    LmsUiModel.RegistrationInfo registrationInfo = (LmsUiModel.RegistrationInfo) data;
                                    List<LmsUiModel.RegistrationDeviceInfo> deviceInfos = registrationInfo.deviceInfos;

                                    // An empty device list goes back to the searching view instead
                                    // of showing an empty selection list. A null deviceInfos would
                                    // throw here, and the catch around post() would not catch it,
                                    // because this code runs later inside the Runnable.
                                    if (deviceInfos.isEmpty()) {
                                        updateView(1, null);

                                    } else {
                                        mTvTitle.setText(R.string.sp_com_register_searching_NORMAL);
                                        mTvGuide.setText(R.string.sp_com_register_device_select_NORMAL);
                                        mLlListView.setVisibility(View.VISIBLE);

                                        createDeviceSelectionListView(deviceInfos);
                                    }
                                }
                            }

                        } else if (step == 3) {
                            mTvTitle.setText(R.string.sp_com_register_connecting_NORMAL);
                            mTvGuide.setVisibility(View.GONE);
                            mLlListView.setVisibility(View.GONE);
                        }
                    }
                });
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    @Override
    public void finishRegistration(boolean result) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "finishRegistration result: " + result);
        }

        finish();
    }

    @Override
    public void init(ThingsDevice device, String wifiSsid) {
        // A null device leaves mThingsDevice unset, so every later updateView call is ignored.
        if (device == null) {
            CLog.e(TAG, "init things device is null");
            return;
        }

        // An SSID that does not match a supported device id skips searching and selection and
        // opens straight on the connecting view.
        if (!SupportedDeviceManager.isSupportedDeviceId(wifiSsid)) {
            mIsShowConnectingView = true;
        }

        mThingsDevice = device;
    }

    @Override
    public void initRegistrationInfo(LmsUiModel.RegistrationInfo params) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initRegistrationInfo registrationInfo: " + params);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onActivityCreated");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onCreate");
        }

        // The handler is bound to the thread that runs onCreate, which is the main thread, so
        // posted runnables can safely touch views.
        mHandler = new Handler();

        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onCreateView");
        }

        View view = inflater.inflate(R.layout.registration_stb_layout, container, false);

        initializeView(view);

        return view;
    }

    @Override
    public void onDestroy() {

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onDestroy");
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onPause");
        }

        super.onPause();
    }

    @Override
    public void onRequestCanceled() {

    }

    @Override
    public void onResume() {

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onResume");
        }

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
    public void update(LmsUiModel.RegistrationStep step, LmsUiModel.RegistrationInfo params) {
        if (step == null) {
            CLog.e(TAG, "update null parameter");

            return;
        }

        // The numeric step is passed through as is; params is only read for step 2.
        updateView(step.step, params);
    }
}
