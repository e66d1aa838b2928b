package com.misalor.nuts.servicecard;

import android.annotation.SuppressLint;
import android.app.Activity;
import androidx.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.repository.location.LocationLiveData;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.LanguageUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

/**
 * Looping service-card carousel that auto-advances every 5 seconds. Touch, visibility changes and
 * accessibility state pause or resume the sliding.
 */
public class ServiceCardLayout extends FrameLayout {

    private PresentationViewPager viewPager;
    private LinearLayout indicatorLayout;
    private ServiceCardAdapter serviceCardAdapter;
    private ServiceCardLayoutViewModel viewModel;

    private AccessibilityManager.AccessibilityStateChangeListener accessibilityListener;

    private int currentPosition = 0;

    Timer autoSlideTimer = null;
    final Handler handler = new Handler();
    Runnable autoSlideRunnable = null;


    private static boolean splashComplete = false;

    public ServiceCardLayout(Context context) {
        super(context);
        initView();
    }

    public ServiceCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ServiceCardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ServiceCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        Timber.d("initview");
        // Runs on the main thread through handler, since the timer thread may not touch views. It
        // always moves one page forward from currentPosition.
        autoSlideRunnable =() -> {
            Timber.d("AUTO Slide Event "+ currentPosition);
            this.viewPager.setCurrentItem(this.currentPosition+1, true);
        };
        inflateServiceCardLayout();
        viewPager = findViewById(R.id.view_pager);

        // Matches DEFAULT_SCROLL_DURATION.
        viewPager.setDurationScroll(250);


        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // changing the size of viewpager according to window size
        int width = metrics.widthPixels;
        // Height keeps a fixed aspect ratio to the screen width, e.g. 1080 px wide gives
        // (int)(1080*0.578) = 624 px high.
        int height = (int)(metrics.widthPixels*0.578f);
        viewPager.setLayoutParams(new FrameLayout.LayoutParams(width, height)); // width, height

        indicatorLayout = findViewById(R.id.indicator_layout);
        serviceCardAdapter = new ServiceCardAdapter(getContext());
        viewModel = new ServiceCardLayoutViewModel(getContext());

        // The context must be a LifecycleOwner, or this cast throws. Auto-sliding is only worth
        // running with two or more cards.
        viewModel.getServiceCardListLiveData().observe((LifecycleOwner) getContext(), serviceCardList-> {
            if(serviceCardList != null && serviceCardList.size() != 0) {
                viewPager.setVisibility(VISIBLE);
                indicatorLayout.setVisibility(VISIBLE);
                Timber.d("getServiceCadListliveData");
                if(serviceCardList.size() <= 1) {
                    stopAutoSlide();
                } else {
                    startAutoSlide();
                }
                serviceCardAdapter.setServiceCards(serviceCardList);
            } else {
                viewPager.setVisibility(GONE);
                indicatorLayout.setVisibility(GONE);
            }
        });

