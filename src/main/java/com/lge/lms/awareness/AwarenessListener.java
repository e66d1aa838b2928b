package com.lge.lms.awareness;

import com.lge.lms.model.LmsModel;

/**
 * No-op implementations of every callback, so a subclass overrides only the events it cares about.
 */
public abstract class AwarenessListener implements IAwarenessManager {

    @Override
    public void onIsInterestPackageResumed(boolean isInterestPackageResumed) {}

    @Override
    public void onMyApStateChanged(String ssidMyAp, String bssidMyAp, LmsModel.InOutStatus inOutStatus) {}

    @Override
    public void onHomeStateChanged(LmsModel.InOutStatus inOutStatus) {}

    @Override
    public void onStartListening() {}

    @Override
    public void onStopListening() {}

    @Override
    public void onUnlock() {}

    @Override
    public void onScreenStateChanged() {}

    @Override
    public void onRequestScan() {}
}
