package com.misalor.nuts.dashboard.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import androidx.cardview.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.balysv.materialripple.MaterialRippleLayout;
import com.misalor.nuts.R;

/**
 * Clears the view references it assigned to a SolnoLiaCard, so one binding instance is good for a
 * single bind/unbind cycle.
 */
public class SolnoLiaCard_ViewBinding implements Unbinder {
    private SolnoLiaCard target;

    @UiThread
    public SolnoLiaCard_ViewBinding(SolnoLiaCard target, View source) {
        this.target = target;

        // Each lookup throws if the id is missing from source or its view has another class, so a
        // layout change fails here and not later.
        target.mCardLTitleLayout = Utils.findRequiredViewAsType(source, R.id.card_title_layout, "field 'mCardLTitleLayout'", FrameLayout.class);
        target.mHeaderIcon = Utils.findRequiredViewAsType(source, R.id.card_header_icon, "field 'mHeaderIcon'", ImageView.class);
        target.mHeaderTitle = Utils.findRequiredViewAsType(source, R.id.card_header_title, "field 'mHeaderTitle'", TextView.class);
        target.mNewDeviceIcon = Utils.findRequiredViewAsType(source, R.id.card_header_new_device_icon, "field 'mNewDeviceIcon'", ImageView.class);
        target.webviewLayout = Utils.findRequiredViewAsType(source, R.id.webview_layout, "field 'webviewLayout'", LinearLayout.class);
        target.progressBar = Utils.findRequiredViewAsType(source, R.id.download_progress, "field 'progressBar'", ProgressBar.class);
        target.mRipple = Utils.findRequiredViewAsType(source, R.id.card_ripple, "field 'mRipple'", MaterialRippleLayout.class);
        // This field is bound to the powerControl id, whatever its name says, and keeps the plain
        // View type.
        target.mWebviewTitleSpace = Utils.findRequiredView(source, R.id.powerControl, "field 'mWebviewTitleSpace'");
        target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SolnoLiaCard target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the target first makes a second unbind throw instead of silently nulling fields
        // again.
        this.target = null;

        target.mCardLTitleLayout = null;
        target.mHeaderIcon = null;
        target.mHeaderTitle = null;
        target.mNewDeviceIcon = null;
        target.webviewLayout = null;
        target.progressBar = null;
        target.mRipple = null;
        target.mWebviewTitleSpace = null;
        target.cardView = null;
    }
}
