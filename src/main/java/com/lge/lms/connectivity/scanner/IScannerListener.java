package com.lge.lms.connectivity.scanner;

import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;

/**
 * scan result event listener
 */
public interface IScannerListener {
    /**
     * a new device detects an event that has been added that was not previously detected device list.
     * @param scanNetworkType    scan network type
     * @param key                device id(must be unique)
     * @param object             scan info
     */
    void    onAddedScanInfo(ScanNetworkType scanNetworkType, String key, Object object);
    /**
     * a previously added device list is removed by the device that has not detected the specified time.
     * @param scanNetworkType    scan network type
     * @param key                device id(not unique)
     */
    void    onRemovedScanInfo(ScanNetworkType scanNetworkType, String key);
    /**
     * on scan status changed
     * @param scanNetworkType  scan network type
     * @param onOff            on/off status
     */
    void    onScanStatusChanged(ScanNetworkType scanNetworkType, OnOffStatus onOff);
    /**
     * scan information is updated as it is device sensed. it is called only when different data is detected
     * from previous one.
     * @param scanNetworkType    scan network type
     * @param key                device id(must be unique)
     * @param object             scan info
     */
    void    onUpdatedScanInfo(ScanNetworkType scanNetworkType, String key, Object object);
}
