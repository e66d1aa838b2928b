package com.lge.lms.things.service.uplusstb.discover;

/**
 * Callbacks may arrive on a worker thread.
 */
public interface IDiscoverListener
{
    public void onDeviceAdded(StbDevice device);
    public void onDeviceUpdated(StbDevice device);
    public void onDeviceRemoved(String deviceId);
}
