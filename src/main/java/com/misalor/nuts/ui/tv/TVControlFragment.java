package com.misalor.nuts.ui.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.TVDevice;
import com.misalor.nuts.database.entities.stateData.TVStateData;
import com.misalor.nuts.databinding.TvRemoteControlBinding;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.thingstv.bluetooth.BluetoothAdapterHelper;
import com.misalor.nuts.thingstv.epg.EPGTimeTableActivity;
import com.misalor.nuts.thingstv.magiclink.MagicLinkMainActivity;
import com.misalor.nuts.thingstv.smarttv.SmartTVController;

import java.util.List;

import io.reactivex.disposables.Disposable;
import timber.log.Timber;

/**
 * Remote control screen; must be hosted by TVRemoteActivity, since onCreateView casts both the
 * context and getActivity() to it.
 */
public class TVControlFragment extends Fragment {

    private static final String TAG = TVControlFragment.class.getSimpleName();

    TvRemoteControlBinding binding;
    Context context;
    TVStateData stateData;
    String productId;
    SmartTVController tvController;
    TVControlViewData viewData;
    Disposable disposable;

    LinearLayout remoteControl;
    RelativeLayout remoteControlUpper;
    ImageView inputButton;
    ImageView powerButton;
    ImageView settingButton;
    ImageView volumeUpButton;
    ImageView volumeDownButton;
    ImageView channelUpButton;
    ImageView channelDownButton;
    ImageView muteButton;
    ImageView homeButton;
    ImageView epgButton;
    ImageView magicLinkButton;
    LinearLayout buttonStart;
    LinearLayout buttonEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroyView();
    }

    @SuppressLint("LongLogTag")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root's context must be an Activity, because the display lookup below casts
        // it.
        binding = DataBindingUtil.inflate(inflater, R.layout.tv_remote_control, container, false);
        context = binding.getRoot().getContext();
        tvController = new SmartTVController(context);
        viewData = new TVControlViewData(context);

        binding.setTvControlView(viewData);
        binding.executePendingBindings();

        remoteControl = binding.remoteControl;
        remoteControlUpper = binding.remoteControlUpper;

        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // Screen height in dp plus the navigation bar, e.g. 1920 px at density 3 is 640 dp, plus a
        // 144 px bar adds 48 dp for 688 dp total.
        float deviceSize = outMetrics.heightPixels / density;
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationSize = 0;
        // getIdentifier returns 0 when the system dimen is absent, so navigationSize stays 0.
        if (resourceId > 0) {
            navigationSize = resources.getDimensionPixelSize(resourceId);
        }
        deviceSize += navigationSize / density;

        // small screens: pull the remote control down to the bottom
        if (deviceSize <= 640f) {
            remoteControl.setPadding(0, 0, 0, 0);
            remoteControl.setGravity(Gravity.BOTTOM);
            ViewGroup.LayoutParams params = remoteControlUpper.getLayoutParams();
            if (params != null && params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).setMargins(resources.getDimensionPixelSize(R.dimen.tv_remote_control_start_margin), 0,
                                    resources.getDimensionPixelSize(R.dimen.tv_remote_control_start_margin), resources.getDimensionPixelSize(R.dimen.tv_remote_control_middle_half_margin));
            }
        }

        inputButton = binding.tvRemoteInput;
        powerButton = binding.tvRemotePower;
        settingButton = binding.tvRemoteSetting;
        volumeUpButton = binding.tvRemoteVolumeUp;
        volumeDownButton = binding.tvRemoteVolumeDown;
        muteButton = binding.tvRemoteMute;
        epgButton = binding.tvRemoteEpg;
        homeButton = binding.tvRemoteHome;
        magicLinkButton = binding.tvRemoteMagiclink;
        channelUpButton = binding.tvRemoteChUp;
        channelDownButton = binding.tvRemoteChDown;
        buttonStart = binding.tvRemoteButtonStart;
        buttonEnd = binding.tvRemoteButtonEnd;

        // Runs before any device update, when endEnable is still false, so the start group is
        // centered; updateDevice re-applies it.
        viewData.setStartAlign(buttonStart);

        setClickListeners();

        TVRemoteActivity tvRemoteActivity = (TVRemoteActivity) getActivity();

        // The subscription is kept in a field and disposed in onDestroyView, so it lives only as
        // long as this view.
        disposable = tvRemoteActivity.getViewModel().getProduct().subscribe( tvDevice -> {
            updateDevice(tvDevice);
        });
        if (!disposable.isDisposed()) {
            Timber.d("TVRemote ViewModel is not disposed.");
        }


        // for accessibility
        muteButton.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                // The description is computed lazily on focus or hover so it reflects the current
                // mute state.
                if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                    viewData.setMuteDescription();
                }
                super.onInitializeAccessibilityEvent(host, event);
            }

            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                    viewData.setMuteDescription();
                }
                super.sendAccessibilityEvent(host, eventType);
            }
        });

        return binding.getRoot();
    }

    /**
     * Every flag comes from the one state snapshot; power stays usable while off when
     * powerEnableStatus allows remote power-on.
     */
    private void updateDevice(TVDevice device) throws Exception {
        if (device != null) {
            Log.e(TAG, "tv device info is updated!");
            stateData = device.stateData();
            tvController.setDevice(device);
            viewData.setPowerButtonEnable(device.stateData().state() == TVStateData.TV_STATE.CONNECTED
                    && (device.stateData().powerStatus() || device.stateData().powerEnableStatus()));
            viewData.setButtonEnable(device.stateData().state() == TVStateData.TV_STATE.CONNECTED
                    && device.stateData().powerStatus());
            viewData.setMuteDrawable(device.stateData().muteStatus());
            viewData.setPowerDrawable(device.stateData().powerStatus());
            viewData.setEpgEnable(device.stateData().channelEnable());
            viewData.setMagicLinkEnable(device.stateData().magicLinkEnable());
            // The end group shows if either channel guide or magic link is available, and the
            // start group's alignment follows it.
            viewData.setEndEnable(device.stateData().channelEnable() || device.stateData().magicLinkEnable());
            viewData.setStartAlign(buttonStart);

            // for accessibility
            String content = context.getString(viewData.getPowerOn() ? R.string.tv_power_button_status_off : R.string.tv_power_button_status_on);
            powerButton.setContentDescription(content);

        }
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * To set listeners for remote control buttons.
     */
    private void setClickListeners() {
        /**
         * set listener to the input button.
         */
        inputButton.setOnClickListener((view) -> {
            showInputDialog(view);
        });
        /**
         * set listener to the power button.
         */
        powerButton.setOnClickListener((view) -> {
            onPowerClick(view);
        });
        /**
         * set listener to the setting button.
         */
        settingButton.setOnClickListener((view) -> {
            onSettingClick(view);
        });
        /**
         * set listener to the mute button.
         */
        muteButton.setOnClickListener((view) -> {
            onMuteClick(view);
        });
        /**
         * set listener to the Home button.
         */
        homeButton.setOnClickListener((view) -> {
            onHomeClick(view);
        });
        /**
         * set listener to the EPG button.
         */
        epgButton.setOnClickListener((view) -> {
            onEpgClick(view);
        });
        /**
         * set listener to the Magiclink button.
         */
        magicLinkButton.setOnClickListener((view) -> {
            onMagicLinkClick(view);
        });
        /**
         * set listener to the volume up button.
         */
        volumeUpButton.setOnClickListener((view) -> {
            onVolumeUpClick(view);
        });
        /**
         * set listener to the volume down button.
         */
        volumeDownButton.setOnClickListener((view) -> {
            onVolumeDownClick(view);
        });
        /**
         * set listener to the channel up button.
         */
        channelUpButton.setOnClickListener((view) -> {
            onChannelUpClick(view);
        });
        /**
         * set listener to the channel down button.
         */
        channelDownButton.setOnClickListener((view) -> {
            onChannelDownClick(view);
        });
    }

    private void showInputDialog(View v) {
        // stateData is only set by updateDevice; tapping input before the first device update
        // throws.
        List inputList = stateData.inputList();
        if (inputList != null) {
            SolnoLiaDialog.Builder builder = new SolnoLiaDialog.Builder(context);
            builder.setTitle(context.getString(R.string.tv_external_input));
            // The checked item is the current input's index, or -1 when it is not in the list so
            // nothing is checked.
            builder.setSingleChoiceItems((CharSequence[]) inputList.toArray(new CharSequence[inputList.size()])
                    , inputList.indexOf(stateData.inputStatus())
                    , (dialog, which) -> onInputSelected(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which));
            builder.setOnDismissListener((dialog) -> onDismiss(dialog));
            builder.show();
        }
    }

    private static void onDismiss(DialogInterface dialog){

    }

    private void onInputSelected(DialogInterface dialog, int which) {
        // The position in inputList is sent, so the controller must use the same ordering.
        tvController.remoteInputStatusChange(which);
        dialog.dismiss();
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        // -2 is DialogInterface.BUTTON_NEGATIVE.
        if (which == -2) {
            dialog.dismiss();
        }
    }

    private void onPowerClick(View v) {
        // Powering on needs Bluetooth; turning off only needs the existing connection.
        if (viewData.getPowerOn() || BluetoothAdapterHelper.isBluetoothEnable()) {
            tvController.remotePowerStatusChange();

        } else {
            Toast.makeText(context, R.string.tv_network_toast_guide, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSettingClick(View v) {
        // setting key
        tvController.remoteKeyEvent(176);
    }

    private void onMuteClick(View v) {
        tvController.remoteMuteStatusChange();
    }

    private void onHomeClick(View v) {
        // home key
        tvController.remoteKeyEvent(3);
    }

    private void onEpgClick(View v) {
        Intent intent = new Intent(context, EPGTimeTableActivity.class);
        intent.setPackage("com.misalor.nuts.thingstv.epg");
        // The two activities read the same id under different extra keys: "device_id" here,
        // "deviceId" for magic link.
        intent.putExtra("device_id", productId);
        context.startActivity(intent);
    }

    private void onMagicLinkClick(View v) {
        Intent intent = new Intent(context, MagicLinkMainActivity.class);
        intent.setPackage("com.misalor.nuts.thingstv.magiclink");
        intent.putExtra("deviceId", productId);
        context.startActivity(intent);
    }

    private void onVolumeUpClick(View v) {
        tvController.remoteVolumeUp();
    }

    private void onVolumeDownClick(View v) {
        tvController.remoteVolumeDown();
    }

    private void onChannelUpClick(View v) {
        tvController.remoteChannelUp();
    }

    private void onChannelDownClick(View v) {
        tvController.remoteChannelDown();
    }

}
