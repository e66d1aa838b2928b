package com.lge.lms.awareness;

import com.lge.lms.model.LmsModel;

/**
 * Package-private callback contract for awareness events; outside this package, implement it
 * through AwarenessListener.
 */
interface IAwarenessManager {
    void onIsInterestPackageResumed(boolean isInterestPackageResumed);
    void onMyApStateChanged(String connectionAPName, String connectionAPBSSID, LmsModel.InOutStatus status);
    void onHomeStateChanged(LmsModel.InOutStatus inOutStatus);
    void onStartListening();
    void onStopListening();
    void onUnlock();
    void onScreenStateChanged();
    void onRequestScan();
}
