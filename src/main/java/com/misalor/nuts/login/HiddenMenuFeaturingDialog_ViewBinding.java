package com.misalor.nuts.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Assigns each bound field of the dialog from its view hierarchy, and clears them again on unbind.
 */
public class HiddenMenuFeaturingDialog_ViewBinding implements Unbinder {
  private HiddenMenuFeaturingDialog target;

  @UiThread
  public HiddenMenuFeaturingDialog_ViewBinding(HiddenMenuFeaturingDialog target) {
    // A dialog has no root view of its own, so the window's decor view is the search root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HiddenMenuFeaturingDialog_ViewBinding(HiddenMenuFeaturingDialog target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted name
    // appears in that message.
    target.swLineLogin = Utils.findRequiredViewAsType(source, R.id.line_login, "field 'swLineLogin'", Switch.class);
    target.swCrmCard = Utils.findRequiredViewAsType(source, R.id.crm_card, "field 'swCrmCard'", Switch.class);
    target.swAmazonDrs = Utils.findRequiredViewAsType(source, R.id.amazon_drs, "field 'swAmazonDrs'", Switch.class);
    target.swPartsMall = Utils.findRequiredViewAsType(source, R.id.parts_mall, "field 'swPartsMall'", Switch.class);
    target.swVoiceAssistant = Utils.findRequiredViewAsType(source, R.id.voice_assistant, "field 'swVoiceAssistant'", Switch.class);
    target.btnSave = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'btnSave'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HiddenMenuFeaturingDialog target = this.target;
    // A second unbind is treated as a caller error, not ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields so that a repeat call fails at the null check above.
    this.target = null;

    target.swLineLogin = null;
    target.swCrmCard = null;
    target.swAmazonDrs = null;
    target.swPartsMall = null;
    target.swVoiceAssistant = null;
    target.btnSave = null;
  }
}
