package com.lge.lms.things.ui.activity.nfctag;

/**
 * One selectable NFC tag action. tagImage is a drawable resource id used as given by
 * setImageResource.
 */
class NfcTagActionItem {

    private final int mTagImage;
    private final String mTagName;
    private final int mTagValue;

    NfcTagActionItem(int tagValue, String tagName, int tagImage) {
        mTagValue = tagValue;
        mTagName = tagName;
        mTagImage = tagImage;
    }

    int getTagImage() {
        return mTagImage;
    }

    String getTagName() {
        return mTagName;
    }

    int getTagValue() {
        return mTagValue;
    }
}
