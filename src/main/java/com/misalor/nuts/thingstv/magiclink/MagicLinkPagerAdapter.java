package com.misalor.nuts.thingstv.magiclink;

import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pages come from MagicLinkUtils, so setContext must run before this adapter is used.
 */
public class MagicLinkPagerAdapter extends FragmentStatePagerAdapter {

    private static final String logTag = MagicLinkPagerAdapter.class.getSimpleName();

    public MagicLinkPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return MagicLinkUtils.getFragments().get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return MagicLinkUtils.getTitles().get(position);
    }

    @Override
    public int getCount() {
        return MagicLinkUtils.getFragmentsCount();
    }

    @Override
    public Parcelable saveState() {
        return super.saveState();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
    }



    /**
     * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so a changed tab
     * set from setContext is picked up.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
