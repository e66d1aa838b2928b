package com.misalor.nuts.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.misalor.nuts.viewmodels.HeaderCardViewModel;

/**
 * Binding of the dashboard's header (header_item): its pager of pages and the page dots, with the
 * header's HeaderCardViewModel.
 */
public abstract class HeaderItemBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout headerItem;

    @NonNull
    public final LinearLayout indicatorLayout;

    @NonNull
    public final ViewPager viewPager;

    @Nullable
    protected HeaderCardViewModel mViewmodel;

    /**
     * The three views come in already found in the inflated header layout. localFieldCount is the
     * number of observed fields the subclass tracks.
     */
    protected HeaderItemBinding(Object bindingComponent, View root, int localFieldCount,
                                FrameLayout headerItem, LinearLayout indicatorLayout, ViewPager viewPager) {
        super(bindingComponent, root, localFieldCount);
        this.headerItem = headerItem;
        this.indicatorLayout = indicatorLayout;
        this.viewPager = viewPager;
    }

    /**
     * The subclass stores the model; getViewmodel only reads mViewmodel back, and it is null while
     * none is set.
     */
    public abstract void setViewmodel(@Nullable HeaderCardViewModel viewmodel);

    @Nullable
    public HeaderCardViewModel getViewmodel() {
        return mViewmodel;
    }
}
