package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.TVNotiDao;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.ServiceListenerCallback;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;
import com.misalor.nuts.thingstv.utils.Utility;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;

public class TVRemoteSettingActivity extends LocaleChangableActivity {
    private static final String TAG = TVRemoteSettingActivity.class.getSimpleName();
    TVNotiDao tvNotiDao;
    Device device;
    SmartTvServiceDelegate serviceDelegate;
    private ServiceListenerCallback serviceListener;
    Context context;

    TextView nicknameSubtitle;

    String productId;
    boolean accountLinked = false;
    boolean hasNotiSection = false;
    boolean audioSupported = false;

    ThingsFeature.AccountSync accountSync;
    ThingsFeature.Channel channel;

    //For accessibility
    String onText;
    String offText;
    String managementDescription;
    String notiDescription;

    //Views
    LinearLayout manageNicknameButton;
    LinearLayout manageDeleteButton;
    LinearLayout notiTitleLayout;
    LinearLayout notiSettingButton;
    LinearLayout notiSettingLayout;
    LinearLayout accountLinkLayout;
    LinearLayout audioDeviceLayout;
    RelativeLayout alarmSwitchLayout;
    Switch alarmSwitch;
    ImageView nicknameEnterIcon;
    ImageView notiEnterIcon;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The device is looked up again only when it was not found earlier, for example if
        // onCreate ran before the service connected.
        if(device == null) {
            device = serviceDelegate.getDevice(productId);
        }
        if(device != null) {
            nicknameSubtitle.setText(device.getNickName());
            // The loop keeps the last AccountSync and the last Channel it finds; if a feature is
            // absent, the value from an earlier pass is kept.
            for (ThingsFeature.Feature item : device.getThingsDevice().getFeatures().values()) {
                if (item instanceof ThingsFeature.AccountSync) {
                    accountSync = (ThingsFeature.AccountSync) item;
                } if (item instanceof ThingsFeature.Channel) {
                    channel = (ThingsFeature.Channel) item;
                }
            }

            boolean isNotiSupportedByDevice = false;
            // The notification section is shown only on devices whose manufacturer is exactly
            // "LGE", whose channel feature supports programs, and which have at least one channel
            // value for this product.
            if("LGE".equals(Build.MANUFACTURER)) {
                if(channel != null && channel.isSupportProgram()) {
                    if(!serviceDelegate.getChannelValueList(productId).isEmpty()) {
                        //Show Noti section and Setting page for only LGE device which supports noti
                        isNotiSupportedByDevice = true;
                    }
                }
            }
            setNotiSectionVisible(isNotiSupportedByDevice);


            // The link step feeds updateAccountLinkState: 0 hides the row, 1 shows it enabled, 2
            // shows it disabled at half alpha.
            int linkStep = 0; //0: unlink, 1: editable, 2:uneditable
            if (accountSync != null) {
                if (accountSync.isConfigurable()) {
                    linkStep = 1;
                } else {
                    linkStep = 2;
                }
            }
            updateAccountLinkState(linkStep);

            // These divider rules depend on accountLinked and hasNotiSection, so
            // updateAccountLinkState and setNotiSectionVisible must run before this point. This
            // path also uses audioSupported, which onCreate sets.
            if (!accountLinked) {
                //If both row is hide
                if (hasNotiSection) {
                    // 알림 설정만 있으므로 구분선 없어야함
                    findViewById(R.id.manage_devider_2).setVisibility(View.GONE);
                } else {
                    // 둘다 없으면 구분선될것이없음
                    findViewById(R.id.noti_devider).setVisibility(View.GONE);
                }
            } else {
                findViewById(R.id.noti_devider).setVisibility(View.VISIBLE);
                findViewById(R.id.manage_devider_2).setVisibility(View.VISIBLE);
                // Divider 3 is shown here only when both the notification section and the audio
                // row are present, which is stricter than the rule in onCreate.
                if (hasNotiSection && audioSupported) {
                    findViewById(R.id.manage_devider_3).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.manage_devider_3).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The device is fetched again on every resume so the nickname reflects edits made in the
        // alias screen.
        device = serviceDelegate.getDevice(productId);
        if(device != null) {
            nicknameSubtitle.setText(device.getNickName());
        }

        // Blocks the main thread until the database read finishes, so the switch shows the stored
        // state before the user sees it. A failed or interrupted read is caught below and leaves
        // the switch as it was.
        if(alarmSwitch != null) {
            try {
                // setChecked also fires the checked-change listener, so every resume writes the
                // value it just read back through SetNotiCheckedTask.
                alarmSwitch.setChecked(new GetNotiCheckedTask()
                        .execute().get());
                alarmSwitchLayout.setContentDescription(getString(R.string.tv_setting_alarm_text)
                        + " " + (alarmSwitch.isChecked() ? onText : offText)
                        + " " + getString(R.string.accessibility_switch));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting);

        //Fall back to the last stored product id when the intent has no extra
        SharedPreferences prefs = getSharedPreferences("productId", MODE_PRIVATE);
        productId = getIntent().getStringExtra("productId");
        if (productId == null)  {
            productId = prefs.getString("productId", null);
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("productId", productId);
            editor.apply();
        }

        // This base context is used as the source for every intent launched from this screen.
        context = getBaseContext();

        onText = getString(R.string.accessibility_switch_on);
        offText = getString(R.string.accessibility_switch_off);
        managementDescription = getString(R.string.tv_setting_management_text) + " "
                + getString(R.string.accessibility_category);
        notiDescription = getString(R.string.tv_setting_notification_text) + " "
                + getString(R.string.accessibility_category);
        findViewById(R.id.manage_title).setContentDescription(managementDescription);

        //Initialize toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        serviceDelegate = SmartTvServiceDelegate.getInstance(getBaseContext());
        serviceListener = new ServiceListenerCallback() {
            @Override
            public void onConnected(ApiClient apiClient) {
                // Restarts this same activity with SINGLE_TOP once the service connects. While it
                // is on top, this reaches onNewIntent rather than creating a second instance, and
                // the device lookup and sections are refreshed there.
                Intent intent = new Intent(getApplicationContext(), TVRemoteSettingActivity.this.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };
        // The listener is removed in onDestroy. Without that, the delegate would keep a reference
        // to this activity and keep restarting it.
        serviceDelegate.registerServiceListenerCallback(serviceListener);
        device = serviceDelegate.getDevice(productId);

        tvNotiDao = AppDatabase.getInstance(context).tvNotiDao();


        //set view's icons rtl or ltr
        nicknameEnterIcon = findViewById(R.id.manage_nickname_enter);
        // In RTL layouts the chevron points left so the "enter" arrow follows the reading
        // direction.
        if(Utility.isRTLLanguage(this)) {
            nicknameEnterIcon.setImageResource(R.drawable.tv_btn_control_4way_left);
        }else {
            nicknameEnterIcon.setImageResource(R.drawable.tv_btn_control_4way_right);
        }

        notiEnterIcon = findViewById(R.id.noti_setting_enter);
        if(Utility.isRTLLanguage(this)) {
            notiEnterIcon.setImageResource(R.drawable.tv_btn_control_4way_left);
        }else {
            notiEnterIcon.setImageResource(R.drawable.tv_btn_control_4way_right);
        }

        nicknameSubtitle = findViewById(R.id.tv_setting_nickname_subtitle);
        if (device != null) {
            nicknameSubtitle.setText(device.getNickName());
        }
        manageNicknameButton = findViewById(R.id.manage_nickname);
        manageNicknameButton.setOnClickListener(v -> openAliasSettings(v));
        //App Delete menu
        manageDeleteButton = findViewById(R.id.manage_delete);
        manageDeleteButton.setOnClickListener(v -> onDeleteClicked(v));
        notiTitleLayout = findViewById(R.id.noti_title);
        notiTitleLayout.setContentDescription(notiDescription);
        //Noti setting
        notiSettingButton = findViewById(R.id.noti_setting);
        notiSettingButton.setOnClickListener(v -> openNotiSettings(v));
        notiSettingLayout = findViewById(R.id.noti_setting_layout);
        alarmSwitch = findViewById(R.id.tv_remote_setting_switch);
        alarmSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> onAlarmSwitchChanged(compoundButton, isChecked));
        alarmSwitchLayout = findViewById(R.id.tv_remote_setting_switch_layout);
        alarmSwitchLayout.setOnClickListener(v -> onAlarmRowClicked(v));
        // The row's description is rebuilt whenever a child reports a content change, so screen
        // readers announce the switch's current on/off state.
        alarmSwitchLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
                if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED ) {
                    alarmSwitchLayout.setContentDescription(getString(R.string.tv_setting_alarm_text)
                            + " " + (alarmSwitch.isChecked() ? onText : offText)
                            + " " + getString(R.string.accessibility_switch));
                }
                return super.onRequestSendAccessibilityEvent(host, child, event);
            }
        });

