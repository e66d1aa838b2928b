package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.databinding.BindingAdapter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.ResourceUtils;

/**
 * Observable state for the remote screen layout. Every setter calls notifyChange(), so all
 * bindings refresh, not only the field that changed.
 */
public class TVRemoteViewData extends BaseObservable {
    private static final String TAG = "TVRemoteViewData";
    Context context;
    TVRemoteViewData(Context context){
        this.context = context;
    }
    public boolean buttonEnable;
    public boolean disconnected;
    public Drawable padDrawable;
    public Drawable navigatorDrawable;

    public void setButtonEnable(boolean isEnable){
        this.buttonEnable = isEnable;
        notifyChange();
    }

    public void setDisconnected(boolean isDisconnect){
        this.disconnected = isDisconnect;
        notifyChange();
    }

    /**
     * The two drawables are always swapped together. In voice-search mode the pad shows focused;
     * otherwise the navigator shows focused.
     */
    public void setDrawable(boolean isVoiceSearch){
        if(isVoiceSearch){
            padDrawable = ResourceUtils.getDrawable(context, R.drawable.btn_remote_pad_focused);
            navigatorDrawable = ResourceUtils.getDrawable(context, R.drawable.btn_remote_navigator);
        }else{
            padDrawable = ResourceUtils.getDrawable(context, R.drawable.btn_remote_pad);
            navigatorDrawable = ResourceUtils.getDrawable(context, R.drawable.btn_remote_navigator_focused);

        }
        notifyChange();
    }

    @Bindable
    public boolean getButtonEnable(){
        return buttonEnable;
    }

    @Bindable
    public Drawable getPadDrawable(){
        return padDrawable;
    }

    @Bindable
    public Drawable getNavigatorDrawable(){
        return navigatorDrawable;
    }


    /**
     * The boolean is ignored. Any binding of this attribute pins the view to the parent's start
     * with wrap_content size, replacing its earlier params.
     */
    @BindingAdapter("android:layout_alignParentStart")
    public void setAlignParentStart(View view, boolean changeStart){
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        view.setLayoutParams(params);
        // Slides from the old x back to 0 over 100 ms, with y unchanged. With fillAfter false, the
        // view then rests at its new layout position.
        TranslateAnimation slide = new TranslateAnimation( view.getX(), 0, view.getY(), view.getY());
        slide.setDuration(100);
        slide.setFillBefore(true);
        slide.setFillAfter(false);
        view.startAnimation(slide);
    }

    @BindingAdapter("android:layout_alignParentEnd")
    public void setAlignParentEnd(View view, boolean changeEnd){
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        view.setLayoutParams(params);
        // Slides in from one width before the current x to the current x. For example, x=300 and
        // width=100 animates from 200 to 300.
        TranslateAnimation slide = new TranslateAnimation( view.getX()-view.getWidth(), view.getX(), view.getY(), view.getY());
        slide.setDuration(100);
        slide.setFillBefore(true);
        slide.setFillAfter(false);
        view.startAnimation(slide);
    }
}
