package com.misalor.nuts.ui.header;

import android.app.Activity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.repository.NoticeRepository;
import com.misalor.nuts.repository.location.LocationLiveData;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.LanguageUtils;
import com.misalor.nuts.viewmodels.HeaderCardViewModel;
import com.misalor.nuts.viewmodels.PageColor;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Drives the swipeable notice header: it feeds notices into the ViewPager, draws one indicator dot
 * per page, hides the header when there are none and tints the action bar and header from the view
 * model's page color.
 */
public class HeaderCard {
    private final HeaderCardViewModel viewModel;
    private final AppCompatActivity activity;
    private final ActionListener actionListener;
    private Context context;

    private ViewPager viewPager;
    private LinearLayout layout;
    private LiveData<AppConfiguration> configurationLiveData;
    private final FrameLayout headerContainer;

    private MyPageAdapter pageAdapter;

    /**
     * The context must be an AppCompatActivity that is also a LifecycleOwner; the casts here and
     * in the observers fail otherwise.
     */
    public HeaderCard(Context context, ActionListener actionListener) {
        this.actionListener = actionListener;
        this.context = context;
        this.activity = (AppCompatActivity) context;
        headerContainer = ((Activity) this.context).findViewById(R.id.header_item);
        viewPager = ((Activity) this.context).findViewById(R.id.view_pager);
        layout = ((Activity) this.context).findViewById(R.id.indicator_layout);

        // The factory lets the view model take the context; the provider keeps one instance per
        // activity, so the factory runs only on first access.
        viewModel = ViewModelProviders.of((FragmentActivity) context, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new HeaderCardViewModel(context);
            }
        }).get(HeaderCardViewModel.class);

        observePageColor(viewModel);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 300 is checked here; any other result is ignored.
        if (requestCode == WeatherPage.REQUEST_LOCATION_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                LocationLiveData.getInstance(context).requestLocationUpdates();
            } else {
                // A declined location prompt is recorded so it is not offered again.
                saveLocationSettingDisplayed(true);
            }
        }
    }

    /**
     * Starts with an empty list so the pager has a valid adapter until the first notice list
     * arrives.
     */
    public void setupAdapter() {
        pageAdapter = new MyPageAdapter(this.context, Collections.emptyList(), this.actionListener);

        viewModel.getNoticeList().observe((LifecycleOwner) this.context, noticeList -> {
            updateNotices(noticeList);
        });

        configurationLiveData = InjectorUtils.getConfigurationRepository(this.context).getConfigurationLiveData();
        configurationLiveData.observe((LifecycleOwner) this.context,
                about -> {
                    onConfigurationChanged(about);
                });

        setupViewPager();
    }

    private void updateNotices(List<Notice> notices) {
        // A null list from LiveData leaves the current pages and visibility untouched.
        if (notices == null) {
            return;
        }

        boolean isEmpty = (notices.size() == 0);
        // An empty list hides the whole header but keeps the previous pages in the adapter.
        if (isEmpty) {
            headerContainer.setVisibility(View.GONE);
        } else {
            headerContainer.setVisibility(View.VISIBLE);
            pageAdapter.setNotices(notices);
            updateIndicators(notices);
        }
    }

    private void onConfigurationChanged(AppConfiguration appConfig) {
        // An empty configuration is skipped so no default Amazon flag reaches the view model.
        if (appConfig.isEmpty()) {
            return;
        }

        viewModel.updateAmazonPage(appConfig.amazonDrsYn());
    }

    private void updateIndicators(@NonNull List<Notice> notices) {
        // Old dots are always cleared first, so a single notice ends with no dots at all.
        layout.removeAllViews();

        if (isSingleNotice(notices)) {
            return;
        }

        int paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);
        int paddingRight = context.getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);
        // One dot per notice, with the current item lit; for 3 notices with item 1 selected, dots
        // read off-on-off and the description gets page 2 of 3.
        for (int i = 0; i < notices.size(); i++) {
            ImageView checkImage = new ImageView(context);
            checkImage.setAdjustViewBounds(false);
            checkImage.setPadding(paddingLeft, 0, paddingRight, 0);
            checkImage.setImageResource(viewPager.getCurrentItem() == i ? R.drawable.home_img_steps_on :
                    R.drawable.home_img_steps_off);
            layout.addView(checkImage);

            if (viewPager.getCurrentItem() == i) {
                updateSwipeDescription(i + 1, notices.size());
            }
        }
    }


    /**
     * True only for exactly one notice; an empty list counts as multiple but draws no dots.
     */
    private boolean isSingleNotice(@NonNull List<Notice> notices) {
        if (notices.size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void observePageColor(HeaderCardViewModel viewModel) {
        viewModel.getPageColor().observe((LifecycleOwner) this.context, colors -> {
            applyPageColor(colors);
        });
    }

    private void applyPageColor(PageColor pageColor) {
        if (pageColor == null) {
            return;
        }

        setActionBarColor(pageColor.actionBarColor());
        setHeaderBackground(pageColor.backgroundColor());
    }

    private void setActionBarColor(int color) {
        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * The header may be absent from the activity layout, so a null container is skipped.
     */
    private void setHeaderBackground(GradientDrawable backgroundDrawable) {
        if (activity == null) {
            return;
        }

        if (headerContainer == null) {
            return;
        }

        headerContainer.setBackground(backgroundDrawable);
    }

    private void saveLocationSettingDisplayed(boolean locationSettingDisplayed) {
        SharedPreferences pref = InjectorUtils.getPrivateSharedPreference(context);
        // apply writes in the background, so a read right after may come before the write lands.
        pref.edit().putBoolean("location_setting_displayed", locationSettingDisplayed).apply();
    }

    public void setVisibility(boolean value) {
        // INVISIBLE instead of GONE keeps the pager's space in the layout.
        viewPager.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupViewPager() {
        viewPager.setAdapter(pageAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                layout.removeAllViews();

                if (isSingleNotice(pageAdapter.notices)) {
                    return;
                }

                int paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);
                int paddingRight = context.getResources().getDimensionPixelOffset(R.dimen.service_card_indicator_dot_padding);
                for (int j = 0; j < pageAdapter.notices.size(); j++) {
                    ImageView checkImage = new ImageView(context);
                    checkImage.setAdjustViewBounds(false);
                    checkImage.setPadding(paddingLeft, 0, paddingRight, 0);
                    checkImage.setImageResource(viewPager.getCurrentItem() == j ? R.drawable.home_img_steps_on :
                            R.drawable.home_img_steps_off);
                    layout.addView(checkImage);

                    if (viewPager.getCurrentItem() == j) {
                        updateSwipeDescription(j + 1, pageAdapter.notices.size());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // The pager always starts on the first page after setup.
        viewPager.setCurrentItem(0);

        AppConfiguration configuration = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault();
        SharedPreferences preference = InjectorUtils.getPrivateSharedPreference(context);
        // The pager is mirrored here and each page is mirrored again in mirrorForRtl; the two
        // flips cancel, so the text reads normally while the swipe order is reversed.
        if (preference.getBoolean("forceRtL", false)
                || LanguageUtils.isRTLLanguage(configuration.getLocale().getLanguage())) {
            viewPager.setRotationY(180);
        }
    }


    private void updateSwipeDescription(int currentPage, int totalPage){
        // The string takes the current page and the total page count as its two format arguments.
        layout.setContentDescription(String.format(context.getResources().getString(R.string.CP_LABEL_SWIPE_SERVICE_CARD),currentPage,totalPage));
    }


    /**
     * Builds one page per notice by its type and follows the activity lifecycle to dispose of the
     * shared weather page.
     */
    static class MyPageAdapter extends PagerAdapter implements LifecycleObserver {
        private Context context;
        private List<Notice> notices;
        private final NoticeRepository noticeRepository;
        private WeatherPage weatherPage;
        private final ActionListener listener;

        MyPageAdapter(Context activity, List<Notice> noticeList, ActionListener listener) {
            this.context = activity;
            // Wrapped read-only, so outside changes to the list show through but changes made
            // through this list fail.
            this.notices = Collections.unmodifiableList(noticeList); //it can not be modified
            this.listener = listener;
            this.noticeRepository = InjectorUtils.getNoticeRepository(activity);
            this.weatherPage = new WeatherPage(context, this.listener);

            ((LifecycleOwner) context).getLifecycle().addObserver(this);
        }

        private void setNotices(List<Notice> noticeList) {
            this.notices = Collections.unmodifiableList(noticeList); //it can not be modified
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return notices.size();
        }

        /**
         * Decides after notifyDataSetChanged whether an existing page view is kept. Pages match by
         * root view id; notifications also have to match on title and message, and any other view
         * is rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            if (!(object instanceof LinearLayout)) {
                return POSITION_NONE;
            }
            LinearLayout pageView = (LinearLayout) object;

            for (int idx = 0; idx < getCount(); idx++) {
                Notice notice = notices.get(idx);
                String noticeType = notice.type;

                int pageViewId = getPageViewId(noticeType);

                if (pageView.getId() == pageViewId) {
                    // Every page type but notification has one page per type, so matching the id
                    // is enough.
                    if (!noticeType.equals("notification")) {
                        return idx;
                    }

                    if (isSameNotification(notice, pageView)) {
                        return idx;
                    }
                }
            }

            // POSITION_NONE makes the pager destroy this view and create a new one.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Notice notice = notices.get(position);
            return createPage(container, notice);
        }

        private Object createPage(@NonNull ViewGroup container, Notice notice) {
            ViewGroup pageView;

            LayoutInflater inflater = LayoutInflater.from(context);
            switch (notice.type) {
                case "welcome":
                    pageView = (ViewGroup) new WelcomePage(context, noticeRepository, notice).inflateLayout(inflater, container);
                    break;
                case "notification":
                    pageView = (ViewGroup) new NotificationPage(context, noticeRepository, notice).getLayout(inflater, container);
                    break;
                case "weather":
                    pageView = (ViewGroup) this.weatherPage.getLayout(inflater, container);
                    break;
				case "amazon_drs":
					pageView = (ViewGroup) new AmazonDRSPage(context, this.listener).getLayout(inflater, container);
					break;
				case "warranty_service":
					pageView = (ViewGroup) new WarrantyServicePage(context, this.listener).getLayout(inflater, container);
					break;
                case "parts_mall":
                    pageView = (ViewGroup) new PartsMallPage(context, this.listener).getLayout(inflater, container);
                    break;
                case "filter_promotion_card":
                    pageView = (ViewGroup) new PromotionPage(context, this.listener).getLayout(inflater, container);
                    break;
                // An unknown type gets a blank placeholder that is not mirrored; its id never
                // matches, so it is rebuilt on every update.
                default:
                    return new View(context);
            }

            mirrorForRtl(pageView);
            return pageView;
        }

        /**
         * Inflates the page layout only to read its root id; returns 0 for an unknown type.
         */
        private int getPageViewId(String noticeType) {
            switch (noticeType) {
                case "notification":
                    LinearLayout notificationLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.notification_view, null);
                    return notificationLayout.findViewById(R.id.notification_view).getId();

                case "welcome":
                    LinearLayout welcomeLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.welcome_view, null);
                    return welcomeLayout.findViewById(R.id.welcome_view).getId();

                case "weather":
                    LinearLayout weatherLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.weather_view, null);
                    return weatherLayout.findViewById(R.id.weather_view).getId();

                case "amazon_drs":
                    LinearLayout amazonDRSLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.amazon_drs_view, null);
                    return amazonDRSLayout.findViewById(R.id.amazon_drs_view).getId();

                case "warranty_service":
                    LinearLayout WarrantyServiceLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.warranty_service_view, null);
                    return WarrantyServiceLayout.findViewById(R.id.warranty_service_view).getId();

                case "parts_mall":
                    LinearLayout PartsMallServiceLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.parts_mall_view, null);
                    return PartsMallServiceLayout.findViewById(R.id.parts_mall_view).getId();

                case "filter_promotion_card":
                    LinearLayout PromotionServiceLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.promotion_card_view, null);
                    return PromotionServiceLayout.findViewById(R.id.promotion_card_view).getId();
            }

            return 0;
        }

        private void mirrorForRtl(ViewGroup pageView) {
            AppConfiguration configuration = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault();
            SharedPreferences preference = InjectorUtils.getPrivateSharedPreference(context);
            if (preference.getBoolean("forceRtL", false)
                    || LanguageUtils.isRTLLanguage(configuration.getLocale().getLanguage())) {
                pageView.setRotationY(180);
            }
        }

        /**
         * Compares against the texts already shown in the view; a notice with a changed title or
         * message counts as a different page.
         */
        private boolean isSameNotification(Notice notice, LinearLayout layout) {
            TextView title = layout.findViewById(R.id.notification_title);
            TextView message = layout.findViewById(R.id.notification_message);

            return Objects.equals(notice.title, title.getText())
                    && Objects.equals(notice.message, message.getText());
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(((View) object));
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        /**
         * The weather page is shared across rebuilds, so it is only disposed of when the activity
         * is destroyed.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            this.weatherPage.onDestroy();
        }
    }
}
