package com.misalor.nuts.ui.settings.appsettings;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds each MyProfileFragment view field to its view in the given root. findRequired* throws if
 * an id is missing or the view has the wrong type.
 */
public class MyProfileFragment_ViewBinding implements Unbinder {
  private MyProfileFragment target;

  /**
   * Must run on the UI thread after the fragment's layout is inflated. Every field below is
   * non-null afterwards.
   */
  @UiThread
  public MyProfileFragment_ViewBinding(MyProfileFragment target, View source) {
    this.target = target;

    target.mProfileImg = Utils.findRequiredViewAsType(source, R.id.myprofile_img, "field 'mProfileImg'", ImageView.class);
    target.mProfileImgEdit = Utils.findRequiredViewAsType(source, R.id.myprofile_img_edit, "field 'mProfileImgEdit'", ImageView.class);
    target.mNickName = Utils.findRequiredViewAsType(source, R.id.myprofile_nick_name, "field 'mNickName'", TextView.class);
    target.mNickNameEditBtn = Utils.findRequiredViewAsType(source, R.id.myprofile_nick_name_edit_btn, "field 'mNickNameEditBtn'", ImageView.class);
    target.mUserName = Utils.findRequiredViewAsType(source, R.id.myprofile_name_setting, "field 'mUserName'", TextView.class);
    target.mUserAccount = Utils.findRequiredViewAsType(source, R.id.myprofile_current_account, "field 'mUserAccount'", TextView.class);
    target.mUserPhoneNum = Utils.findRequiredViewAsType(source, R.id.myprofile_user_phone_num, "field 'mUserPhoneNum'", TextView.class);
    target.mAccountLayout = Utils.findRequiredViewAsType(source, R.id.myprofile_account, "field 'mAccountLayout'", LinearLayout.class);
    target.mAccountIcon = Utils.findRequiredViewAsType(source, R.id.myprofile_account_icon, "field 'mAccountIcon'", ImageView.class);
    target.mDivider = Utils.findRequiredView(source, R.id.myprofile_divider, "field 'mDivider'");
    target.mNameSetting = Utils.findRequiredViewAsType(source, R.id.myprofile_name_layout, "field 'mNameSetting'", ConstraintLayout.class);
    target.mNameEditBtn = Utils.findRequiredViewAsType(source, R.id.myprofile_name_edit_btn, "field 'mNameEditBtn'", ImageView.class);
    target.mPhoneNumSetting = Utils.findRequiredViewAsType(source, R.id.myprofile_phone_layout, "field 'mPhoneNumSetting'", ConstraintLayout.class);
    target.mLogout = Utils.findRequiredViewAsType(source, R.id.myprofile_logout, "field 'mLogout'", TextView.class);
    target.mDeleteAccount = Utils.findRequiredViewAsType(source, R.id.myprofile_delete_account, "field 'mDeleteAccount'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MyProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to views of the destroyed layout, so that
    // layout can be garbage collected.
    target.mProfileImg = null;
    target.mProfileImgEdit = null;
    target.mNickName = null;
    target.mNickNameEditBtn = null;
    target.mUserName = null;
    target.mUserAccount = null;
    target.mUserPhoneNum = null;
    target.mAccountLayout = null;
    target.mAccountIcon = null;
    target.mDivider = null;
    target.mNameSetting = null;
    target.mNameEditBtn = null;
    target.mPhoneNumSetting = null;
    target.mLogout = null;
    target.mDeleteAccount = null;
  }
}
