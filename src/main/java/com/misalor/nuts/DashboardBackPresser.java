package com.misalor.nuts;

/**
 * A screen hosted by the dashboard that handles the back key itself.
 */
public interface DashboardBackPresser {
    /**
     * Handles the back key for this screen when the dashboard passes it on.
     */
    void onBackPressed();
}
