package com.lge.lms.things.service.smarttv.util;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers this phone with a connected TV so that the TV wakes when the phone asks over Wi-Fi:
 * the TV keeps the phone's Bluetooth address.
 */
public class wifiWakeupManager {
    private static final String TAG = "wifiWakeupManager";
    private static final String URI_REGISTER = "ssap://com.webos.service.wakeup/registerDevice";
    private static final long TIMEOUT_MILLIS = 5000L;

    private static final wifiWakeupManager sInstance = new wifiWakeupManager();

    public static wifiWakeupManager getInstance() {
        return sInstance;
    }

    /** True when the TV took the registration; it waits for the TV's answer. */
    public boolean registerDevice(ControlHandler controlHandler, ConnectableDevice connectableDevice, String btAddress) {
        // A missing device or address, or a device that is not connected, gives false without
        // sending anything.
        if (connectableDevice == null || btAddress == null || !connectableDevice.isConnected()) {
            return false;
        }
        // Registration goes only through the webOS TV service; a device without it gives false.
        DeviceService service = connectableDevice.getServiceByName(WebOSTVService.ID);
        if (!(service instanceof WebOSTVService)) {
            return false;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("btAddress", btAddress);
        } catch (JSONException e) {
            CLog.exception(TAG, e);
            return false;
        }
        // The latch turns the asynchronous reply into a blocking wait; onError counts down too, so
        // a refusal ends the wait at once.
        final CountDownLatch answered = new CountDownLatch(1);
        final AtomicBoolean result = new AtomicBoolean(false);
        ((WebOSTVService) service).requestSSG(URI_REGISTER, payload, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                result.set(true);
                answered.countDown();
            }

            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "registerDevice onError: " + error);
                answered.countDown();
            }
        });
        try {
            // Blocks the caller for up to 5 s; with no answer by then, result is still false and a
            // later reply is not read.
            answered.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag for the caller; the method still returns what result holds
            // at that moment.
            Thread.currentThread().interrupt();
        }
        // A cancel during the wait turns a success into false; a null handler skips the cancel
        // check.
        return result.get() && (controlHandler == null || !controlHandler.isCanceled());
    }
}
