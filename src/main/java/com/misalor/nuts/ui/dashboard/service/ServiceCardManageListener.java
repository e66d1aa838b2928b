package com.misalor.nuts.ui.dashboard.service;

/**
 * Callbacks from a card list back to the screen that owns both lists.
 */
public interface ServiceCardManageListener {
    void onServiceCardListChanged();
    /**
     * The position indexes the cards only, without the header, and usage is the target state.
     */
    void setServiceCardUsage(int position, boolean usage);
}
