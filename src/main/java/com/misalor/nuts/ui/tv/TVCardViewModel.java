package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;
import androidx.databinding.ObservableField;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;

/**
 * State of the TV card on the dashboard: header icon or power-on animation, the card background
 * for on and off, and a pulsing ripple while the TV connects. A tap runs the card's click action.
 */
public class TVCardViewModel extends BaseObservable {
    /**
     * Values of cardAnimState. cardBgAnim pulses on CONNECTING and clears any running animation on
     * every other value.
     */
    public static final int CARD_ANIM_NONE = 0;
    public static final int CARD_ANIM_CONNECTING = 1;

    private final Context context;
    private final Runnable clickAction;
    private String targetActivity;

    @Bindable
    public final ObservableField<String> iconUrl = new ObservableField<>();
    @Bindable
    public final ObservableField<String> lottieUrl = new ObservableField<>();
    @Bindable
    public final ObservableField<Boolean> isNewState = new ObservableField<>(false);
    @Bindable
    public final ObservableField<Boolean> isPowerOn = new ObservableField<>(false);
    @Bindable
    public final ObservableField<Integer> cardBackgroundDrawable = new ObservableField<>(R.drawable.tv_card_bg_off);
    @Bindable
    public final ObservableField<Integer> cardAnimState = new ObservableField<>(CARD_ANIM_NONE);

    public TVCardViewModel(Context context, Runnable clickAction) {
        this.context = context;
        this.clickAction = clickAction;
    }

    /**
     * Null or empty url shows the bundled TV icon. Otherwise Glide loads the url and shows that
     * same icon until the image arrives.
     */
    @BindingAdapter({"iconUrlPath"})
    public static void iconUrlPath(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            view.setImageResource(R.drawable.tv_card_icon);
        } else {
            Glide.with(view).load(url).placeholder(R.drawable.tv_card_icon).into(view);
        }
    }

    /** url names a Lottie animation in the app's assets; without one the header keeps its icon. */
    @BindingAdapter({"lottieRes"})
    public static void lottieRes(LottieAnimationView view, String url) {
        if (url == null || url.isEmpty()) {
            view.setImageResource(R.drawable.tv_card_icon);
        } else {
            view.setAnimation(url);
            view.playAnimation();
        }
    }

    @BindingAdapter({"cardBg"})
    public static void cardBg(FrameLayout view, @DrawableRes int rsc) {
        // 0 is no resource id. Skipping it keeps the current background, where
        // setBackgroundResource(0) would remove it.
        if (rsc == 0) {
            return;
        }
        view.setBackgroundResource(rsc);
    }

    @BindingAdapter({"cardBgAnim"})
    public static void cardBgAnim(FrameLayout view, int state) {
        if (state == CARD_ANIM_CONNECTING) {
            // Alpha goes from 1 to 0.4 over 600 ms and back (REVERSE) without end, so one full
            // pulse takes 1.2 s. It runs until a state other than CONNECTING clears it.
            Animation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(600);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            view.startAnimation(pulse);
        } else {
            view.clearAnimation();
        }
    }

    public void onClick(View view) {
        clickAction.run();
    }

    /**
     * Both branches also stop the connecting pulse, so a fresh product always ends in a steady on
     * or off look.
     */
    public void setView(DashboardView product, boolean powerOn) {
        iconUrl.set(product.iconUrl);
        isNewState.set(false);
        if (powerOn) {
            setConnectedAndPowerOn();
        } else {
            setConnectedAndPowerOff();
        }
    }

    public void setTargetActivity(String targetActivity) {
        this.targetActivity = targetActivity;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    /**
     * Sets the same fields as setConnectedAndPowerOff, so a disconnected card looks like a TV that
     * is off.
     */
    public void setDisconnectedState() {
        isPowerOn.set(false);
        cardAnimState.set(CARD_ANIM_NONE);
        cardBackgroundDrawable.set(R.drawable.tv_card_bg_off);
    }

    /** The TV is being set up again (after a failed registration): the card pulses until it answers. */
    public void setConnectionInitialized() {
        // Only the animation changes here. isPowerOn and the background keep their values until a
        // connected or disconnected call.
        cardAnimState.set(CARD_ANIM_CONNECTING);
    }

    public void setConnectedAndPowerOn() {
        isPowerOn.set(true);
        cardAnimState.set(CARD_ANIM_NONE);
        cardBackgroundDrawable.set(R.drawable.tv_card_bg_on);
    }

    public void setConnectedAndPowerOff() {
        isPowerOn.set(false);
        cardAnimState.set(CARD_ANIM_NONE);
        cardBackgroundDrawable.set(R.drawable.tv_card_bg_off);
    }
}
