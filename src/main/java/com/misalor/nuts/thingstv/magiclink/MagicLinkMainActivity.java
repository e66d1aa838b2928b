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
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

/**
 * Magic Link: what the TV's current programme links to (videos, genre, keywords, cast, music), one
 * tab each, for the TV whose id comes as the "deviceId" extra.
 */
public class MagicLinkMainActivity extends AppCompatActivity {

    @BindView(R.id.magiclink_viewpager)
    ViewPager mViewPager;
    @BindView(R.id.magiclink_tabs)
    TabLayout mTabs;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                Toast.makeText(MagicLinkMainActivity.this, R.string.tv_magiclink_same_channel, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 101) {
                Toast.makeText(MagicLinkMainActivity.this, R.string.tv_magiclink_update_fail, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magiclink);
        ButterKnife.bind(this);

        String deviceId = getIntent().getStringExtra("deviceId");
        ThingsFeature.MagicLink magicLink = null;
        Device device = SmartTvServiceDelegate.getInstance(this).getDevice(deviceId);
        if (device != null && device.getThingsDevice() != null) {
            for (ThingsFeature.Feature feature : device.getThingsDevice().getFeatures().values()) {
                if (feature instanceof ThingsFeature.MagicLink) {
                    magicLink = (ThingsFeature.MagicLink) feature;
                }
            }
        }
        MagicLinkUtils.setContext(this, deviceId, magicLink, magicLink == null);
        MagicLinkUtils.registerUIHandler(uiHandler);

        mViewPager.setAdapter(new MagicLinkPagerAdapter(getSupportFragmentManager()));
        mTabs.setupWithViewPager(mViewPager);
    }

    @Override
    protected void onDestroy() {
        MagicLinkUtils.removeUIHandler();
        super.onDestroy();
    }
}
