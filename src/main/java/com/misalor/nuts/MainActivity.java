package com.misalor.nuts;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.viewmodels.AddProductCardViewModel;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;
import timber.log.Timber;

/**
 * The launcher: shows the splash first, then the main screen with the products, or the empty guide
 * when there are none.
 */
public class MainActivity extends AppCompatActivity implements SplashListener {
    /**
     * Tag used to find the splash again after the activity is recreated.
     */
    static final String SPLASH_TAG = "splash";

    @BindView(R.id.collapsing_toolbar)
    CollapsingToolbarLayout mHeaderView;
    @BindView(R.id.recyclerview)
    RecyclerView mProductsView;
    @BindView(R.id.empty_guide_layout)
    CoordinatorLayout mEmptyGuideLayout;
    @BindView(R.id.empty_guide)
    LinearLayout mEmptyGuide;
    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;
    @BindView(R.id.coordinatorlayout)
    CoordinatorLayout mDashBoardMainLayout;
    @BindView(R.id.appbar)
    AppBarLayout mAppBarLayout;

    private Unbinder mUnbinder;
    private boolean mSplashComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mUnbinder = ButterKnife.bind(this);

        mHeaderView.setTitle(getString(R.string.app_name));
        mProductsView.setLayoutManager(new LinearLayoutManager(this));

        // After recreation the fragment manager restores the splash itself, so a new one is added
        // only on a first start.
        SplashFragment splash = (SplashFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_TAG);
        if (savedInstanceState == null && splash == null) {
            splash = new SplashFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.splash_container, splash, SPLASH_TAG)
                    .commitNow();
        }
        if (splash != null) {
            splash.setSplashListener(this);
        } else {
            onSplashComplete();
        }
    }

    @Override
    public void onSplashStart() {
        Timber.d("onSplashStart");
        // Hidden so the splash shows alone until it completes.
        mDashBoardMainLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSplashComplete() {
        Timber.d("onSplashComplete");
        // This can be reached both from the splash and from onCreate; the flag lets the rest run
        // only once per activity instance.
        if (mSplashComplete) {
            return;
        }
        mSplashComplete = true;
        SplashFragment splash = (SplashFragment) getSupportFragmentManager().findFragmentByTag(SPLASH_TAG);
        // The splash is removed only while state is not saved; its media player is released before
        // the fragment goes.
        if (splash != null && !getSupportFragmentManager().isStateSaved()) {
            splash.releaseMediaPlayer();
            getSupportFragmentManager().beginTransaction().remove(splash).commitAllowingStateLoss();
        }
        // A logged-in user goes straight to the dashboard and this activity finishes, so the
        // product views are never shown.
        if (LoginUtils.loginCompleted(this)) {
            startActivity(new Intent(this, DashboardActivity.class));
            finish();
            return;
        }
        findViewById(R.id.splash_container).setVisibility(View.GONE);
        mDashBoardMainLayout.setVisibility(View.VISIBLE);
        showProducts();
    }

    /** The product list; empty until products are registered, then the guide gives way. */
    void showProducts() {
        mProgressBar.setVisibility(View.GONE);
        // No adapter counts as empty, which shows the guide.
        boolean empty = mProductsView.getAdapter() == null || mProductsView.getAdapter().getItemCount() == 0;
        mEmptyGuideLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        mProductsView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.empty_guide)
    void onStartRegisterList() {
        Timber.d("onStartRegisterList");
        // the registration screen, as the dashboard's "Add product" card opens it
        startActivity(FragmentIntentUtils.getDashboardFragmentIntent(this, AddProductCardViewModel.REGISTER_SCREEN));
    }

    @Override
    protected void onDestroy() {
        // Unbinds once; the field is cleared so a second pass does nothing.
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
        super.onDestroy();
    }
}
