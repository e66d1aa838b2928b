package com.misalor.nuts.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;

/**
 * Binds the title text, subtitle text and subtitle visibility. The dirty bits are listed in the
 * flag mapping at the end.
 */
public class SettingPushCommonItemBindingImpl extends SettingPushCommonItemBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // select has no expression applied in executeBindings, so it is found by its id and placed at
    // index 3.
    sViewsWithIds.put(R.id.select, 3);
  }

  public SettingPushCommonItemBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 4 views: 0 body, 1 title, 2 subtitle, 3 select. The casts below depend on this order.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private SettingPushCommonItemBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // 0 observed slots: no ObservableFields are registered, so onFieldChange never causes a
    // rebind.
    super(bindingComponent, root, 0
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.Switch) bindings[3]
        , (android.widget.TextView) bindings[2]
        , (android.widget.TextView) bindings[1]
        );
    this.itemBody.setTag(null);
    this.subtitle.setTag(null);
    this.title.setTag(null);
    this.setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
            // 0x20 is in every mask (0x21, 0x22, 0x28), so every view is rebound.
            mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    // Each id must equal the id its setter passes to notifyPropertyChanged. Unknown ids return
    // false.
    if (54 == variableId) {
      setIsSubTitleEnable((Boolean) variable);
    }
    else if (73 == variableId) {
      setSubTitle((String) variable);
    }
    else if (52 == variableId) {
      setIsPushOn((Boolean) variable);
    }
    else if (74 == variableId) {
      setTitle((String) variable);
    }
    else if (53 == variableId) {
      setIsSelectEnable((Boolean) variable);
    }
    else {
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setIsPushOn(@Nullable Boolean IsPushOn) {
    this.mIsPushOn = IsPushOn;
  }

  @Override
  public void setIsSelectEnable(@Nullable Boolean IsSelectEnable) {
    this.mIsSelectEnable = IsSelectEnable;
  }

  @Override
  public void setIsSubTitleEnable(@Nullable Boolean IsSubTitleEnable) {
    this.mIsSubTitleEnable = IsSubTitleEnable;
    synchronized(this) {
      // Bit 0x1 only drives subtitle visibility.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(54);
    super.requestRebind();
  }

  @Override
  public void setSubTitle(@Nullable String SubTitle) {
    this.mSubTitle = SubTitle;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(73);
    super.requestRebind();
  }

  @Override
  public void setTitle(@Nullable String Title) {
    this.mTitle = Title;
    synchronized(this) {
      mDirtyFlags |= 0x8L;
    }
    notifyPropertyChanged(74);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No slots are registered, so every field change is ignored.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.Boolean isSubTitleEnable = mIsSubTitleEnable;
    java.lang.String subTitle = mSubTitle;
    java.lang.String title = mTitle;
    int isSubTitleEnableViewGONEViewVISIBLE = 0;

    // A null isSubTitleEnable unboxes to false and hides the subtitle.
    if ((dirtyFlags & 0x21L) != 0) {


      // read safeUnbox(isSubTitleEnable)
      boolean isSubTitleEnableBoolean = androidx.databinding.ViewDataBinding.safeUnbox(isSubTitleEnable);
      if((dirtyFlags & 0x21L) != 0) {
        if(isSubTitleEnableBoolean) {
                dirtyFlags |= 0x80L;
        }
        else {
                dirtyFlags |= 0x40L;
        }
      }


      // read safeUnbox(isSubTitleEnable) ? VISIBLE : GONE
      isSubTitleEnableViewGONEViewVISIBLE = ((isSubTitleEnableBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
    }
    // Subtitle text and subtitle visibility update independently, so a hidden subtitle keeps its
    // last text.
    if ((dirtyFlags & 0x22L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitle, subTitle);
    }
    if ((dirtyFlags & 0x21L) != 0) {

      this.subtitle.setVisibility(isSubTitleEnableViewGONEViewVISIBLE);
    }
    if ((dirtyFlags & 0x28L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, title);
    }
  }
  /**
   * This start value is replaced by 0x20 when the constructor calls invalidateAll.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): isSubTitleEnable
      flag 1 (0x2L): subTitle
      flag 3 (0x8L): title
      flag 5 (0x20L): invalidateAll
      flag 6 (0x40L): safeUnbox(isSubTitleEnable) ? VISIBLE : GONE
      flag 7 (0x80L): safeUnbox(isSubTitleEnable) ? VISIBLE : GONE
    flag mapping end*/
}
