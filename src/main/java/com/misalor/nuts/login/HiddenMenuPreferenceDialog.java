package com.misalor.nuts.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.emplogin.EmpIF;
import com.lge.emplogin.util.PreferenceUtil;
import com.misalor.nuts.LMessage;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.network.INetworkModule_1;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.NetworkUtils;
import com.misalor.nuts.repository.AppConfigurationRepository;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.FeatureUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.WebStorageWriter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Hidden developer menu for server mode, logging and feature overrides. Its changes are persisted
 * only after the server accepts the entered password.
 */
public class HiddenMenuPreferenceDialog extends Dialog {

    public static final String PREFERENCES = "preferences";
    public static final String FORCERTL = "forceRtL";
    public static final String CUSTOMPUSH = "customPush";
    public static final String GROUP = "group";
    public static final String TOKEN_EXPIRED_CHECK_TIME = "tokenExpiredCheckTime";
    public static final String IFTTT_ENABLE = "iftttEnable";

    @BindView(R.id.password)
    EditText passwordEditText;
    @BindView(R.id.check_file_logging)
    CheckBox mFileLoggingCheckBox;
    @BindView(R.id.check_module_delete)
    CheckBox mModuleDeleteCheckBox;

    @BindView(R.id.token_expired)
    EditText etTokenExpired;

    @BindView(R.id.radio_group_runlevel)
    RadioGroup groupRunLevel;
    @BindView(R.id.radio_group_backend)
    RadioGroup groupBackendMode;
    @BindView(R.id.radio_group_lime)
    RadioGroup groupLime;
    @BindView(R.id.runlevel_prd)
    RadioButton runlevelprd;
    @BindView(R.id.runlevel_lqc)
    RadioButton runlevelLqc;
    @BindView(R.id.runlevel_dev)
    RadioButton runlevelDev;
    @BindView(R.id.backend_op)
    RadioButton backendOp;
    @BindView(R.id.backend_qa)
    RadioButton backendQa;
    @BindView(R.id.backend_st)
    RadioButton backendSt;
    @BindView(R.id.lime_op)
    RadioButton limeOp;
    @BindView(R.id.lime_st)
    RadioButton limeSt;
    @BindView(R.id.sw_message)
    Switch swMessage;
    @BindView(R.id.sw_forcertl)
    Switch swForceRtl;
    @BindView(R.id.sw_custompush)
    Switch swCustomPush;
    @BindView(R.id.sw_group)
    Switch swGroup;
    @BindView(R.id.ifttt)
    Switch iftttEnable;
    @BindView(R.id.featuring)
    Switch swFeaturing;

    @BindView(R.id.runlevel_layout)
    LinearLayout runlevelLayout;
    @BindView(R.id.backend_layout)
    LinearLayout backendLayout;
    @BindView(R.id.lime_layout)
    LinearLayout limeLayout;
    @BindView(R.id.sw_forcertl_layout)
    LinearLayout swForcertlLayout;
    @BindView(R.id.group_layout)
    LinearLayout groupLayout;
    @BindView(R.id.featuring_layout)
    LinearLayout featuringLayout;

    private ServerModeRepository serverModeRepository;

    NetworkModule networkModule;
    NetworkUtils networkUtils;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor sharedPreferencesEditor;
    HiddenMenuFeaturingDialog featuringDialog;

    private ServerModeRepository.ServerMode serverMode;

