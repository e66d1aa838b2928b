package com.lge.lms.things.ui.activity.seamless;

/**
 * One scanned network row; mId is the key used by the adapter.
 */
class WifiScanData {
    String mId;
    String mBssid;
    int mSecurity;
}
