package com.misalor.nuts.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Assigns each bound field of the hidden menu from its view hierarchy, wires its buttons and the
 * show-password box, and clears them again on unbind.
 */
public class HiddenMenuPreferenceDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind, so a second unbind throws.
   */
  private HiddenMenuPreferenceDialog target;

  /**
   * Views that get listeners are kept so unbind can remove those listeners again.
   */
  private View viewResetBtn;
  private View viewCancelBtn;
  private View viewSaveBtn;
  private View viewShowPassword;

  @UiThread
  public HiddenMenuPreferenceDialog_ViewBinding(HiddenMenuPreferenceDialog target) {
    // Binds against the dialog window's decor view, so the dialog's content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HiddenMenuPreferenceDialog_ViewBinding(final HiddenMenuPreferenceDialog target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordEditText'", EditText.class);
    target.mFileLoggingCheckBox = Utils.findRequiredViewAsType(source, R.id.check_file_logging, "field 'mFileLoggingCheckBox'", CheckBox.class);
    target.mModuleDeleteCheckBox = Utils.findRequiredViewAsType(source, R.id.check_module_delete, "field 'mModuleDeleteCheckBox'", CheckBox.class);
    target.etTokenExpired = Utils.findRequiredViewAsType(source, R.id.token_expired, "field 'etTokenExpired'", EditText.class);
    target.groupRunLevel = Utils.findRequiredViewAsType(source, R.id.radio_group_runlevel, "field 'groupRunLevel'", RadioGroup.class);
    target.groupBackendMode = Utils.findRequiredViewAsType(source, R.id.radio_group_backend, "field 'groupBackendMode'", RadioGroup.class);
    target.groupLime = Utils.findRequiredViewAsType(source, R.id.radio_group_lime, "field 'groupLime'", RadioGroup.class);
    target.runlevelprd = Utils.findRequiredViewAsType(source, R.id.runlevel_prd, "field 'runlevelprd'", RadioButton.class);
    target.runlevelLqc = Utils.findRequiredViewAsType(source, R.id.runlevel_lqc, "field 'runlevelLqc'", RadioButton.class);
    target.runlevelDev = Utils.findRequiredViewAsType(source, R.id.runlevel_dev, "field 'runlevelDev'", RadioButton.class);
    target.backendOp = Utils.findRequiredViewAsType(source, R.id.backend_op, "field 'backendOp'", RadioButton.class);
    target.backendQa = Utils.findRequiredViewAsType(source, R.id.backend_qa, "field 'backendQa'", RadioButton.class);
    target.backendSt = Utils.findRequiredViewAsType(source, R.id.backend_st, "field 'backendSt'", RadioButton.class);
    target.limeOp = Utils.findRequiredViewAsType(source, R.id.lime_op, "field 'limeOp'", RadioButton.class);
    target.limeSt = Utils.findRequiredViewAsType(source, R.id.lime_st, "field 'limeSt'", RadioButton.class);
    target.swMessage = Utils.findRequiredViewAsType(source, R.id.sw_message, "field 'swMessage'", Switch.class);
    target.swForceRtl = Utils.findRequiredViewAsType(source, R.id.sw_forcertl, "field 'swForceRtl'", Switch.class);
    target.swCustomPush = Utils.findRequiredViewAsType(source, R.id.sw_custompush, "field 'swCustomPush'", Switch.class);
    target.swGroup = Utils.findRequiredViewAsType(source, R.id.sw_group, "field 'swGroup'", Switch.class);
    target.iftttEnable = Utils.findRequiredViewAsType(source, R.id.ifttt, "field 'iftttEnable'", Switch.class);
    target.swFeaturing = Utils.findRequiredViewAsType(source, R.id.featuring, "field 'swFeaturing'", Switch.class);
    target.runlevelLayout = Utils.findRequiredViewAsType(source, R.id.runlevel_layout, "field 'runlevelLayout'", LinearLayout.class);
    target.backendLayout = Utils.findRequiredViewAsType(source, R.id.backend_layout, "field 'backendLayout'", LinearLayout.class);
    target.limeLayout = Utils.findRequiredViewAsType(source, R.id.lime_layout, "field 'limeLayout'", LinearLayout.class);
    target.swForcertlLayout = Utils.findRequiredViewAsType(source, R.id.sw_forcertl_layout, "field 'swForcertlLayout'", LinearLayout.class);
    target.groupLayout = Utils.findRequiredViewAsType(source, R.id.group_layout, "field 'groupLayout'", LinearLayout.class);
    target.featuringLayout = Utils.findRequiredViewAsType(source, R.id.featuring_layout, "field 'featuringLayout'", LinearLayout.class);
    viewResetBtn = Utils.findRequiredView(source, R.id.reset_btn, "method 'onClickReset'");
    // Debouncing drops a second click that arrives before the first is handled, so a double tap
    // runs the handler once.
    viewResetBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickReset();
      }
    });
    viewCancelBtn = Utils.findRequiredView(source, R.id.cancel_btn, "method 'onClickCancel'");
    viewCancelBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
    viewSaveBtn = Utils.findRequiredView(source, R.id.save_btn, "method 'onClickSave'");
    viewSaveBtn.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSave();
      }
    });
    viewShowPassword = Utils.findRequiredView(source, R.id.show_password, "method 'onPasswordShowToggle'");
    ((CompoundButton) viewShowPassword).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onPasswordShowToggle(Utils.castParam(p0, "onCheckedChanged", 0, "onPasswordShowToggle", 0, CheckBox.class), p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HiddenMenuPreferenceDialog target = this.target;
    // Unbinding twice is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the views be collected while the dialog object is still alive.
    target.passwordEditText = null;
    target.mFileLoggingCheckBox = null;
    target.mModuleDeleteCheckBox = null;
    target.etTokenExpired = null;
    target.groupRunLevel = null;
    target.groupBackendMode = null;
    target.groupLime = null;
    target.runlevelprd = null;
    target.runlevelLqc = null;
    target.runlevelDev = null;
    target.backendOp = null;
    target.backendQa = null;
    target.backendSt = null;
    target.limeOp = null;
    target.limeSt = null;
    target.swMessage = null;
    target.swForceRtl = null;
    target.swCustomPush = null;
    target.swGroup = null;
    target.iftttEnable = null;
    target.swFeaturing = null;
    target.runlevelLayout = null;
    target.backendLayout = null;
    target.limeLayout = null;
    target.swForcertlLayout = null;
    target.groupLayout = null;
    target.featuringLayout = null;

    // Listeners are removed so the views no longer reference the dialog.
    viewResetBtn.setOnClickListener(null);
    viewResetBtn = null;
    viewCancelBtn.setOnClickListener(null);
    viewCancelBtn = null;
    viewSaveBtn.setOnClickListener(null);
    viewSaveBtn = null;
    ((CompoundButton) viewShowPassword).setOnCheckedChangeListener(null);
    viewShowPassword = null;
  }
}
