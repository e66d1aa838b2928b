package com.misalor.nuts.thingstv.magiclink;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.DeviceFeature;
import com.misalor.nuts.thingstv.smarttv.ServiceListenerCallback;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Magic Link: what the TV's current programme links to (videos, genre, keywords, cast, music), one
 * tab each, for the TV whose id comes as the "deviceId" extra. It asks the TV for all categories
 * and fills the tabs when the TV's answer updates the device's magic link feature.
 */
public class MagicLinkMainActivity extends AppCompatActivity {

    @BindView(R.id.magiclink_viewpager)
    ViewPager mViewPager;
    @BindView(R.id.magiclink_tabs)
    TabLayout mTabs;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only codes 100 and 101 are acted on; any other message is ignored. 101 is sent below
            // when the request to the TV fails.
            if (msg.what == 100) {
                Toast.makeText(MagicLinkMainActivity.this, R.string.tv_magiclink_same_channel, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 101) {
                Toast.makeText(MagicLinkMainActivity.this, R.string.tv_magiclink_update_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private String deviceId;

    private final ServiceListenerCallback listener = new ServiceListenerCallback() {
        @Override
        public void onDeviceFeatureUpdated(int mode, String id, DeviceFeature.Feature feature) {
            // The listener hears every device and every feature. Only this TV's magic link passes,
            // and show is posted to the UI thread because it touches views and fragments.
            if (id.equals(deviceId) && feature.getThingsFeature() instanceof ThingsFeature.MagicLink) {
                runOnUiThread(() -> show((ThingsFeature.MagicLink) feature.getThingsFeature()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magiclink);
        ButterKnife.bind(this);

        deviceId = getIntent().getStringExtra("deviceId");
        ThingsFeature.MagicLink magicLink = null;
        Device device = SmartTvServiceDelegate.getInstance(this).getDevice(deviceId);
        if (device != null && device.getThingsDevice() != null) {
            // If the TV lists more than one MagicLink feature, the last one found wins.
            for (ThingsFeature.Feature feature : device.getThingsDevice().getFeatures().values()) {
                if (feature instanceof ThingsFeature.MagicLink) {
                    magicLink = (ThingsFeature.MagicLink) feature;
                }
            }
        }
        // The last argument is true exactly when this TV has no magic link feature.
        MagicLinkUtils.setContext(this, deviceId, magicLink, magicLink == null);
        MagicLinkUtils.registerUIHandler(uiHandler);

        mViewPager.setAdapter(new MagicLinkPagerAdapter(getSupportFragmentManager()));
        mTabs.setupWithViewPager(mViewPager);
        // A TV without the feature is neither asked nor listened to, so nothing later refills its
        // tabs. The listener is registered before the request goes out, so the answer cannot
        // arrive unheard.
        if (magicLink != null) {
            SmartTvServiceDelegate service = SmartTvServiceDelegate.getInstance(this);
            service.registerServiceListenerCallback(listener);
            // REQUEST_ALL asks for every category in one request; the other parts are left null.
            ThingsFeature.MagicLinkValue all = new ThingsFeature.MagicLinkValue(null,
                    ThingsFeature.MagicLinkValue.REQUEST_ALL, null, null, null, null, null);
            service.control(deviceId, new ThingsFeature.MagicLink(true, all, false), new ThingsResultCallback() {
                @Override
                public void onThingsResult(boolean success, int reason) {
                    if (!success) {
                        // Goes through uiHandler, which runs on the main looper, so the toast
                        // shows whatever thread this callback comes on.
                        uiHandler.sendEmptyMessage(101);
                    }
                }
            });
        }
    }

    /** Rebuilds the tabs for the link and hands each tab its items. */
    private void show(ThingsFeature.MagicLink magicLink) {
        // Set before notifyDataSetChanged so the adapter counts and builds its pages from the new
        // link.
        MagicLinkUtils.setContext(this, deviceId, magicLink, false);
        mViewPager.getAdapter().notifyDataSetChanged();
        // Keeps every page alive so each fragment exists to take its items. The floor of 1 covers
        // a count of 0.
        mViewPager.setOffscreenPageLimit(Math.max(1, MagicLinkUtils.getFragmentsCount()));
        // Runs the fragment transactions the adapter just queued, so getFragments below sees
        // attached fragments.
        getSupportFragmentManager().executePendingTransactions();
        ThingsFeature.MagicLinkValue value = magicLink.getValue();
        for (MagicLinkFragment fragment : MagicLinkUtils.getFragments()) {
            if (fragment instanceof VideoListFragment) {
                ((VideoListFragment) fragment).setVideos(orEmpty(value.getRelatedVideos()));
            } else if (fragment instanceof GenreListFragment) {
                ((GenreListFragment) fragment).setGenres(orEmpty(value.getGenres()));
            } else if (fragment instanceof KeywordsListFragment) {
                ((KeywordsListFragment) fragment).setKeywords(orEmpty(value.getKeywords()));
            } else if (fragment instanceof CastListFragment) {
                ((CastListFragment) fragment).setCasts(orEmpty(value.getCasts()));
            } else if (fragment instanceof OSTListFragment) {
                ((OSTListFragment) fragment).setOsts(orEmpty(value.getOsts()));
            }
        }
    }

    /**
     * Setters never get null: a missing category shows as an empty list. A non-null list is passed
     * on as it is.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    @Override
    protected void onDestroy() {
        // Both are removed so no TV answer or toast message reaches a destroyed activity.
        SmartTvServiceDelegate.getInstance(this).removeServiceListenerCallback(listener);
        MagicLinkUtils.removeUIHandler();
        super.onDestroy();
    }
}
