package com.lge.lms.things.service.dummy;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.ui.activity.RegistrationManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SolnoliaDummy implements IThingsService {
    public static final String TAG = "SolnoliaDummy";

    public static ThingsModel.AccountType sSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    public static final String DUMMY_SSID = "LGE_SMART_WHISEN_3a11";

    private IThingsListener mListener = null;
    private Context mContext = null;

    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private boolean mIsDiscovered = false;

    /**
     * Static and shared by every instance; it is filled once at class load, and terminate does not
     * clear it, so added, renamed and removed devices persist for the process.
     */
    private static Hashtable<String, ThingsDevice> sDeviceTable = new Hashtable<>();

    // Preset dummy devices that already appear as registered remote devices
    static {
        ThingsDevice whisen = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_WHISEN_3a10",
                ThingsModel.DeviceType.AIRCON,
                "WHISEN",
                "LGE_SMART_WHISEN_3a10",
                "401",
                "LG WHISEN 1");
        whisen.setIsRegistered(true);
        whisen.setIsRemote(true);
        whisen.setIsOnline(true);
        whisen.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        whisen.setDetailState(ThingsModel.DetailState.UNKNOWN);

        whisen.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));

        whisen.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
        whisen.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
        whisen.addSupportedFeature(new ThingsFeature.Temperature(
                ThingsFeature.Temperature.Status.TARGET_TEMP,
                true,
                new ThingsFeature.RangeValue(30, 18, 1, 0)));
        whisen.addSupportedFeature(new ThingsFeature.Schedule(
                ThingsFeature.Schedule.Status.OFF,
                false,
                new ThingsFeature.TimeValue(0, 0, 0)));

        sDeviceTable.put(whisen.getDeviceId(), whisen);

        ThingsDevice whisen2 = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_WHISEN_3a12",
                ThingsModel.DeviceType.AIRCON,
                "WHISEN2",
                "LGE_SMART_WHISEN_3a10",
                "401",
                "LG WHISEN 2");
        whisen2.setIsRegistered(true);
        whisen2.setIsRemote(true);
        whisen2.setIsOnline(true);
        whisen2.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        whisen2.setDetailState(ThingsModel.DetailState.UNKNOWN);

        whisen2.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));

        whisen2.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
        whisen2.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
        whisen2.addSupportedFeature(new ThingsFeature.Temperature(
                ThingsFeature.Temperature.Status.TARGET_TEMP,
                true,
                new ThingsFeature.RangeValue(30, 18, 1, 0)));
        whisen2.addSupportedFeature(new ThingsFeature.Schedule(
                ThingsFeature.Schedule.Status.OFF,
                false,
                new ThingsFeature.TimeValue(0, 0, 0)));

        sDeviceTable.put(whisen2.getDeviceId(), whisen2);

        ThingsDevice airpuri = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_AIR_3a10",
                ThingsModel.DeviceType.AIR_PURIFIER,
                "AIRPURI",
                "LGE_SMART_AIR_3a10",
                "402",
                "LG AIRPURI 1");
        airpuri.setIsRegistered(true);
        airpuri.setIsRemote(true);
        airpuri.setIsOnline(true);
        airpuri.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        airpuri.setDetailState(ThingsModel.DetailState.UNKNOWN);

        airpuri.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));

        airpuri.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
        airpuri.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
        airpuri.addSupportedFeature(new ThingsFeature.Temperature(
                ThingsFeature.Temperature.Status.TARGET_TEMP,
                true,
                new ThingsFeature.RangeValue(30, 18, 1, 0)));
        airpuri.addSupportedFeature(new ThingsFeature.Schedule(
                ThingsFeature.Schedule.Status.OFF,
                false,
                new ThingsFeature.TimeValue(0, 0, 0)));

        sDeviceTable.put(airpuri.getDeviceId(), airpuri);

        ThingsDevice tromm = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_TROMM_3a11",
                ThingsModel.DeviceType.LAUNDRY,
                "TROMM",
                "LGE_SMART_TROMM_3a11",
                "201",
                "LG TROMM 1");
        tromm.setIsRegistered(true);
        tromm.setIsRemote(true);
        tromm.setIsOnline(true);
        tromm.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        tromm.setDetailState(ThingsModel.DetailState.UNKNOWN);

        {
            List<ThingsFeature.OperationValue> operationValues1 = new ArrayList<>();
            operationValues1.add(ThingsFeature.OperationValue.PAUSE);

            tromm.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
            tromm.addFeature(new ThingsFeature.RemoteControl(true, ThingsFeature.PowerValue.ON));
            tromm.addFeature(new ThingsFeature.Operation(
                    true,
                    ThingsFeature.OperationValue.START,
                    operationValues1));
            tromm.addFeature(new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.ALL,
                    false,
                    new ThingsFeature.TimeValue(1, 0, 0)));
            tromm.addFeature(new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.REMAIN,
                    false,
                    new ThingsFeature.TimeValue(0, 49, 0)));
        }

        {
            List<ThingsFeature.OperationValue> operationValues1 = new ArrayList<>();
            operationValues1.add(ThingsFeature.OperationValue.START);

            tromm.addSupportedFeature(new ThingsFeature.Operation(
                    true,
                    ThingsFeature.OperationValue.IDLE,
                    operationValues1));
        }

        sDeviceTable.put(tromm.getDeviceId(), tromm);


        ThingsDevice tromm2 = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_TROMM_3a10",
                ThingsModel.DeviceType.LAUNDRY,
                "TROMM2",
                "LGE_SMART_TROMM_3a10",
                "201",
                "LG TROMM 2");
        tromm2.setIsRegistered(true);
        tromm2.setIsRemote(true);
        tromm2.setIsOnline(true);
        tromm2.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        tromm2.setDetailState(ThingsModel.DetailState.UNKNOWN);
        {
            tromm2.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));

            List<ThingsFeature.OperationValue> operationValues1 = new ArrayList<>();
            operationValues1.add(ThingsFeature.OperationValue.START);

            tromm2.addSupportedFeature(new ThingsFeature.Operation(
                            true,
                            ThingsFeature.OperationValue.IDLE,
                            operationValues1
                    )
            );

            // Each sub-device gets its own feature objects and lists, so controlling one
            // sub-device never changes the other.
            Hashtable<String, ThingsFeature.Feature> featureHashtableMain = new Hashtable<>();
            Hashtable<String, ThingsFeature.Feature> featureHashtableMini = new Hashtable<>();


            List<ThingsFeature.OperationValue> operation1 = new ArrayList<>();
            operation1.add(ThingsFeature.OperationValue.PAUSE);

            ThingsFeature.Operation operationMain = new ThingsFeature.Operation(
                    true,
                    ThingsFeature.OperationValue.START,
                    operation1);

            ThingsFeature.RemoteControl remoteControlMain = new ThingsFeature.RemoteControl(
                    true,
                    ThingsFeature.PowerValue.ON);

            ThingsFeature.Schedule scheduleMain = new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.ALL,
                    false,
                    new ThingsFeature.TimeValue(1, 40, 0));

            ThingsFeature.Schedule scheduleMain2 = new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.REMAIN,
                    false,
                    new ThingsFeature.TimeValue(0, 53, 0));

            featureHashtableMain.put(remoteControlMain.getId(), remoteControlMain);
            featureHashtableMain.put(operationMain.getId(), operationMain);
            featureHashtableMain.put(scheduleMain.getId(), scheduleMain);
            featureHashtableMain.put(scheduleMain2.getId(), scheduleMain2);

            ThingsFeature.RemoteControl remoteControlMini = new ThingsFeature.RemoteControl(
                    true,
                    ThingsFeature.PowerValue.ON);

            List<ThingsFeature.OperationValue> operation2 = new ArrayList<>();
            operation2.add(ThingsFeature.OperationValue.PAUSE);

            ThingsFeature.Operation operationMini = new ThingsFeature.Operation(
                    true,
                    ThingsFeature.OperationValue.START,
                    operation2);

            ThingsFeature.Schedule scheduleMini = new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.ALL,
                    false,
                    new ThingsFeature.TimeValue(1, 0, 0));

            ThingsFeature.Schedule scheduleMini2 = new ThingsFeature.Schedule(
                    ThingsFeature.Schedule.Status.REMAIN,
                    false,
                    new ThingsFeature.TimeValue(0, 49, 0));

            featureHashtableMini.put(remoteControlMini.getId(), remoteControlMini);
            featureHashtableMini.put(operationMini.getId(), operationMini);
            featureHashtableMini.put(scheduleMini.getId(), scheduleMini);
            featureHashtableMini.put(scheduleMini2.getId(), scheduleMini2);

            ThingsDevice.ThingsSubDevice thingsSubDeviceMain = new ThingsDevice.ThingsSubDevice(
                    tromm2.getDeviceId(),
                    "main",
                    "Main",
                    ThingsModel.SubDeviceType.MAIN,
                    featureHashtableMain);

            ThingsDevice.ThingsSubDevice thingsSubDeviceMini = new ThingsDevice.ThingsSubDevice(
                    tromm2.getDeviceId(),
                    "mini",
                    "Mini",
                    ThingsModel.SubDeviceType.MINI,
                    featureHashtableMini);
            tromm2.addThingsSubDevice(thingsSubDeviceMain);
            tromm2.addThingsSubDevice(thingsSubDeviceMini);
        }

        sDeviceTable.put(tromm2.getDeviceId(), tromm2);

        ThingsDevice dios = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_DIOS_3a10",
                ThingsModel.DeviceType.REFRIGERATOR,
                "REFRIGERATOR",
                "LGE_SMART_DIOS_3a10",
                "101",
                "LG DIOS 1");
        dios.setIsRegistered(true);
        dios.setIsRemote(true);
        dios.setIsOnline(true);
        dios.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        dios.setDetailState(ThingsModel.DetailState.UNKNOWN);
        {
            dios.addFeature(new ThingsFeature.Power(false, ThingsFeature.PowerValue.ON));
            dios.addFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.EXPRESS_MODE, null));

            List<ThingsFeature.OperationValue> operationValues  = new ArrayList<>();
            operationValues.add(ThingsFeature.OperationValue.ENERGY_SAVING);

            dios.addSupportedFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.IDLE, operationValues));

            Hashtable<String, ThingsFeature.Feature> hashTableRefrigerator = new Hashtable<>();
            Hashtable<String, ThingsFeature.Feature> hashTableFreezer = new Hashtable<>();

            ThingsFeature.Door door = new ThingsFeature.Door(false, ThingsFeature.DoorValue.CLOSE);
            ThingsFeature.Temperature temperature = new ThingsFeature.Temperature(
                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                    false,
                    new ThingsFeature.RangeValue(20, 0, 1, 3));

            hashTableRefrigerator.put(door.getId(), door);
            hashTableRefrigerator.put(temperature.getId(), temperature);

            // The same local names are reused for the freezer, and fresh objects are created so
            // the fridge table keeps its own entries.
            door = new ThingsFeature.Door(false, ThingsFeature.DoorValue.OPEN);
            temperature = new ThingsFeature.Temperature(
                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                    false,
                    new ThingsFeature.RangeValue(0, -30, 1, -19));

            hashTableFreezer.put(door.getId(), door);
            hashTableFreezer.put(temperature.getId(), temperature);

            ThingsDevice.ThingsSubDevice thingsSubDeviceRefrigerator = new ThingsDevice.ThingsSubDevice(
                    dios.getDeviceId(),
                    "fridge",
                    "Fridge",
                    ThingsModel.SubDeviceType.FRIDGE,
                    hashTableRefrigerator);

            ThingsDevice.ThingsSubDevice thingsSubDeviceFreezer = new ThingsDevice.ThingsSubDevice(
                    dios.getDeviceId(),
                    "freezer",
                    "Freezer",
                    ThingsModel.SubDeviceType.FREEZER,
                    hashTableFreezer);

            dios.addThingsSubDevice(thingsSubDeviceRefrigerator);
            dios.addThingsSubDevice(thingsSubDeviceFreezer);
        }

        sDeviceTable.put(dios.getDeviceId(), dios);


        ThingsDevice dios2 = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_DIOS_3a11",
                ThingsModel.DeviceType.REFRIGERATOR,
                "REFRIGERATOR2",
                "LGE_SMART_DIOS_3a11",
                "101",
                "LG DIOS 2");
        dios2.setIsRegistered(true);
        dios2.setIsRemote(true);
        dios2.setIsOnline(true);
        dios2.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        dios2.setDetailState(ThingsModel.DetailState.UNKNOWN);
        {
            dios2.addFeature(new ThingsFeature.Power(false, ThingsFeature.PowerValue.ON));
            dios2.addFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.RAPID_FREEZE, null));

            List<ThingsFeature.OperationValue> operationValues  = new ArrayList<>();
            operationValues.add(ThingsFeature.OperationValue.ENERGY_SAVING);

            dios2.addSupportedFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.IDLE, operationValues));

            Hashtable<String, ThingsFeature.Feature> hashTableRefrigerator = new Hashtable<>();
            Hashtable<String, ThingsFeature.Feature> hashTableFreezer = new Hashtable<>();
            Hashtable<String, ThingsFeature.Feature> hashTableConvertible = new Hashtable<>();

            ThingsFeature.Door door = new ThingsFeature.Door(false, ThingsFeature.DoorValue.OPEN);
            ThingsFeature.Temperature temperature = new ThingsFeature.Temperature(
                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                    false,
                    new ThingsFeature.RangeValue(20, 0, 1, 3));

            hashTableRefrigerator.put(door.getId(), door);
            hashTableRefrigerator.put(temperature.getId(), temperature);

            door = new ThingsFeature.Door(false, ThingsFeature.DoorValue.CLOSE);
            temperature = new ThingsFeature.Temperature(
                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                    false,
                    new ThingsFeature.RangeValue(0, -30, 1, -19));

            hashTableFreezer.put(door.getId(), door);
            hashTableFreezer.put(temperature.getId(), temperature);

            door = new ThingsFeature.Door(false, ThingsFeature.DoorValue.CLOSE);
            temperature = new ThingsFeature.Temperature(
                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                    false,
                    new ThingsFeature.RangeValue(20, 0, 1, 3));

            hashTableConvertible.put(door.getId(), door);
            hashTableConvertible.put(temperature.getId(), temperature);

            ThingsDevice.ThingsSubDevice thingsSubDeviceRefrigerator = new ThingsDevice.ThingsSubDevice(
                    dios2.getDeviceId(),
                    "fridge",
                    "Fridge",
                    ThingsModel.SubDeviceType.FRIDGE,
                    hashTableRefrigerator);

            ThingsDevice.ThingsSubDevice thingsSubDeviceFreezer = new ThingsDevice.ThingsSubDevice(
                    dios2.getDeviceId(),
                    "freezer",
                    "Freezer",
                    ThingsModel.SubDeviceType.FREEZER,
                    hashTableFreezer);

            ThingsDevice.ThingsSubDevice thingsSubDeviceConvertible = new ThingsDevice.ThingsSubDevice(
                    dios2.getDeviceId(),
                    "convertible",
                    "Convertible",
                    ThingsModel.SubDeviceType.CONVERTIBLE,
                    hashTableConvertible);

            dios2.addThingsSubDevice(thingsSubDeviceRefrigerator);
            dios2.addThingsSubDevice(thingsSubDeviceFreezer);
            dios2.addThingsSubDevice(thingsSubDeviceConvertible);
        }

        sDeviceTable.put(dios2.getDeviceId(), dios2);


        ThingsDevice dios3 = new ThingsDevice(ServiceType.SOLNOLIA,
                "LGE_SMART_DIOS_3a12",
                ThingsModel.DeviceType.REFRIGERATOR,
                "REFRIGERATOR3_fridge",
                "LGE_SMART_DIOS_3a12",
                "101",
                "LG DIOS 3");
        dios3.setIsRegistered(true);
        dios3.setIsRemote(true);
        dios3.setIsOnline(true);
        dios3.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        dios3.setDetailState(ThingsModel.DetailState.UNKNOWN);
        {
            // This device has no sub-devices, so door and temperature sit directly on the device.
            dios3.addFeature(new ThingsFeature.Power(false, ThingsFeature.PowerValue.ON));
            dios3.addFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.START, null));
            dios3.addFeature(new ThingsFeature.Door(false, ThingsFeature.DoorValue.CLOSE));
            dios3.addFeature(new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.TARGET_TEMP, false, new ThingsFeature.RangeValue(20, 0, 1, 4)));

            List<ThingsFeature.OperationValue> operationValues  = new ArrayList<>();
            operationValues.add(ThingsFeature.OperationValue.ENERGY_SAVING);

            dios3.addSupportedFeature(new ThingsFeature.Operation(false, ThingsFeature.OperationValue.IDLE, operationValues));
        }

        sDeviceTable.put(dios3.getDeviceId(), dios3);
    }

    /**
     * Feature ids that setConfiguration leaves untouched; every other feature follows the power
     * state.
     */
    private static class WhiteListID {
        private static final String POWER = "feature.power";
        private static final String TEMP_CURRENT = "feature.temp.0";
        private static final String BATTERY = "feature.battery";
        private static final String SCHEDULE_REMAIN = "feature.schedule.6";
    }

    public SolnoliaDummy() {
    }

    /**
     * Adds one unregistered local device built from DUMMY_SSID and notifies listeners. The
     * discovery flag is reset at the end, so isLocalDiscovery reads true only while this method
     * runs.
     */
    private void addLocalDevice() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addLocalDevice dummy: " + DUMMY_SSID);
        }

        ThingsDevice device = new ThingsDevice(ServiceType.SOLNOLIA,
                DUMMY_SSID,
                SolnoliaProductInfo.DeviceCode.getDeviceType(SolnoliaProductInfo.Ssid.getDeviceCode(DUMMY_SSID)),
                SolnoliaProductInfo.Ssid.getModelName(DUMMY_SSID),
                DUMMY_SSID,
                SolnoliaProductInfo.Ssid.getDeviceCode(DUMMY_SSID) + "",
                SolnoliaProductInfo.Ssid.getModelName(DUMMY_SSID));

        // The device is dropped without notifying anyone when no service type is set.
        if (device.getServiceType() == null) {
            return;
        }

        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);

        sDeviceTable.put(device.getDeviceId(), device);
        notiDeviceAdded(device);

        mIsDiscovered = false;
    }

    /**
     * Only a change to ON adds features, and only for AIRCON and AIR_PURIFIER. Turning off removes
     * nothing, so the added features stay on the device.
     */
    private void addOtherFeatures(ThingsDevice device, ThingsFeature.PowerValue powerValue) {
        if (device == null) {
            CLog.e(TAG, "addOtherFeatures null parameter");
            return;
        }

        if (powerValue == ThingsFeature.PowerValue.ON) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "addOtherFeatures turn on device: " + device.getDeviceId());
            }

            if (device.getDeviceType() == ThingsModel.DeviceType.AIRCON) {
                addedFeature(device, new ThingsFeature.Operation(
                        false,
                        ThingsFeature.OperationValue.AUTO,
                        null));
                addedFeature(device, new ThingsFeature.Temperature(
                        ThingsFeature.Temperature.Status.CURRENT_TEMP,
                        false,
                        new ThingsFeature.RangeValue(39, 11, 1, 27)));
                addedFeature(device, new ThingsFeature.Temperature(
                        ThingsFeature.Temperature.Status.TARGET_TEMP,
                        true,
                        new ThingsFeature.RangeValue(30, 18, 1, 24)));
                addedFeature(device, new ThingsFeature.Quality(
                        ThingsFeature.Quality.Status.TOTAL,
                        false,
                        new ThingsFeature.RangeValue(1000, 0, 1, 1)));
                addedFeature(device, new ThingsFeature.Humidity(
                        ThingsFeature.Humidity.Status.CURRENT_HUMI,
                        false,
                        new ThingsFeature.RangeValue(90, 35, 1, 40)));
                addedFeature(device, new ThingsFeature.Schedule(
                        ThingsFeature.Schedule.Status.OFF,
                        false,
                        new ThingsFeature.TimeValue(10, 0, 0)));
            } else if (device.getDeviceType() == ThingsModel.DeviceType.AIR_PURIFIER) {
                addedFeature(device, new ThingsFeature.Operation(
                        false,
                        ThingsFeature.OperationValue.AIR_CLEAN,
                        null));
                addedFeature(device, new ThingsFeature.Quality(
                        ThingsFeature.Quality.Status.TOTAL,
                        false,
                        new ThingsFeature.RangeValue(1000, 0, 1, 2)));
                addedFeature(device, new ThingsFeature.Quality(
                        ThingsFeature.Quality.Status.PM,
                        false,
                        new ThingsFeature.RangeValue(999, 0, 1, 28)));
                addedFeature(device, new ThingsFeature.Quality(
                        ThingsFeature.Quality.Status.ODOR,
                        false,
                        new ThingsFeature.RangeValue(1000, 0, 1, 1)));
                addedFeature(device, new ThingsFeature.Schedule(
                        ThingsFeature.Schedule.Status.OFF,
                        false,
                        new ThingsFeature.TimeValue(10, 0, 0)));
            }
        }
    }

    /**
     * Adds the feature to the device and notifies listeners with the parent device id.
     */
    private void addedFeature(ThingsDevice device, ThingsFeature.Feature feature) {
        if (device == null
                || feature == null) {
            return;
        }

        device.addFeature(feature);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(device.getServiceType(), device.getDeviceId(), feature);
        }
    }

    /**
     * Overwrites the existing table entry with the same key and sets power to OFF. Listeners are
     * not notified here; the caller does that.
     */
    private void changeToRemoteDevice(ThingsDevice device) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "changeToRemoteDevice dummy: " + DUMMY_SSID);
        }

        device.setIsRegistered(true);
        device.setIsRemote(true);
        device.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        device.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));

        sDeviceTable.put(device.getDeviceId(), device);
    }

    private void finishRegisterActivity(boolean result) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "finishRegisterActivity result: " + result);
        }

        RegistrationManager.getInstance().finishRegistration(ServiceType.SOLNOLIA, result);
    }

    private void notiDeviceAdded(@NonNull ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceAdded id: " + thingsDevice.getDeviceId()
                    + ", deviceType: " + thingsDevice.getDeviceType()
                    + ", name:" + thingsDevice.getName()
                    + ", modelName: " + thingsDevice.getModelName()
                    + ", modelCode: " + thingsDevice.getModelCode()
                    + ", isRemote: " + thingsDevice.isRemote()
                    + ", isLocal: " + thingsDevice.isLocal());
        }

        if (mListener != null) {
            mListener.onDeviceAdded(ServiceType.SOLNOLIA, thingsDevice);
        }
    }

    private void notiDeviceUpdated(@NonNull ThingsDevice thingDevice) {
        if (thingDevice == null) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated thingDevice: " + thingDevice.getDeviceId());
        }

        if (mListener != null) {
            mListener.onDeviceUpdated(ServiceType.SOLNOLIA, thingDevice);
        }
    }

    /**
     * Listeners hear of a removal only when the id was actually present.
     */
    private void removeDevice(@NonNull String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "removeDevice null parameter");
            return;
        }

        ThingsDevice device = sDeviceTable.get(deviceId);

        if (device == null) {
            return;
        }

        sDeviceTable.remove(deviceId);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        if (mListener != null) {
            mListener.onDeviceRemoved(ServiceType.SOLNOLIA, deviceId);
        }
    }

    /**
     * Marks all features configurable when power is ON and not configurable otherwise, except the
     * ids listed in WhiteListID. An unknown device id does nothing.
     */
    private void setConfiguration(String deviceId, ThingsFeature.PowerValue powerValue) {
        if (deviceId == null) {
            CLog.e(TAG, "setConfiguration null parameter deviceId: " + deviceId);
            return;
        }

        ThingsDevice device = sDeviceTable.get(deviceId);

        if (device == null) {
            return;
        }

        boolean config = (powerValue == ThingsFeature.PowerValue.ON);

        for (ThingsFeature.Feature feature: device.getFeatures().values()) {
            if (feature.getId().equals(WhiteListID.POWER)
                    || feature.getId().equals(WhiteListID.TEMP_CURRENT)
                    || feature.getId().equals(WhiteListID.BATTERY)
                    || feature.getId().equals(WhiteListID.SCHEDULE_REMAIN)) {
                continue;
            }

            feature.setConfigurable(config);
        }
    }

    /**
     * The current Wi-Fi access point info is handed to the registration screen; a null handler or
     * device ends the method before anything starts.
     */
    private void startRegisterActivity(final ControlHandler controlHandler,
            ThingsDevice device, final ComponentName component, RegistrationManager.IRegistration listener) {
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "startRegisterActivity invalid parameter");
            return;
        }

        LmsUiModel.RegistrationInfo registrationInfo = new LmsUiModel.RegistrationInfo();
        registrationInfo.apInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRegisterActivity apinfo: " + registrationInfo.apInfo);
        }

        RegistrationManager.getInstance().startRegistration(mContext, device, registrationInfo, component, listener);
    }

    /**
     * Changes the stored feature object in place and notifies listeners only when its value really
     * changed. The id is the device or sub-device id reported to listeners, which may differ from
     * device.getDeviceId().
     */
    private void updateFeature(@NonNull ThingsDevice device, String id,
            @NonNull ThingsFeature.Feature feature, @NonNull ThingsFeature.Feature newFeature) {
        if (device == null
                || id == null
                || feature == null
                || newFeature == null) {
            CLog.e(TAG, "updateFeature null parameter device: " + device + ", deviceId: " + id
                    + ", existFeature: " + feature + ", updatedFeature: " + newFeature);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateFeature device: " + device.getDeviceId() +  ", deviceId: " + id
                    + ", feature: " + feature.getId() + ", value: "+ feature.getValue()
                    + " -> " + newFeature.getValue());
        }

        boolean updated = false;

        // The new feature is cast to the stored feature's class, so both must be the same kind; a
        // mismatch throws ClassCastException, which control catches and reports as UNKNOWN.
        if (feature instanceof ThingsFeature.Power) {
            ThingsFeature.Power existPower = (ThingsFeature.Power) feature;
            ThingsFeature.Power power = (ThingsFeature.Power) newFeature;

            // Values are compared through their raw getValue, so an equal request changes nothing
            // and sends no update.
            if (existPower.getValue().getValue() != power.getValue().getValue()) {
                existPower.setValue(power.getValue());
                // Turning power on also adds the device-type extra features, each of which
                // notifies listeners on its own before this Power update is sent.
                addOtherFeatures(device, power.getValue());
                updated = true;
            }
        } else if (feature instanceof ThingsFeature.RemoteControl) {
            ThingsFeature.RemoteControl existRemoteControl = (ThingsFeature.RemoteControl) feature;
            ThingsFeature.RemoteControl remoteControl = (ThingsFeature.RemoteControl) newFeature;

            if (existRemoteControl.getValue().getValue() != remoteControl.getValue().getValue()) {
                existRemoteControl.setValue(remoteControl.getValue());
                updated = true;
            }
        } else if (feature instanceof ThingsFeature.Temperature) {
            ThingsFeature.Temperature existTemperature = (ThingsFeature.Temperature) feature;
            ThingsFeature.Temperature temperature = (ThingsFeature.Temperature) newFeature;

            if (existTemperature.getValue().getValue() != temperature.getValue().getValue()) {
                existTemperature.setValue(temperature.getValue());
                updated = true;
            }
        } else if (feature instanceof ThingsFeature.Operation) {
            ThingsFeature.Operation existOperation = (ThingsFeature.Operation) feature;
            ThingsFeature.Operation operation = (ThingsFeature.Operation) newFeature;

            // For an Operation the stored availableValues list is changed in place and then set
            // back. Only START and PAUSE toggle each other: current START with [PAUSE], request
            // PAUSE, and the list becomes [START]. Any other accepted value leaves the list empty,
            // so no later change is accepted.
            if (existOperation.getValue().getValue() != operation.getValue().getValue()) {
                List<ThingsFeature.OperationValue> availableValues = existOperation.getAvailableValues();

                // A requested value outside the available list ends the update with no
                // notification, yet control still reports SUCCESS.
                if (availableValues == null
                        || !availableValues.contains(operation.getValue())) {
                    CLog.e(TAG, "updateFeature unavailable status: " + operation.getValue());
                    return;
                }

                availableValues.clear();
                if (operation.getValue() == ThingsFeature.OperationValue.START) {
                    availableValues.add(ThingsFeature.OperationValue.PAUSE);
                } else if (operation.getValue() == ThingsFeature.OperationValue.PAUSE) {
                    availableValues.add(ThingsFeature.OperationValue.START);
                }

                existOperation.setValue(operation.getValue());
                existOperation.setAvailableValues(availableValues);
                updated = true;
            }
        }

        if (mListener != null
                && updated) {
            mListener.onDeviceFeatureUpdated(device.getServiceType(), id, feature);
        }
    }

    private void updateRegisterActivity(ThingsDevice device, LmsUiModel.RegistrationStep step) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateRegisterActivity step: " + step.step);
        }

        RegistrationManager.getInstance().updateRegistration(ServiceType.SOLNOLIA, step);
    }

    /**
     * Sends a feature update without changing the device; null arguments are ignored.
     */
    private void updatedFeature(ThingsDevice device, ThingsFeature.Feature feature) {
        if (device == null
                || feature == null) {
            return;
        }

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(device.getServiceType(), device.getDeviceId(), feature);
        }
    }

    @Override
    public void active(ControlHandler controlHandler) {

    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (controlHandler == null) {
            CLog.e(TAG, "control controlHandler is null");
            return;
        }

        ControlReason resultReason = ControlReason.UNKNOWN;

        // The finally block calls finish on every path, including the early returns, so the
        // handler always gets exactly one result; a null deviceId or feature ends with UNKNOWN.
        try {
            if (deviceId == null || feature == null) {
                CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
                return;
            }

            // The configurable flag of the incoming feature is checked, not that of the stored
            // one.
            if (!feature.isConfigurable()) {
                CLog.w(TAG, "control feature not configurable");
                resultReason = ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }

            // Sub-device ids resolve to their parent id here, because the table is keyed only by
            // parent ids and sub-devices live inside their parent.
            ThingsDevice device = sDeviceTable.get(ThingsDevice.ThingsSubDevice.getThingsDeviceId(deviceId));

            if (device == null) {
                CLog.w(TAG, "control device not founded deviceId: " + deviceId);
                resultReason = ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            String subDeviceId = null;
            ThingsFeature.Feature preFeature = null;
            // For a sub-device id the feature is looked up in that sub-device's own table, and the
            // sub-device id is what listeners receive; otherwise the plain device id is used.
            if (ThingsDevice.ThingsSubDevice.getSubId(deviceId) != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "control thingsSubDevice id: " + deviceId);
                }

                ThingsDevice.ThingsSubDevice thingsSubDevice = device.getThingsSubDevices(deviceId);
                if (thingsSubDevice != null) {
                    subDeviceId = thingsSubDevice.getDeviceId();
                    preFeature = thingsSubDevice.getFeatures().get(feature.getId());
                }
            } else {
                subDeviceId = deviceId;
                preFeature = device.getFeatures().get(feature.getId());
            }

            // A missing preFeature (unknown sub-device or feature id) is reported as not supported.
            if (preFeature == null) {
                CLog.w(TAG, "control not supported feature: " + feature);
                resultReason = ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }

            updateFeature(device, subDeviceId, preFeature, feature);

            resultReason = ControlReason.SUCCESS;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            resultReason = ControlReason.UNKNOWN;
        } finally {
            controlHandler.finish(resultReason);
        }
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        return sDeviceTable.get(deviceId);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }
        // Returns a copy, so callers may change the list without touching the table.
        return new ArrayList<ThingsDevice>(sDeviceTable.values());
    }

    @Override
    public ThingsAccount getAccount() {
        return null;
    }

    @Override
    public void inactive(ControlHandler controlHandler) {

    }

    @Override
    public void initialize(Context context, IThingsListener listener) {
        // A second initialize is ignored while a context is held; terminate clears the context and
        // allows it again.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        mContext = context;
        mListener = listener;

        mIsDiscovered = false;

        // The worker handler and looper are assigned on the new thread once it starts, so they
        // stay null until then.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * True for any id in the shared table, including a device added by local discovery.
     */
    public boolean isDummy(String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isDummy deviceId: " + deviceId);
        }

        return sDeviceTable.containsKey(deviceId);
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery " + mIsDiscovered);
        }

        return mIsDiscovered;
    }

    @Override
    public boolean isLogin() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void login(ControlHandler controlHandler) {

    }

    @Override
    public void logout(ControlHandler controlHandler) {

    }

    /**
     * Runs the whole simulated registration on the caller's thread and blocks until the screen
     * answers, is cancelled or times out.
     */
    @Override
    public void registerDevice(final ControlHandler controlHandler, String deviceId, final ComponentName component) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDummyDevice solnolia dummy device: " + deviceId);
        }

        // Callbacks from the registration screen; each releases the matching waitPrepare in the
        // flow below, and onCancel cancels the handler so the flow returns early.
        RegistrationManager.IRegistration registrationListener = new RegistrationManager.IRegistration() {
            @Override
            public void onCreate() {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "RegistrationListener onCreate");
                }

                controlHandler.notifyPrepare("startRegister");
            }

            @Override
            public void onLoginResult() {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "RegistrationListener onLoginResult");
                }

                controlHandler.notifyPrepare("login");
            }

            @Override
            public void onReady(Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "RegistrationListener onReady" + object);
                }

                if (object != null && object instanceof LmsUiModel.RegistrationPrepareInfo) {
                    LmsUiModel.RegistrationPrepareInfo info = (LmsUiModel.RegistrationPrepareInfo) object;

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "RegistrationListener ready data: " + info.apInfo);
                    }
                }

                controlHandler.notifyPrepare("updateRegister");
            }

            @Override
            public void onCancel() {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "RegistrationListener onCancel");
                }

                controlHandler.cancel();
            }

            @Override
            public void onDestroy() {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "RegistrationListener onDestroy");
                }
            }
        };

        ControlReason resultReason = ControlReason.UNKNOWN;
        LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();

        try {
            ThingsDevice device = sDeviceTable.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "registerDevice device not founded deviceId: " + deviceId);
                resultReason = ControlReason.DEVICE_NOT_FOUND;
                return;
            }
            startRegisterActivity(controlHandler, device, component, registrationListener);

            // Each step waits up to a week for the registration screen to answer
            controlHandler.waitPrepare(DateUtils.DAY_IN_MILLIS * 7, "startRegister");
            if (controlHandler.isCanceled()
                    || controlHandler.isFinished()) {
                return;
            }

            // The login wait is skipped when already logged in. The second check below turns a
            // login that still failed after the wait into LOGIN_FAIL.
            if (!AccountManager.getInstance().isLogin(sSolnoliaAccountType)) {
                CLog.w(TAG, "registerDevice device not login");
                controlHandler.waitPrepare(DateUtils.DAY_IN_MILLIS * 7, "login");
            }

            if (controlHandler.isCanceled()
                    || controlHandler.isFinished()) {
                return;
            }

            if (!AccountManager.getInstance().isLogin(sSolnoliaAccountType)) {
                resultReason = ControlReason.LOGIN_FAIL;
                return;
            }

            // The fixed sleeps pace the simulated registration so each step stays visible on
            // screen for a few seconds; an interrupt is only logged and the flow goes on.
            try {
                Thread.sleep(DateUtils.SECOND_IN_MILLIS * 3);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }

            controlHandler.waitPrepare(DateUtils.DAY_IN_MILLIS * 7, "updateRegister");
            if (controlHandler.isCanceled()
                    || controlHandler.isFinished()) {
                return;
            }

            try {
                Thread.sleep(DateUtils.SECOND_IN_MILLIS * 5);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
            // Steps 4 and 5 are pushed to the registration screen in this order, about five
            // seconds apart.
            registrationStep.step = 4;
            updateRegisterActivity(device, registrationStep);

            try {
                Thread.sleep(DateUtils.SECOND_IN_MILLIS * 5);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
            registrationStep.step = 5;
            updateRegisterActivity(device, registrationStep);

            try {
                Thread.sleep(DateUtils.SECOND_IN_MILLIS * 5);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }

            // The local discovery entry is turned into a registered remote device under the same
            // key, so it replaces the entry instead of adding a second one.
            changeToRemoteDevice(device);
            notiDeviceUpdated(device);

            resultReason = ControlReason.SUCCESS;
        } catch (Exception e) {
            resultReason = ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            controlHandler.finish(resultReason);
            finishRegisterActivity((resultReason == ControlReason.SUCCESS));
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String name) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDevice deviceId: " + deviceId + ", alias: " + name);
        }

        ControlReason resultReason = ControlReason.UNKNOWN;

        try {
            ThingsDevice device = sDeviceTable.get(deviceId);

            if (device == null) {
                CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId);
                resultReason = ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            // Name and alias are set to the same value; a null name is stored as is.
            device.setName(name);
            device.setAlias(name);
            notiDeviceUpdated(device);
            resultReason = ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(resultReason);
        }
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery isDiscovered: " + mIsDiscovered);
        }

        // Set before addLocalDevice, which resets it to false once the device has been added.
        mIsDiscovered = true;

        addLocalDevice();

        controlHandler.finish(ControlReason.SUCCESS);
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery isDiscovered: " + mIsDiscovered);
        }

        mIsDiscovered = false;

        controlHandler.finish(ControlReason.SUCCESS);
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // The looper is quit only when the handler has been created; the context and listener are
        // cleared last so later notifications go nowhere.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        mIsDiscovered = false;
        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        ControlReason resultReason = ControlReason.UNKNOWN;

        try {

            ThingsDevice device = sDeviceTable.get(deviceId);

            if (device == null) {
                CLog.w(TAG, "unregisterDevice device not founded deviceId: " + deviceId);
                resultReason = ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            // The existence check above means removeDevice always finds and removes the entry and
            // notifies listeners.
            removeDevice(deviceId);

            resultReason = ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(resultReason);
        }
    }
}
