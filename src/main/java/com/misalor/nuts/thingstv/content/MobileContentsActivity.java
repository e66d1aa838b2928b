package com.misalor.nuts.thingstv.content;

import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Hosts three pages (image, video, audio) in a ViewPager with a fixed tab strip whose tabs use a
 * custom title view so selected and unselected text styles can differ.
 */
public class MobileContentsActivity extends LocaleChangableActivity {
    private static final String TAG = "MobileContentsActivity";

    @BindView(R.id.content_viewpager)
    ViewPager mViewPager;
    @BindView(R.id.content_tabs)
    TabLayout mTabs;

    private MobileContentsPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contents);
        // Must run after setContentView so the bound views exist; mViewPager and mTabs are null
        // before this.
        ButterKnife.bind(this);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        }

        // The adapter is kept because onBackPressed asks it for each page's fragment to read its
        // browsing mode.
        pagerAdapter = new MobileContentsPagerAdapter(getSupportFragmentManager(), this);
        mViewPager.setAdapter(pagerAdapter);
        mTabs.setupWithViewPager(mViewPager);

        mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabs.setTabMode(TabLayout.MODE_FIXED);
        // Only tabs that already exist when this loop runs get the custom view; the selected
        // listener adds one lazily for any tab created later.
        for (int i = 0; i < mTabs.getTabCount(); ++i) {
            TabLayout.Tab tab = mTabs.getTabAt(i);
            if (null != tab) {
                tab.setCustomView(R.layout.tv_magiclink_tab);
                TextView title = tab.getCustomView().findViewById(R.id.tab_title);
                title.setText(pagerAdapter.getPageTitle(i));

                // Tab 0 is styled as selected up front because onTabSelected is not fired for the
                // initial selection.
                if (0 == i) {
                    title.setTextAppearance(this, R.style.tv_tab_selected);
                } else {
                    title.setTextAppearance(this, R.style.tv_tab_unselected);
                }
            }
        }

        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                // Guards tabs that never received the custom view, so findViewById below has a
                // view to search.
                if (null == tab.getCustomView()) {
                    tab.setCustomView(R.layout.tv_magiclink_tab);
                }
                TextView title = tab.getCustomView().findViewById(R.id.tab_title);
                title.setText(pagerAdapter.getPageTitle(position));
                title.setTextAppearance(MobileContentsActivity.this, R.style.tv_tab_selected);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if (null == tab.getCustomView()) {
                    tab.setCustomView(R.layout.tv_magiclink_tab);
                }
                TextView title = tab.getCustomView().findViewById(R.id.tab_title);
                title.setText(pagerAdapter.getPageTitle(position));
                title.setTextAppearance(MobileContentsActivity.this, R.style.tv_tab_unselected);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps out one level inside the current page before leaving the activity: selection
        // goes to the media list, the media list goes to the folder list, and only the folder list
        // finishes.
        int position = mTabs.getSelectedTabPosition();

        // Tabs: 0 = image, 1 = video, 2 = audio.
        // Adapter modes: 0 = folder list, 1 = media list, 2 = selection.
        switch (position) {
            case 0:
                // The cast assumes page 0 is the image fragment; reordering the adapter's pages
                // breaks this and the other two casts.
                MobileContentsImageFragment imageFragment = (MobileContentsImageFragment)pagerAdapter.getItem(position);
                MobileContentsImageAdapter imageAdapter = imageFragment.getAdapter();
                switch (imageAdapter.getMode()) {
                    case 0:
                        super.onBackPressed();
                        return;
                    case 1:
                        imageAdapter.changeToFolderMode();
                        return;
                    case 2:
                        imageAdapter.cancelSelectedMode();
                        // The button bar is hidden here as well because cancelSelectedMode only
                        // resets the adapter.
                        imageFragment.manageButtonBar(false);
                        return;
                }
                // A mode outside 0 to 2 falls through here and back is consumed, so the activity
                // stays open.
                break;
            case 1:
                MobileContentsVideoFragment videoFragment = (MobileContentsVideoFragment)pagerAdapter.getItem(position);
                MobileContentsVideoAdapter videoAdapter = videoFragment.getAdapter();
                switch (videoAdapter.getMode()) {
                    case 0:
                        super.onBackPressed();
                        return;
                    case 1:
                        videoAdapter.changeToFolderMode();
                        return;
                    case 2:
                        videoAdapter.cancelSelectedMode();
                        videoFragment.manageButtonBar(false);
                        return;
                }
                break;
            case 2:
                MobileContentsAudioFragment audioFragment = (MobileContentsAudioFragment)pagerAdapter.getItem(position);
                MobileContentsAudioAdapter audioAdapter = audioFragment.getAdapter();
                switch (audioAdapter.getMode()) {
                    case 0:
                        super.onBackPressed();
                        return;
                    case 1:
                        audioAdapter.changeToFolderMode();
                        return;
                    case 2:
                        audioAdapter.cancelSelectedMode();
                        audioFragment.manageButtonBar(false);
                        return;
                }
                break;
        }
    }
}
