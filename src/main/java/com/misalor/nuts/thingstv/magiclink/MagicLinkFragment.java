package com.misalor.nuts.thingstv.magiclink;

import androidx.fragment.app.Fragment;

/**
 * Base for the magic link tabs, carrying the category number each tab was created for.
 */
public class MagicLinkFragment extends Fragment{

    private int category;

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory () {
        return category;
    }
}
