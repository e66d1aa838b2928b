package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.databinding.BindingAdapter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.ResourceUtils;

/**
 * Observable state for the remote; every setter notifies so all bindings refresh.
 */
public class TVControlViewData extends BaseObservable {
    private static final String TAG = TVControlViewData.class.getSimpleName();

    public Drawable muteDrawable;
    public Drawable powerDrawable;
    public boolean endEnable;
    public boolean powerButtonEnable;
    public boolean buttonEnable;
    public boolean epgEnable;
    public boolean magicLinkEnable;
    Context context;

    public String muteDescription;

    private boolean powerOn = false;
    private boolean muted = false;


    TVControlViewData(Context context) {
        this.context = context;
    }

    public void setMuteDrawable(boolean status) {
        // Stored so setMuteDescription can describe the opposite action.
        muted = status;
        muteDrawable = status ? ResourceUtils.getDrawable(context, R.drawable.btn_mute_on) :
                ResourceUtils.getDrawable(context, R.drawable.btn_mute_off);
        notifyChange();
    }

    public void setMuteDescription() {
        muteDescription = muted ? context.getString(R.string.accessibility_tv_mute_off) :
                context.getString(R.string.accessibility_tv_mute_on);
        notifyChange();
    }

    @Bindable
    public Drawable getMuteDrawable() {
        return muteDrawable;
    }

    @Bindable
    public String getMuteDescription() {
        return muteDescription;
    }

    public void setPowerDrawable(boolean status) {
        // Read by the fragment to pick the power description and whether power needs Bluetooth.
        powerOn = status;
        powerDrawable = status ? ResourceUtils.getDrawable(context, R.drawable.btn_power_on) :
                ResourceUtils.getDrawable(context, R.drawable.btn_power_off);
        notifyChange();
    }

    @Bindable
    public Drawable getPowerDrawable() {
        return powerDrawable;
    }

    public boolean getPowerOn() {
        return powerOn;
    }

    public void setEndEnable(boolean enable) {
        endEnable = enable;
        notifyChange();
    }

    @Bindable
    public boolean getEndEnable() {
        return endEnable;
    }

    public void setPowerButtonEnable(boolean enable) {
        powerButtonEnable = enable;
        notifyChange();
    }

    @Bindable
    public boolean getPowerButtonEnable() {
        return powerButtonEnable;
    }

    public void setButtonEnable(boolean enable) {
        buttonEnable = enable;
        notifyChange();
    }

    @Bindable
    public boolean getButtonEnable() {
        return buttonEnable;
    }

    public void setEpgEnable(boolean enable) {
        epgEnable = enable;
        notifyChange();
    }

    @Bindable
    public boolean getEpgEnable() {
        return epgEnable;
    }

    public void setMagicLinkEnable(boolean enable) {
        magicLinkEnable = enable;
        notifyChange();
    }

    @Bindable
    public boolean getMagicLinkEnable() {
        return magicLinkEnable;
    }

    /**
     * Call after setEndEnable so alignment matches whether the end group is shown.
     */
    public void setStartAlign(View view) {
        if (!endEnable) {
            setCenterInParent(view, true);
        } else {
            setAlignParentStart(view, true);
        }
    }

    @BindingAdapter("android:layout_centerInParent")
    public void setCenterInParent(View view, boolean isEnable) {
        // Fresh params replace any rules or margins from the layout XML; with isEnable false the
        // view gets bare wrap_content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (isEnable) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            int horizontal = context.getResources().getDimensionPixelSize(R.dimen.tv_remote_control_button_margin);
            int vertical = context.getResources().getDimensionPixelSize(R.dimen.tv_remote_control_button_half_margin);
            // Left/right use the half margin and top/bottom the full one, the reverse of what the
            // variable names say.
            params.setMargins(vertical, horizontal, vertical, horizontal);
        }

        view.setLayoutParams(params);
    }

    @BindingAdapter("android:layout_alignParentStart")
    public void setAlignParentStart(View view, boolean isEnable) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (isEnable) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            int horizontal = context.getResources().getDimensionPixelSize(R.dimen.tv_remote_control_button_margin);
            int vertical = context.getResources().getDimensionPixelSize(R.dimen.tv_remote_control_button_half_margin);
            params.setMargins(vertical, horizontal, vertical, horizontal);
        }

        view.setLayoutParams(params);
    }
}