        // The same feature scan runs again in onNewIntent; the two copies must stay in step.
        if(device != null) {
            for (ThingsFeature.Feature item : device.getThingsDevice().getFeatures().values()) {
                if (item instanceof ThingsFeature.AccountSync) {
                    accountSync = (ThingsFeature.AccountSync) item;
                } if (item instanceof ThingsFeature.Channel) {
                    channel = (ThingsFeature.Channel) item;
                }
            }
        }

        boolean isNotiSupportedByDevice = false;
        if("LGE".equals(Build.MANUFACTURER)) {
            if(channel != null && channel.isSupportProgram()) {
                if(!serviceDelegate.getChannelValueList(productId).isEmpty()) {
                    //Show Noti section and Setting page for only LGE device which supports noti
                    isNotiSupportedByDevice = true;
                }
            }
        }
        setNotiSectionVisible(isNotiSupportedByDevice);

        accountLinkLayout = findViewById(R.id.manage_link_account);
        accountLinkLayout.setOnClickListener(v -> openAccountSync(v));
        int linkStep = 0; //0: unlink, 1: editable, 2:uneditable
        if (accountSync != null) {
            if (accountSync.isConfigurable()) {
                linkStep = 1;
            } else {
                linkStep = 2;
            }
        }
        updateAccountLinkState(linkStep);

