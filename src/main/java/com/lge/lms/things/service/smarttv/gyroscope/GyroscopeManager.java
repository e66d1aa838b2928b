package com.lge.lms.things.service.smarttv.gyroscope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MouseControl;
import com.lge.common.CLog;
import com.lge.lms.things.service.smarttv.util.ConnectMouseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GyroscopeManager {
    public static final String TAG = GyroscopeManager.class.getSimpleName();

    private Handler mWorkerHandler = null;
    private Looper mLooper = null;
    private SensorManager mSensorManager = null;
    private static GyroscopeManager sInstance = new GyroscopeManager();
    private HashMap<String, ConnectableDevice> mDeviceList = new HashMap<>();

    private GyroscopeManager() {
    }

    /**
     * The same delta goes to every registered device; a device whose mouse connection can't be set
     * up is skipped for this event only.
     */
    private void controlPointer(double dx, double dy) {
        ArrayList<ConnectableDevice> devices;
        synchronized (this) {
            devices = new ArrayList<>(mDeviceList.values());
        }
        for (ConnectableDevice device : devices) {
            if (ConnectMouseManager.getInstance().establishMouseConnection(device)) {
                MouseControl mouseControl = device.getCapability(MouseControl.class);
                if (mouseControl != null) {
                    mouseControl.move(dx, dy);
                }
            }
        }
    }

    public static GyroscopeManager getInstance() {
        return sInstance;
    }

    private float[] mPreRotationMatrix = null;

    private void updateSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // Some devices report a fifth rotation-vector element (heading accuracy); only the first
        // four are passed on, the quaternion the matrix conversion is given here.
        if (values.length > 4) {
            float[] truncatedRotationVector = new float[4];
            System.arraycopy(values, 0, truncatedRotationVector, 0, 4);
            values = truncatedRotationVector;
        }

        // The first sample after a start only sets the reference orientation and moves nothing,
        // because there is no earlier matrix to measure an angle change against.
        if (mPreRotationMatrix == null) {
            mPreRotationMatrix = new float[16];
            SensorManager.getRotationMatrixFromVector(mPreRotationMatrix, values);
            return;
        }

        float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        float[] result = new float[3];
        // Angles are in radians, taken from the previous matrix to the current one; the reference
        // then moves forward so each event reports only its own small change.
        SensorManager.getAngleChange(result, rotationMatrix, mPreRotationMatrix);
        mPreRotationMatrix = rotationMatrix;

        // One radian maps to 1200 pointer units, so a 0.01 rad turn gives a move of 12.
        double dx = result[0] * 1200;
        double dy = result[1] * 1200;
        // Moves of 1.5 units or less on both axes, about 0.00125 rad, are dropped so that sensor
        // jitter does not make the pointer drift.
        if(Math.abs(dx) > 1.5 || Math.abs(dy) > 1.5 ) {
            controlPointer(dx, dy);
        }
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            if (event == null) {
                return;
            }

            // Work is posted to the worker looper so the sensor callback returns at once; before
            // initialize has started the worker thread, or after terminate, events are dropped.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateSensorChanged(event);
                        }
                    });
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public void initialize(Context context) {
        if (context == null) {
            CLog.e(TAG, "initialize null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // The handler and looper fields are set on this thread, so for a short time after
                // initialize returns they can still be null and events are ignored.
                Looper.prepare();
                mWorkerHandler = new Handler();
                mLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        // startGyroscope and stopGyroscope depend on this; if either runs before initialize or
        // after terminate, the resulting exception is caught there and logged.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized boolean startGyroscope(String deviceId, ConnectableDevice device) {
        if (deviceId == null || device == null) {
            CLog.e(TAG, "startGyroscope null parameter");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startGyroscope deviceId: " + deviceId + ", size: " + mDeviceList.size());
        }

        try {
            // The listener is registered only when the first device arrives, and the old reference
            // matrix is cleared so the first sample sets a fresh reference.
            if (mDeviceList.isEmpty()) {
                mPreRotationMatrix = null;
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                // Sampling period of 15 ms, given in microseconds (15000).
                mSensorManager.registerListener(mSensorEventListener, sensor, (int) TimeUnit.MILLISECONDS.toMicros(15));
            }

            // Adding the same id twice returns false and keeps the device already stored.
            if (!mDeviceList.containsKey(deviceId)) {
                mDeviceList.put(deviceId, device);
                ConnectMouseManager.getInstance().establishMouseConnection(device);
                return true;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    public synchronized boolean stopGyroscope(String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "stopGyroscope null parameter");
            return false;
        }

        if(!mDeviceList.containsKey(deviceId)){
        	return false ;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopGyroscope deviceId: " + deviceId + ", size: " + mDeviceList.size());
        }
        boolean result = false;

        try {
            result = mDeviceList.remove(deviceId) != null;
            // The listener is unregistered only once the last device has been removed.
            if (mDeviceList.isEmpty()) {
                mSensorManager.unregisterListener(mSensorEventListener);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return result;
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (mLooper != null) {
            // Only the worker looper is stopped; a listener still registered stays registered with
            // the sensor service.
            mLooper.quit();
        }

        mLooper = null;
        mWorkerHandler = null;
        mSensorManager = null;
    }
}
