package com.misalor.nuts.ui.dashboard;

/**
 * What the dashboard's cards and header pages ask their host (the dashboard) to do.
 */
public interface ActionListener {
    void onCall(String... params);

    void onGoProductPage(String productId, int status);

    /**
     * The Delayed variants open the page after delayMillis milliseconds.
     */
    void onGoProductPageDelayed(String productId, int status, int delayMillis);

    /**
     * groupId names a group page; delayMillis is in milliseconds.
     */
    void onGoGroupPageDelayed(String groupId, int status, int delayMillis);

    void onModeResultPopup(String tnsData);

    void onGoLocationPickPage();

    void onGoPartsMallPage();

    void onGoWarrantyPage();

    void onGoAmazonDRS();
}
