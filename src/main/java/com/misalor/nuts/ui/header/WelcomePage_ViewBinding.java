package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the title and description TextViews of WelcomePage; either id missing from the layout
 * throws at bind time.
 */
public class WelcomePage_ViewBinding implements Unbinder {
  private WelcomePage target;

  @UiThread
  public WelcomePage_ViewBinding(WelcomePage target, View source) {
    this.target = target;

    target.welcomeTitle = Utils.findRequiredViewAsType(source, R.id.welcome_title, "field 'welcomeTitle'", TextView.class);
    target.welcomeDescription = Utils.findRequiredViewAsType(source, R.id.welcome_description, "field 'welcomeDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomePage target = this.target;
    // Unbinding twice is an error and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Releases the bound views so the page holds no references to the layout.
    target.welcomeTitle = null;
    target.welcomeDescription = null;
  }
}
