package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Looks up the four mode icons and four labels by id, each required, so a layout lacking any of
 * them fails at binding time.
 */
public class DrawerListViewHolderMode_ViewBinding implements Unbinder {
    private DrawerListViewHolderMode target;

    @UiThread
    public DrawerListViewHolderMode_ViewBinding(DrawerListViewHolderMode target, View source) {
        this.target = target;

        target.modeIcon1 = Utils.findRequiredViewAsType(source, R.id.modeIcon1, "field 'modeIcon1'", ImageView.class);
        target.modeIcon2 = Utils.findRequiredViewAsType(source, R.id.modeIcon2, "field 'modeIcon2'", ImageView.class);
        target.modeIcon3 = Utils.findRequiredViewAsType(source, R.id.modeIcon3, "field 'modeIcon3'", ImageView.class);
        target.modeIcon4 = Utils.findRequiredViewAsType(source, R.id.modeIcon4, "field 'modeIcon4'", ImageView.class);

        // Field names follow modeNameN while the view ids are modeTextN; both pairs must stay
        // matched.
        target.modeName1 = Utils.findRequiredViewAsType(source, R.id.modeText1, "field 'modeName1'", TextView.class);
        target.modeName2 = Utils.findRequiredViewAsType(source, R.id.modeText2, "field 'modeName2'", TextView.class);
        target.modeName3 = Utils.findRequiredViewAsType(source, R.id.modeText3, "field 'modeName3'", TextView.class);
        target.modeName4 = Utils.findRequiredViewAsType(source, R.id.modeText4, "field 'modeName4'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DrawerListViewHolderMode target = this.target;
        // A second unbind throws, since target was already set to null by the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.modeIcon1 = null;
        target.modeIcon2 = null;
        target.modeIcon3 = null;
        target.modeIcon4 = null;
        target.modeName1 = null;
        target.modeName2 = null;
        target.modeName3 = null;
        target.modeName4 = null;
    }
}