        // The user is loaded on a background thread. openAccountSync reads user.userId and the
        // other fields, so a tap on the row before this load has finished is ignored.
        AsyncTask.execute(() -> loadUser());

        audioDeviceLayout = findViewById(R.id.manage_audio_device);
        String country = InjectorUtils.getConfigurationRepository(this).getAppConfigurationOrDefault().country();
        // The audio device row is offered only for the app's configured countries US, GB, CA and
        // AU.
        audioSupported = "US".equals(country) || "GB".equals(country) || "CA".equals(country) || "AU".equals(country);
        if (audioSupported) {
            audioDeviceLayout.setVisibility(View.VISIBLE);
            audioDeviceLayout.setOnClickListener(v -> openAudioSettings(v));
        } else {
            audioDeviceLayout.setVisibility(View.GONE);
        }

        // When no account row is shown, one divider is hidden only if the audio row is also
        // absent. If the audio row is present, both dividers stay as laid out.
        if (!accountLinked) {
            //If both row is hide
            if (hasNotiSection && !audioSupported) {
                // 알림 설정만 있으므로 구분선 없어야함
                findViewById(R.id.manage_devider_2).setVisibility(View.GONE);
            } else if (!audioSupported) {
                // 둘다 없으면 구분선될것이없음
                findViewById(R.id.noti_devider).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.noti_devider).setVisibility(View.VISIBLE);
            findViewById(R.id.manage_devider_2).setVisibility(View.VISIBLE);
            if (audioSupported) {
                findViewById(R.id.manage_devider_3).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.manage_devider_3).setVisibility(View.GONE);
            }
        }
    }

    private void openAliasSettings(View v) {
        Intent intent = new Intent(context, TVRemoteSettingAliasActivity.class);
        intent.putExtra("productId", productId);
        startActivity(intent);


    }

    private void onDeleteClicked(View v) {
        //Show delete dialog here.
        showDeleteDialog();
    }

    private void openNotiSettings(View v) {
        Intent intent = new Intent(context, TVRemoteSettingNotiActivity.class);
        intent.putExtra("productId", productId);
        startActivity(intent);
    }

    /**
     * The task writes the reminder flag for the current product; it returns null because nothing
     * reads the result.
     */
    private class SetNotiCheckedTask extends AsyncTask<Boolean, Integer, Boolean> {
        protected Boolean doInBackground(Boolean... states) {
            // states[0] must be present; execute is always called with exactly one value.
            tvNotiDao.setReminderNotiChecked(productId, states[0]);

            return null;
        }
    }

    private class GetNotiCheckedTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean doInBackground(Void... arg0) {
            return tvNotiDao.getTVReminderNotiByDeviceId(productId);
        }
    }

    private void onAlarmSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        new SetNotiCheckedTask().execute(isChecked);
    }

    private void onAlarmRowClicked(View v) {
        // Toggling the switch also triggers onAlarmSwitchChanged, which saves the new state.
        alarmSwitch.toggle();
        boolean isChecked = alarmSwitch.isChecked();
        alarmSwitchLayout.announceForAccessibility(isChecked ? onText : offText);
    }

    private void openAccountSync(View v) {
        if (user == null) {
            return;
        }
        Intent intent = new Intent(context, TVRemoteAccountSyncActivity.class);
        intent.putExtra("PRODUCTID", productId);
        intent.putExtra("USERID", user.userId);
        intent.putExtra("USERNO", user.userNo);
        intent.putExtra("DISPLAYNAME", user.displayName);
        intent.putExtra("USERNAME", user.userId);
        intent.putExtra("COUNTRYCODE", user.countryCode);
        startActivity(intent);
    }

    User user;
    private void loadUser() {
        user = InjectorUtils.getUserRepository(this).getUser();
    }

    private void openAudioSettings(View v) {
        startActivity(new Intent(context, TVRemoteSettingAudioStep1Activity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceDelegate.removeServiceListenerCallback(serviceListener);
        serviceListener = null;
    }

    /**
     * This records whether the notification section is shown, and the divider logic reads that
     * value afterwards.
     */
    private void setNotiSectionVisible(boolean visible) {
        hasNotiSection = visible;
        notiTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        notiSettingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateAccountLinkState(int linkState) {
        switch (linkState) {
            case 0: //unlink
                accountLinked = false;
                accountLinkLayout.setVisibility(View.GONE);
                break;
            case 1:
                accountLinked = true;
                accountLinkLayout.setVisibility(View.VISIBLE);
                accountLinkLayout.setEnabled(true);
                accountLinkLayout.findViewById(R.id.tv_setting_account_link_title).setEnabled(true);
                accountLinkLayout.findViewById(R.id.tv_setting_account_link_title).setAlpha(1.0f);
                break;
            case 2:
                accountLinked = true;
                accountLinkLayout.setVisibility(View.VISIBLE);
                accountLinkLayout.setEnabled(false);
                accountLinkLayout.findViewById(R.id.tv_setting_account_link_title).setEnabled(false);
                accountLinkLayout.findViewById(R.id.tv_setting_account_link_title).setAlpha(0.5f);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the toolbar's up arrow rather than simply popping this activity.
        onNavigateUp();
    }

    private AlertDialog dialog;
    private void showDeleteDialog() {
        View body = getLayoutInflater().inflate(R.layout.tv_dialog_without_title, null);
        TextView bodyDesc = body.findViewById(R.id.body_desc);
        bodyDesc.setText(R.string.delete_this_device_popup_title);

        // setCancelable(false) means the dialog can only be closed through one of its two buttons.
        dialog = new SolnoLiaDialog.Builder(this)
                .setView(body)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == AlertDialog.BUTTON_NEGATIVE) {
                            dialog.dismiss();
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == AlertDialog.BUTTON_POSITIVE) {
                            if(device != null) {
                                serviceDelegate.unregisterDevice(device.getDeviceId(), new ThingsResultCallback() {
                                    @Override
                                    public void onThingsResult(boolean success, int reason) {
                                        // This callback may arrive off the main thread, which is
                                        // why finishing is posted with runOnUiThread.
                                        Log.d(TAG, "TV delete result = " + success + ", reason: " + reason);
                                        if(success) {
                                            Toast.makeText(TVRemoteSettingActivity.this,
                                                    R.string.delete_tv_success, Toast.LENGTH_SHORT).show();
                                            serviceDelegate.removeTVData(device.getDeviceId());

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The launching intent is returned as the result so
                                                    // the caller can tell which request it was. A new
                                                    // intent with requestCode 0 is used only when none
                                                    // exists.
                                                    Intent intent = getIntent();
                                                    if (intent == null) {
                                                        intent = new Intent();
                                                        intent.putExtra("requestCode", 0);
                                                    }
                                                    setResult(RESULT_OK, intent);
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            // The dialog is dismissed right away without waiting for the
                            // unregister result, and only while the activity is still alive, since
                            // dismissing after teardown would fail.
                            if (!isFinishing() && !isDestroyed()) {
                                dialog.dismiss();
                            }
                        }
                    }
                })
                .setCancelable(false)
                .create();

        dialog.show();
    }
}
