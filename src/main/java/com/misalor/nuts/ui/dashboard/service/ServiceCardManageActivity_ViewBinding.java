package com.misalor.nuts.ui.dashboard.service;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the activity's toolbar, list and buttons by id, and clears them again on unbind.
 */
public class ServiceCardManageActivity_ViewBinding implements Unbinder {
  private ServiceCardManageActivity target;

  @UiThread
  public ServiceCardManageActivity_ViewBinding(ServiceCardManageActivity target) {
    // Looks the views up under the window's decor view, so setContentView must run before this.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ServiceCardManageActivity_ViewBinding(ServiceCardManageActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.service_manage_recyclerview, "field 'recyclerView'", RecyclerView.class);
    target.mSave = Utils.findRequiredViewAsType(source, R.id.service_manage_edit_btnSave, "field 'mSave'", Button.class);
    target.mCancel = Utils.findRequiredViewAsType(source, R.id.service_manage_edit_btnCancel, "field 'mCancel'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ServiceCardManageActivity target = this.target;
    // A second unbind throws, because the target was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated call fails at the check above.
    this.target = null;

    target.mToolbar = null;
    target.recyclerView = null;
    target.mSave = null;
    target.mCancel = null;
  }
}
