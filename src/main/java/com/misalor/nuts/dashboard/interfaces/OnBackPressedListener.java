package com.misalor.nuts.dashboard.interfaces;

/**
 * Lets a screen part handle the back key itself.
 */
public interface OnBackPressedListener {
    public void onBackPressed();
}
