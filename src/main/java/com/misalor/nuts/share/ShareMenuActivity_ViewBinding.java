package com.misalor.nuts.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class ShareMenuActivity_ViewBinding implements Unbinder {
    private ShareMenuActivity target;

    private View backArrowView;

    @UiThread
    public ShareMenuActivity_ViewBinding(ShareMenuActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ShareMenuActivity_ViewBinding(ShareMenuActivity target, View source) {
        this.target = target;

        View view;
        // One view serves both the field and the click method, so it is looked up once and then
        // cast.
        view = Utils.findRequiredView(source, R.id.backArrow, "field 'mBackArrow' and method 'onClickBackButton'");
        target.mBackArrow = Utils.castView(view, R.id.backArrow, "field 'mBackArrow'", ImageButton.class);
        backArrowView = view;
        // The debouncing listener drops a repeated click that arrives before the previous one
        // finishes, so onClickBackButton does not run twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onClickBackButton();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ShareMenuActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mBackArrow = null;

        // Clearing the listener drops the anonymous class's reference to target; the view
        // reference is kept only for this step.
        backArrowView.setOnClickListener(null);
        backArrowView = null;
    }
}
