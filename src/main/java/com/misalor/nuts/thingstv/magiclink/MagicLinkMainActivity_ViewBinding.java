package com.misalor.nuts.thingstv.magiclink;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the view pager and tab layout of MagicLinkMainActivity to its fields, and clears them
 * again on unbind.
 */
public class MagicLinkMainActivity_ViewBinding implements Unbinder {
    private MagicLinkMainActivity target;

    @UiThread
    public MagicLinkMainActivity_ViewBinding(MagicLinkMainActivity target) {
        // Without an explicit source view, binds against the activity's whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MagicLinkMainActivity_ViewBinding(MagicLinkMainActivity target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.magiclink_viewpager, "field 'mViewPager'", ViewPager.class);
        target.mTabs = Utils.findRequiredViewAsType(source, R.id.magiclink_tabs, "field 'mTabs'", TabLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MagicLinkMainActivity target = this.target;
        // Calling unbind a second time throws rather than clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mTabs = null;
    }
}