    /**
     * isHide collapses the server-mode, RTL and group sections while leaving the other switches in
     * place.
     */
    public HiddenMenuPreferenceDialog(Context context, boolean isHide) {
        super(context);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.8f;
        getWindow().setAttributes(layoutParams);
        setContentView(R.layout.hiddenmenu_dialog);
        ButterKnife.bind(this);

        serverModeRepository = InjectorUtils.getServerModeRepository(context);

        serverMode = serverModeRepository.getServerMode();
        // Radio groups are preset from the stored server mode; unknown or null modes fall back to
        // PRD / OP.
        groupRunLevel.check(runLevelToId(serverMode.runLevel));
        groupBackendMode.check(backendModeToId(serverMode.backendMode));
        groupLime.check(limeModeToId(serverMode.limeMode));
        networkModule = NetworkModule.getInstance(context);
        networkUtils = new NetworkUtils(context);

        sharedPreferences = InjectorUtils.getPublicSharedPreference(context);
        sharedPreferencesEditor = sharedPreferences.edit();
        mFileLoggingCheckBox.setChecked(sharedPreferences.getBoolean("key_file_logging", false));
        // File logging is toggled straight into preferences on every click, independent of Save
        // and the password check. The box is set from the stored value rather than the click so
        // that both stay in step.
        mFileLoggingCheckBox.setOnClickListener(v -> {
            boolean logging = sharedPreferences.getBoolean("key_file_logging", false);
            sharedPreferencesEditor.putBoolean("key_file_logging", !logging).apply();
            mFileLoggingCheckBox.setChecked(!logging);
        });
        // One featuring dialog is kept for the lifetime of this dialog, so its switch states
        // survive until Save reads them. It cannot be cancelled and must be closed with its own
        // button.
        featuringDialog = new HiddenMenuFeaturingDialog(context);
        featuringDialog.setCancelable(false);

        swFeaturing.setChecked(FeatureUtils.forceFeaturing(context));
        // Only switching on opens the featuring dialog; switching off does not clear the saved
        // force flags.
        swFeaturing.setOnCheckedChangeListener((button, checked) -> {
            if (checked)
                featuringDialog.show();
        });

        swMessage.setChecked(serverModeRepository.getServerMode().debugMode);
        swForceRtl.setChecked(sharedPreferences.getBoolean(FORCERTL, false));
        swCustomPush.setChecked(sharedPreferences.getBoolean(CUSTOMPUSH, false));
        swGroup.setChecked(sharedPreferences.getBoolean(GROUP, false));
        iftttEnable.setChecked(sharedPreferences.getBoolean(IFTTT_ENABLE, false));

        // Stored value is in milliseconds and is shown in minutes, e.g. 300000 ms becomes "5".
        etTokenExpired.setText(String.valueOf(LoginUtils.getTokenExpiredCheckTime(context) / (60 * 1000)));

        if (isHide) {
            runlevelLayout.setVisibility(View.GONE);
            backendLayout.setVisibility(View.GONE);
            limeLayout.setVisibility(View.GONE);
            swForcertlLayout.setVisibility(View.GONE);
            groupLayout.setVisibility(View.GONE);
        } else{
            runlevelLayout.setVisibility(View.VISIBLE);
            backendLayout.setVisibility(View.VISIBLE);
            limeLayout.setVisibility(View.VISIBLE);
            swForcertlLayout.setVisibility(View.VISIBLE);
            groupLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Anything other than "ST", including null, maps to OP.
     */
    private int limeModeToId(String mode) {
        int id;
        if ("ST".equalsIgnoreCase(mode)) {
            id = R.id.lime_st;
        } else {
            id = R.id.lime_op;
        }
        return id;
    }

    private int backendModeToId(String mode) {
        int id;
        if ("QA".equalsIgnoreCase(mode)) {
            id = R.id.backend_qa;
        } else if ("ST".equalsIgnoreCase(mode)) {
            id = R.id.backend_st;
        } else {
            id = R.id.backend_op;
        }
        return id;
    }

    private int runLevelToId(String mode) {
        int id;
        if ("DEV".equalsIgnoreCase(mode)) {
            id = R.id.runlevel_dev;
        } else if ("LQC".equalsIgnoreCase(mode)) {
            id = R.id.runlevel_lqc;
        } else {
            id = R.id.runlevel_prd;
        }
        return id;
    }

    /**
     * Reset changes the controls only; nothing is stored until Save succeeds. The custom push and
     * group switches are left as they are.
     */
    @OnClick(R.id.reset_btn)
    public void onClickReset() {
        mFileLoggingCheckBox.setChecked(false);
        mModuleDeleteCheckBox.setChecked(false);
        swMessage.setChecked(false);
        swForceRtl.setChecked(false);
        swFeaturing.setChecked(false);
        iftttEnable.setChecked(false);

        etTokenExpired.setText("5");

        groupRunLevel.check(runLevelToId("PRD"));
        groupBackendMode.check(backendModeToId("OP"));
        groupLime.check(limeModeToId("OP"));
    }

    @OnClick(R.id.cancel_btn)
    public void onClickCancel() {
        dismiss();
    }

    /**
     * Serialised into web storage under PREFERENCES so the web layer can read the same server
     * mode.
     */
    private String buildPreferencesJson(String runLevel, boolean debugMode, String backendMode, String limeMode) {
        final JsonObject object = new JsonObject();
        object.addProperty("runLevel", runLevel);
        object.addProperty("backendMode", backendMode);
        object.addProperty("limeMode", limeMode);
        object.addProperty("debugMode", debugMode);
        return object.toString();
    }

    /**
     * forceFeaturing is written at once, before and regardless of the password check; everything
     * else waits for returnCd "0000".
     */
    @OnClick(R.id.save_btn)
    public void onClickSave() {
        sharedPreferences.edit().putBoolean("forceFeaturing", swFeaturing.isChecked()).apply();
        INetworkModule_1 networkClient = networkModule.communicateSolnolia1();
        JsonObject request = new JsonObject();
        JsonObject lgedmRoot = new JsonObject();
        String password = passwordEditText.getText().toString().trim();
        // Only the SHA-256 of the trimmed password is sent.
        lgedmRoot.addProperty("authKey", NetworkUtils.encodeSHA256(password));
        request.add("lgedmRoot", lgedmRoot);
        Call<ResponseBody> call = networkClient.postHiddenMenuAuth(request);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    LMessage.e("HiddenMenuPreferenceDialog", "response.body is null !");
                    return;
                }
                // Any code other than "0000" counts as failure, so an unreadable body falls
                // through to "Password is incorrect". A missing field or malformed JSON throws a
                // runtime exception that is not caught here.
                String result = "0100";
                try {
                    String responseStr = response.body().string();
                    JsonObject jsonObject = new JsonParser().parse(responseStr).getAsJsonObject();
                    result = jsonObject.get("lgedmRoot").getAsJsonObject().get("returnCd").getAsString();
                } catch (IOException e) {
                    LMessage.e("HiddenMenuPreferenceDialog", "IOException : " + e.getMessage());
                }
                if ("0000".equals(result)) {
                    // Each mode defaults to the production value if no radio button is checked.
                    String runLevel = "PRD";
                    if (runlevelprd.isChecked()) {
                        runLevel = "PRD";
                    } else if (runlevelLqc.isChecked()) {
                        runLevel = "LQC";
                    } else if (runlevelDev.isChecked()) {
                        runLevel = "DEV";
                    }
                    String backendMode = "OP";
                    if (backendOp.isChecked()) {
                        backendMode = "OP";
                    } else if (backendQa.isChecked()) {
                        backendMode = "QA";
                    } else if (backendSt.isChecked()) {
                        backendMode = "ST";
                    }
                    String limeMode = "OP";
                    if (limeOp.isChecked()) {
                        limeMode = "OP";
                    } else if (limeSt.isChecked()) {
                        limeMode = "ST";
                    }
                    boolean debugMode = swMessage.isChecked();
                    LMessage.enable(debugMode);
                    // Cached modules are dropped when the backend or run level changes, because
                    // they belong to the previous server.
                    if (mModuleDeleteCheckBox.isChecked()
                            || !serverMode.backendMode.equals(backendMode)
                            || !serverMode.runLevel.equals(runLevel)) {
                        InjectorUtils.getModuleRepository(getContext()).deleteAllAsync();
                    }
                    PreferenceUtil.setServerMode(getContext(), backendMode);
                    EmpIF.setLogEnable(getContext(), debugMode);
                    serverModeRepository.setServerMode(runLevel, backendMode, limeMode, debugMode);
                    boolean isForceRtl = swForceRtl.isChecked();
                    sharedPreferences.edit().putBoolean(FORCERTL, isForceRtl).apply();
                    boolean customPush = swCustomPush.isChecked();
                    sharedPreferences.edit().putBoolean(CUSTOMPUSH, customPush).apply();
                    boolean group = swGroup.isChecked();
                    sharedPreferences.edit().putBoolean(GROUP, group).apply();
                    boolean iftttEnableValue = iftttEnable.isChecked();
                    sharedPreferences.edit().putBoolean(IFTTT_ENABLE, iftttEnableValue).apply();

                    WebStorageWriter writer = new WebStorageWriter(getContext());
                    writer.put(PREFERENCES, buildPreferencesJson(runLevel, debugMode, backendMode, limeMode));
                    writer.put(FORCERTL, String.valueOf(isForceRtl));
                    writer.commit(() -> Timber.e("onResponse: complete save to web"));

                    AppConfigurationRepository configurationRepository = InjectorUtils.getConfigurationRepository(getContext());
                    if (swFeaturing.isChecked()) {
                        // Force flags are written only when featuring is on, so earlier values
                        // remain when it is off.
                        sharedPreferences.edit().putBoolean("forceLineLogin", featuringDialog.swLineLogin.isChecked()).apply();
                        sharedPreferences.edit().putBoolean("forceCrmCard", featuringDialog.swCrmCard.isChecked()).apply();
                        sharedPreferences.edit().putBoolean("forceAmazonDrs", featuringDialog.swAmazonDrs.isChecked()).apply();
                        sharedPreferences.edit().putBoolean("forceSmartWorld", featuringDialog.swPartsMall.isChecked()).apply();
                        sharedPreferences.edit().putBoolean("forceGoogleAssistant", featuringDialog.swVoiceAssistant.isChecked()).apply();
                    }

                    // Minutes typed by the user. Empty or non-numeric text throws
                    // NumberFormatException, and at that point the earlier preferences are already
                    // saved.
                    long time = Integer.parseInt(etTokenExpired.getText().toString());
                    sharedPreferences.edit().putLong(TOKEN_EXPIRED_CHECK_TIME, TimeUnit.MINUTES.toMillis(time)).apply();

                    configurationRepository.refresh();
                    // The Room DAO call runs off the main thread.
                    AsyncTask.execute(() -> AppDatabase.getInstance(getContext()).countryAndLangDao().deleteAll());

                    Toast.makeText(getContext(), "preferences and forceRtL Set success !", Toast.LENGTH_LONG).show();
                    dismiss();
                } else {
                    Toast.makeText(getContext(), "Password is incorrect", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures show the same message as a wrong password.
                Toast.makeText(getContext(), "Password is incorrect", Toast.LENGTH_LONG).show();
            }
        });
    }

    @OnCheckedChanged(R.id.show_password)
    public void onPasswordShowToggle(CheckBox checkBox, boolean b) {
        if (b) {
            // The caret is moved to the end because changing the input type resets the selection.
            passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        passwordEditText.setSelection(passwordEditText.getText().length());
    }
}
