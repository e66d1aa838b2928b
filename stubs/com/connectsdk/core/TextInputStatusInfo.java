package com.connectsdk.core;

import org.json.JSONObject;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class TextInputStatusInfo {
    private final boolean mFocused;
    private final JSONObject mRawData;

    public TextInputStatusInfo(boolean focused, JSONObject rawData) {
        mFocused = focused;
        mRawData = rawData;
    }

    public boolean isFocused() { return mFocused; }
    public JSONObject getRawData() { return mRawData; }

    @Override
    public String toString() {
        return "TextInputStatusInfo[focused: " + mFocused + "]";
    }
}
