package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Fills NotificationPage's three view fields from the inflated layout and nulls them again on
 * unbind.
 */
public class NotificationPage_ViewBinding implements Unbinder {
  private NotificationPage target;

  @UiThread
  public NotificationPage_ViewBinding(NotificationPage target, View source) {
    this.target = target;

    // All three lookups are required, so a layout missing any id or having the wrong view type
    // fails at binding time.
    target.view = Utils.findRequiredViewAsType(source, R.id.notification_view, "field 'view'", LinearLayout.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.notification_title, "field 'title'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.notification_message, "field 'message'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationPage target = this.target;
    // Unbinding twice throws instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.view = null;
    target.title = null;
    target.message = null;
  }
}
