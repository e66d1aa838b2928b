package com.lge.lms.things.ui.activity.wirelessCharge;

/**
 * Pairs a numeric tag value with the name shown in the list.
 */
class WirelessChargeActionItem {
    private final int mTagValue;
    private final String mTagName;

    WirelessChargeActionItem(int tagValue, String tagName) {
        mTagValue = tagValue;
        mTagName = tagName;
    }

    String getTagName() {
        return mTagName;
    }

    int getTagValue() {
        return mTagValue;
    }
}
