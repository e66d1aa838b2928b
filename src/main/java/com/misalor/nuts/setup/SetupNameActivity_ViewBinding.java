package com.misalor.nuts.setup;

import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.misalor.nuts.R;

public class SetupNameActivity_ViewBinding implements Unbinder {
  private SetupNameActivity target;

  @UiThread
  public SetupNameActivity_ViewBinding(SetupNameActivity target) {
    // Binds against the window's decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SetupNameActivity_ViewBinding(SetupNameActivity target, View source) {
    this.target = target;

    target.mEditTextLayout = Utils.findRequiredViewAsType(source, R.id.edit_text_layout, "field 'mEditTextLayout'", TextInputLayout.class);
    target.mEditName = Utils.findRequiredViewAsType(source, R.id.edit_text, "field 'mEditName'", TextInputEditText.class);
    target.mBtnSave = Utils.findRequiredViewAsType(source, R.id.user_name_save, "field 'mBtnSave'", Button.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupNameActivity target = this.target;
    // unbind may be called only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditTextLayout = null;
    target.mEditName = null;
    target.mBtnSave = null;
    target.mScrollView = null;
  }
}
