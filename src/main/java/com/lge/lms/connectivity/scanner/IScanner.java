package com.lge.lms.connectivity.scanner;

import android.content.Context;

import java.util.List;

/**
 * device scan interface
 */
public interface IScanner {
    /**
     * BLE, Wi-Fi, etc. All devices can be turned off.
     * later to turn on the holdScan() process or resume continuously after the release process
     * @param tag caller tag
     */
    void    holdScan(String tag);
    /**
     * if a tag does not exist, a new tag is created in the scan queue.
     * if a tag exists, the caller is identified as a tag and cancelled before starting scanning.
     * @param tag caller tag
     * @param timeout scanning time
     * @param objList relative params
     */
    void    startScan(String tag, long timeout, Object[] objList);
    /**
     * can not excuted in the interrupted state of holding scans.
     * @param tag caller tag
     */
    void    stopScan(String tag);
    /**
     * Initialize the object when starting with AAL.
     * context: application importance
     * IScannerListener: updated scan information
     */
    void    initialize(Context c, IScannerListener listener);
    /**
     * check if scanning progress.
     */
    boolean isScanning();
    /**
     * check whether the scan progress is available based on the tag.
     */
    boolean isScanning(String tag);
    /**
     * get scan info.
     * @param model device id
     */
    Object  getScanInfo(String model);
    /**
     * if there is no unused tag in the holding queue,
     * it can immediately receive a new tag.
     * @param tag caller tag
     */
    void    releaseScan(String tag);
    /**
     * get scan infos.
     */
    List<Object> getScanInfos();
    /**
     * when terminating the scan device, all schedules and resources are released and the tag queue is emptied.
     */
    void    terminate();
}
