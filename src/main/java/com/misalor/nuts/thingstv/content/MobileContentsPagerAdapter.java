package com.misalor.nuts.thingstv.content;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.misalor.nuts.R;

/**
 * The three tabs of the mobile content screen: images, videos and music, each a grid. The pages
 * are made once and kept, so the activity can ask a page for its adapter.
 */
public class MobileContentsPagerAdapter extends FragmentPagerAdapter {
    private static final int COLUMN_COUNT = 3;

    private final Context context;
    private final Fragment[] pages;

    public MobileContentsPagerAdapter(FragmentManager fm, Context context) {
        // Only the shown tab is resumed; the other pages stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
        pages = new Fragment[] {
                MobileContentsImageFragment.newInstance(COLUMN_COUNT),
                MobileContentsVideoFragment.newInstance(COLUMN_COUNT),
                MobileContentsAudioFragment.newInstance(COLUMN_COUNT)};
    }

    @Override
    public Fragment getItem(int position) {
        // The same instance is returned each time, so a page asked for its adapter is the one on
        // screen.
        return pages[position];
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions follow the order of pages: 0 images, 1 videos, anything else music.
        switch (position) {
            case 0:
                return context.getString(R.string.tv_mobile_content_image);
            case 1:
                return context.getString(R.string.tv_mobile_content_video);
            default:
                return context.getString(R.string.tv_mobile_content_music);
        }
    }
}
