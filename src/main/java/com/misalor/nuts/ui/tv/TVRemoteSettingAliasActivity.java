package com.misalor.nuts.ui.tv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.lms.common.api.ApiClient;
import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.ServiceListenerCallback;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen for editing the nickname of the TV identified by productId, limited to NAME_LENGTH_LIMIT
 * characters and free of the symbols rejected by containsSpecialCharacter.
 */
public class TVRemoteSettingAliasActivity extends LocaleChangableActivity {


    private static final String logTag = TVRemoteSettingAliasActivity.class.getSimpleName();

    private static final int NAME_LENGTH_LIMIT = 16;

    EditText nicknameField;
    ImageView clearButton;
    Button editButton;
    TextView sizeText;
    LinearLayout sizeLayout;

    SmartTvServiceDelegate serviceDelegate;
    ServiceListenerCallback serviceListener;
    Device device;

    String productId;

    Toast toast;
    AlertDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tvremote_setting_alias);

        // The intent extra wins and is saved; when it is absent, as when onConnected relaunches
        // this screen, the last saved productId is used instead, and that may be null.
        SharedPreferences pref = getSharedPreferences("productId", MODE_PRIVATE);
        productId = getIntent().getStringExtra("productId");
        if(productId != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("productId", productId);
            editor.apply();
        } else {
            productId = pref.getString("productId", null);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        serviceDelegate = SmartTvServiceDelegate.getInstance(this.getBaseContext());

        // Once the service connects, the screen is relaunched as SINGLE_TOP, so onNewIntent runs
        // on this instance and can look up a device that was not yet available in onCreate.
        serviceListener = new ServiceListenerCallback() {
            @Override
            public void onConnected(ApiClient client) {
                Intent intent = new Intent(getApplicationContext(), TVRemoteSettingAliasActivity.this.getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        };

        serviceDelegate.registerServiceListenerCallback(serviceListener);
        device = serviceDelegate.getDevice(productId);

        nicknameField = findViewById(R.id.tv_alias_editfield);
        clearButton = findViewById(R.id.tv_alias_editfield_remove);
        editButton = findViewById(R.id.tv_alias_edit_btn);
        sizeText = findViewById(R.id.tv_alias_edit_size);
        sizeLayout = findViewById(R.id.tv_alias_edit_size_layout);


        clearButton.setOnClickListener(view -> clearNickname(view));
        nicknameField.setText((device != null)?device.getNickNameOrName():"");
        nicknameField.setHint(R.string.tv_setting_nickname_text);
        nicknameField.setSelection((device != null)?device.getNickNameOrName().length():0);
        // The edit button starts disabled while the text still equals the current name, so there
        // is nothing to submit.
        if(device != null && device.getNickNameOrName().equals(nicknameField.getText().toString()))
            editButton.setEnabled(false);


        int nicknameLength = nicknameField.getText().length();
        String sizeString = String.format(Locale.US, getResources().getString(R.string.tv_setting_nickname_size), nicknameLength);
        sizeText.setContentDescription(getResources().getString(R.string.accessibility_letters, nicknameLength, NAME_LENGTH_LIMIT));
        sizeText.setText(sizeString);

        if(nicknameLength > 0) {
            clearButton.setVisibility(View.VISIBLE);

            // At or above the limit the counter is shown disabled. With an empty name the clear
            // button keeps its layout default.
            if(nicknameLength >= NAME_LENGTH_LIMIT) {
                sizeText.setEnabled(false);
            } else {
                sizeText.setEnabled(true);
            }
        }

        toast = Toast.makeText(this, R.string.tv_not_allow_special_character, Toast.LENGTH_SHORT);

        nicknameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentionally empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // This reads the live field, not s. After the last-character deletion below, the
                // watcher runs again on the shortened text.
                int nicknameLength = nicknameField.getText().length();
                if(nicknameLength > 0) {
                    if(clearButton.getVisibility() == View.GONE)
                        clearButton.setVisibility(View.VISIBLE);
                    if(!nicknameField.getText().toString().trim().isEmpty()) {
                        // This compares against getNickName rather than getNickNameOrName, which
                        // is what onCreate uses.
                        if(device != null && device.getNickName().equals(nicknameField.getText().toString()))
                            editButton.setEnabled(false);
                        else
                            editButton.setEnabled(true);
                    }
                    else
                        editButton.setEnabled(false);
                } else {
                    clearButton.setVisibility(View.GONE);
                    editButton.setEnabled(false);
                }

                // Changing the input type at the limit turns suggestions off, and going back under
                // the limit restores plain text. This is only done when the flag is set, so the
                // type is not reset on every keystroke.
                if(nicknameLength >= NAME_LENGTH_LIMIT) {
                    sizeText.setEnabled(false);
                    nicknameField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                } else {
                    sizeText.setEnabled(true);
                    if ((nicknameField.getInputType() & EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) {
                        nicknameField.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                }

                if (nicknameLength > 0) {
                    // The whole inserted range is checked, wherever it lands. For example, typing
                    // "#" between "a" and "b" checks subSequence(start, start + count) = "#", and
                    // that inserted text is removed.
                    if (containsSpecialCharacter(s.subSequence(start, start + count))) {
                        // The shared toast is shown only when it is not already visible, so
                        // repeated rejected input does not queue toasts. A text toast has no view
                        // from Android 11 on, and is then always shown.
                        if (toast.getView() == null || !toast.getView().isShown()) {
                            toast.show();
                        }

                        // This delete fires onTextChanged again from inside this call, and the
                        // nested call updates the counter and buttons for the shorter text.
                        nicknameField.getText().delete(start, start + count);
                        nicknameLength = nicknameField.getText().length();
                    }
                }

                sizeText.setText(String.format(Locale.US, getResources().getString(R.string.tv_setting_nickname_size), nicknameLength));
                sizeText.setContentDescription(getResources().getString(R.string.accessibility_letters, nicknameLength, NAME_LENGTH_LIMIT));

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Intentionally empty
            }
        });

        editButton.setOnClickListener(view -> submitNickname(view));
    }


    private void clearNickname(View view) {
        nicknameField.getText().clear();
        if(clearButton.getVisibility() == View.VISIBLE)
            clearButton.setVisibility(View.GONE);
    }

    /**
     * The rename result arrives asynchronously, and the activity finishes right away either way. A
     * failed rename is only logged, and the success toast uses this activity as its context after
     * it has already finished.
     */
    private void submitNickname(View view) {
        String name = nicknameField.getText().toString();
        serviceDelegate.renameDevice(productId, name, new ThingsResultCallback() {
            @Override
            public void onThingsResult(boolean success, int reason) {
                Log.d(logTag, "change nickname result = " + success + ", reason: " + reason);
                if(success) {
                    Toast.makeText(TVRemoteSettingAliasActivity.this, R.string.tv_setting_alias_change, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        finish();
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving with a pending change or an empty field asks for confirmation first. Otherwise
        // back works as usual.
        if(editButton.isEnabled() || nicknameField.getText().length() == 0)
            showConfirmDialog();
        else
            super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The device is looked up again only if onCreate could not find it. The field is then
        // reset to the stored name, which discards any typing in progress.
        if(device == null)
            device = serviceDelegate.getDevice(productId);

        nicknameField.setText((device != null)? device.getNickNameOrName():"");
        int nicknameLength = nicknameField.getText().length();

        // Unlike onCreate, this format uses the default locale, so the digits can differ in some
        // locales.
        String sizeString = String.format(getResources().getString(R.string.tv_setting_nickname_size), nicknameLength);
        sizeText.setContentDescription(getResources().getString(R.string.accessibility_letters, nicknameLength, NAME_LENGTH_LIMIT));
        sizeText.setText(sizeString);

        if(nicknameLength > 0) {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is unregistered so the service does not keep this destroyed activity alive
        // or relaunch it.
        serviceDelegate.removeServiceListenerCallback(serviceListener);
        serviceListener = null;
    }

    /**
     * Returns true if any character in the sequence falls in the class below, which covers emoji
     * ranges, surrogate halves and ASCII punctuation. The pattern is compiled again on every call.
     */
    private boolean containsSpecialCharacter(CharSequence charSequence) {

        String pattern = "[\\ud83c\\u2700-\\u27bf\\udde6-\\uddff\\ud800-\\udbff\\udc00-\\udfff\\u0023-\\u0029\\ufe0f\\u20e3\\u3299\\u3297\\u303d\\u3030\\u24c2\\udd70-\\udd71\\udd7e-\\udd7f\\udd8e\\udd91-\\udd9a\\udde6-\\uddff\\ude01-\\ude02\\ude1a\\ude2f\\ude32-\\ude3a\\ude50-\\ude51\\u203c\\u2049\\u25aa-\\u25ab\\u25b6\\u25c0\\u25fb-\\u25fe\\u00a9\\u00ae\\u2122\\u2139\\ud83c\\udc04\\u2600-\\u26FF\\u2b05\\u2b06\\u2b07\\u2b1b\\u2b1c\\u2b50\\u2b55\\u231a\\u231b\\u2328\\u23cf\\u23e9-\\u23f3\\u23f8-\\u23fa\\udccf\\u2934\\u2935\\u2190-\\u21ff\\{\\}\\[\\]\\/?.,;:|\\)*~`!^\\-_+<>@\\#$%&\\\\\\=\\(\\'\\\"¥£■□●○◇■□●×÷₩€•°※¤《》¡¿]";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(charSequence);

        return m.find();
    }

    private void showConfirmDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.tv_dialog_with_title, null);
        TextView title = dialogView.findViewById(R.id.body_desc);
        title.setText(R.string.tv_setting_nickname_changed_body);
        confirmDialog = new SolnoLiaDialog.Builder(this)
                .setTitle(getString(R.string.tv_setting_nickname_changed_title))
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, dialogClickListener)
                .setPositiveButton(R.string.ok, dialogClickListener)
                .setCancelable(false)
                .create();
        confirmDialog.show();
    }


    DialogInterface.OnClickListener dialogClickListener =
            (dialog, which) -> {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        finish();
                        // Yes button clicked
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // No button clicked
                        break;
                }

                // Dismissing the dialog is skipped once finish() has started, meaning the positive
                // button was pressed, or once the activity is destroyed.
                if(!isFinishing() && !isDestroyed())
                    dialog.dismiss();
            };

}