        // This registers a second list observer that also feeds the adapter, and installs the
        // page-change listener before the adapter is set.
        setViewPager(viewPager);
        viewPager.setAdapter(serviceCardAdapter);
        ParallaxPageTransformer pageTransformer =
                new ParallaxPageTransformer()
                        .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.weather_view, 2f, 2f))
                        .addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.serviceCard, 2f, 2f));
        viewPager.setPageTransformer(true, pageTransformer);

        // Starts far into the adapter's range so the user can swipe backward as well as forward.
        // With a real count of 3, this gives 3 + 150 = 153. It is computed before any list
        // arrives, so it is 0 if the real count is still 0.
        currentPosition = serviceCardAdapter.getRealCount() + serviceCardAdapter.getRealCount() * 50;
        Timber.d("init prePosition %d", currentPosition);
        viewPager.setCurrentItem(currentPosition);
        setIndicatorLayout(indicatorLayout);
        observeBackgroundColor();

        AppConfiguration appConfig = InjectorUtils.getConfigurationRepository(getContext()).getAppConfigurationOrDefault();
        SharedPreferences localSharedPreferences = InjectorUtils.getPrivateSharedPreference(getContext());
        boolean forceRtl = localSharedPreferences.getBoolean("forceRtL", false);
        if(forceRtl ||
                LanguageUtils.isRTLLanguage(appConfig.getLocale().getLanguage())) {

            // Mirrors the pager for right-to-left languages, or when the "forceRtL" preference is
            // set.
            viewPager.setRotationY(180);
        }

        registerAccessibilityListener();
    }

    private void registerAccessibilityListener() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Auto-sliding stops whenever an accessibility service is on, so pages do not move under a
        // screen reader.
        accessibilityListener = enabled -> {
            if (enabled) stopAutoSlide();
            else startAutoSlide();
        };
        if (accessibilityManager != null) {
            if (accessibilityManager.isEnabled()) stopAutoSlide();
            accessibilityManager.addAccessibilityStateChangeListener(accessibilityListener);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Holds the carousel still while a finger is down. Lifting or cancelling restarts the full
        // 5 s delay.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopAutoSlide();
                break;
            case MotionEvent.ACTION_UP:
                startAutoSlide();
                break;
            case MotionEvent.ACTION_CANCEL:
                startAutoSlide();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private void inflateServiceCardLayout() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.servicecard_layout, this, false);
        addView(layout);
    }

    private void observeBackgroundColor() {
        viewModel.getBackgroundColor(getContext()).observe((LifecycleOwner) getContext(), color-> {
            if(color == null) {
                return;
            }

            setOtherPageColor(color);
        });
    }

    private void setOtherPageColor(int color) {
        setBackgroundColor(color);
    }

    private void setIndicatorLayout(LinearLayout indicatorLayout) {
        int selectedDotPadding = getContext().getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);
        int unselectedDotPadding = getContext().getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);

        viewModel.getServiceCardListLiveData().observe((LifecycleOwner) getContext(), serviceCardList -> {
            if(serviceCardList == null) {
                return;
            }

            // Dots are rebuilt on every list change. With zero or one card, no dots are shown.
            indicatorLayout.removeAllViews();
            if(serviceCardList.size() <= 1) {
                return;
            }

            for (int i = 0; i < serviceCardList.size(); i++) {
                ImageView indicatorDot = createIndicatorDot(selectedDotPadding, unselectedDotPadding);
                indicatorLayout.addView(indicatorDot);
                // Maps the virtual pager position onto a card index, so exactly one dot is marked
                // selected.
                int realCurrentItem = serviceCardAdapter.getRealPosition(viewPager.getCurrentItem());
                indicatorDot.setImageResource(i == realCurrentItem ? R.drawable.home_img_steps_on : R.drawable.home_img_steps_off);
                if(i == realCurrentItem) {
                    updateIndicatorDescription(i+1, serviceCardList.size());
                }
            }
        }) ;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes are ignored until the splash has finished. splashComplete is static,
        // so it is shared by every instance.
        if(splashComplete) {
            if (visibility == VISIBLE) {
                Timber.d("onVisibilityChanged visible");
                startAutoSlide();
            } else {
                Timber.d("onVisibilityChanged invisible");
                stopAutoSlide();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoSlide();
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager != null && accessibilityListener != null)
            accessibilityManager.removeAccessibilityStateChangeListener(accessibilityListener);
    }

    @NotNull
    private ImageView createIndicatorDot(int selectedDotPadding, int unselectedDotPadding) {
        ImageView indicatorDot = new ImageView(getContext());
        indicatorDot.setAdjustViewBounds(false);
        indicatorDot.setPadding(selectedDotPadding, 0, unselectedDotPadding, 0);
        indicatorDot.setImageResource(R.drawable.home_img_steps_off);
        return indicatorDot;
    }

    private void setViewPager(ViewPager viewPager) {
        viewModel.getServiceCardListLiveData().observe((LifecycleOwner) getContext(), serviceCardList-> serviceCardAdapter.setServiceCards(serviceCardList)
        );
        setPageChangeListener(viewPager);
    }

    private void setPageChangeListener(ViewPager viewPager) {
        viewPager.setAccessibilityDelegate(null);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Position equal to currentPosition means nothing changed, and skipping it avoids
                // turning off the dot that was just turned on.
                if(currentPosition == position) {
                    return;
                }
                ((ImageView)indicatorLayout.getChildAt(serviceCardAdapter.getRealPosition(position))).setImageResource(R.drawable.home_img_steps_on);
                ((ImageView)indicatorLayout.getChildAt(serviceCardAdapter.getRealPosition(currentPosition))).setImageResource(R.drawable.home_img_steps_off);
                currentPosition = position;
                if(viewPager.getCurrentItem() == position) {
                    // The label uses position + 1 mapped back to a card index. A result of 0 is
                    // shown as the last card, the total count.
                    int readItemPosition = serviceCardAdapter.getRealPosition(position + 1);
                    updateIndicatorDescription(readItemPosition == 0? serviceCardAdapter.serviceCards.size() : readItemPosition, serviceCardAdapter.serviceCards.size());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(state == ViewPager.SCROLL_STATE_IDLE) {
                    // Announces the updated indicator description once the scroll has settled.
                    indicatorLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }
        });
    }

    /**
     * Stores the flag for all instances and starts auto-sliding even when false is passed.
     */
    public void setSplashComplete(boolean splashComplete) {
        Timber.d("setSplashComplete : " + splashComplete);
        ServiceCardLayout.splashComplete = splashComplete;
        startAutoSlide();
    }

    private void startAutoSlide() {
        Timber.d("reset Timer");
        AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With accessibility on, no timer is created at all.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) return;
        // Cancels any running timer first, so repeated calls never leave two timers firing.
        stopAutoSlide();
        autoSlideTimer = createAutoSlideTimer(handler, autoSlideRunnable);
    }

    private Timer createAutoSlideTimer(Handler handler, Runnable runnable) {
        Timber.d("getAutoSlideTimer");
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                handler.post(runnable);
            }
        };

        // First slide comes after 5 s, then one every 5 s.
        timer.schedule(task, 5000L, 5000L);
        return timer;
    }

    private void stopAutoSlide() {
        Timber.d("cancelTimer");
        if(autoSlideTimer != null) {
            // A cancelled Timer cannot be rescheduled, which is why startAutoSlide always builds a
            // new one. The reference is kept after cancel, so a second cancel is harmless.
            autoSlideTimer.cancel();
        }
    }

    @SuppressLint("StringFormatMatches")
    private void updateIndicatorDescription(int currentItem, int serviceCardSize) {
        indicatorLayout.setContentDescription(
                String.format(getContext().getResources().getString(R.string.CP_LABEL_SWIPE_SERVICE_CARD),currentItem, serviceCardSize));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles result code 300 only. If the user declines, a flag is saved recording that the
        // location setting prompt was shown.
        if(requestCode == 300) {
            if(resultCode == Activity.RESULT_OK) {
                LocationLiveData.getInstance(getContext()).requestLocationUpdates();
            } else {
                setLocationSettingDisplayed(true);
            }
        }
    }

    private void setLocationSettingDisplayed(final boolean isShown) {
        InjectorUtils.getPrivateSharedPreference(getContext()).edit().putBoolean("location_setting_displayed", isShown).apply();
    }
}
