package com.lge.lms.things.service.solnolia.t20.model;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class SolnoliaModelLaundryStatus {
    public static final String TAG = "SolnoliaModelLaundryStatus";

    public static List<ThingsFeature.Feature> getFeaturesFromModelJson(JsonObject mainObject) {
        return null;
    }

    /**
     * Builds the main unit's features from the washerDryer object. Each field is read only when
     * present, so a feature absent from the snapshot is left out of the list rather than reset.
     */
    private static ArrayList<ThingsFeature.Feature> convertMainLaundryFeature(JsonObject snapObject) {
        ArrayList<ThingsFeature.Feature> features = new ArrayList<ThingsFeature.Feature>();

        if (!JsonHelper.isNull(snapObject, "remoteStart")) {
            String remoteState = JsonHelper.getString(snapObject, "remoteStart");
            // A remoteStart string that matches neither known state is reported as OFF.
            ThingsFeature.PowerValue remoteValue = ThingsFeature.PowerValue.OFF;
            if (SolnoliaModel.Laundry.RemoteState.REMOTE_START_OFF.equals(SolnoliaModel.Laundry.RemoteState.getInstance(remoteState))) {
                remoteValue = ThingsFeature.PowerValue.OFF;
            } else if (SolnoliaModel.Laundry.RemoteState.REMOTE_START_ON.equals(SolnoliaModel.Laundry.RemoteState.getInstance(remoteState))) {
                remoteValue = ThingsFeature.PowerValue.ON;
            }

            ThingsFeature.RemoteControl remoteControl = new ThingsFeature.RemoteControl(false, remoteValue);
            features.add(remoteControl);
        }

        if (!JsonHelper.isNull(snapObject, "state")) {
            String stateValue = JsonHelper.getString(snapObject, "state");
            SolnoliaModel.Laundry.StateValue theState = SolnoliaModel.Laundry.StateValue.getInstance(stateValue);
            // An unrecognised state adds neither Operation nor Power, so the previously stored
            // values are left as they were.
            if (SolnoliaModel.Laundry.StateValue.UNKNOWN.equals(theState)) {
                // ignore this state
            } else {
                ThingsFeature.PowerValue powerStatus = ThingsFeature.PowerValue.OFF;
                // A powered-off unit still reports an Operation feature, set to IDLE, alongside
                // Power OFF.
                if (SolnoliaModel.Laundry.StateValue.POWEROFF.equals(theState)) {
                    powerStatus = ThingsFeature.PowerValue.OFF;
                    features.add(new ThingsFeature.Operation(true, ThingsFeature.OperationValue.IDLE, Arrays.asList(
                            ThingsFeature.OperationValue.IDLE,
                            ThingsFeature.OperationValue.START, ThingsFeature.OperationValue.PAUSE,
                            ThingsFeature.OperationValue.STOP,
                            ThingsFeature.OperationValue.ANTI_CREASE,
                            ThingsFeature.OperationValue.COMPLETE)));
                } else {
                    powerStatus = ThingsFeature.PowerValue.ON;
                    // Any state other than POWEROFF or UNKNOWN means the power is ON. The
                    // operation falls back to IDLE when the state has no operation mapping.
                    ThingsFeature.OperationValue operStatus = SolnoliaModelCommon.convertLaundryOperationValue(theState);
                    if (operStatus == null) {
                        operStatus = ThingsFeature.OperationValue.IDLE;
                    }
                    features.add(new ThingsFeature.Operation(true, operStatus, Arrays.asList(
                            ThingsFeature.OperationValue.IDLE,
                            ThingsFeature.OperationValue.START, ThingsFeature.OperationValue.PAUSE,
                            ThingsFeature.OperationValue.STOP,
                            ThingsFeature.OperationValue.ANTI_CREASE,
                            ThingsFeature.OperationValue.COMPLETE)));
                }
                features.add(new ThingsFeature.Power(false, powerStatus));
            }
        }

        // hour is optional; -1 when absent
        if (!JsonHelper.isNull(snapObject, "initialTimeMinute")) {
            int powerOnHour = -1;
            if (!JsonHelper.isNull(snapObject, "initialTimeHour")) {
                powerOnHour = JsonHelper.getInt(snapObject, "initialTimeHour");
            }

            int powerOnMinute = JsonHelper.getInt(snapObject, "initialTimeMinute");
            // A schedule is added when either part is non-negative. A missing hour stays at -1 and
            // is passed through. For example, no hour with 30 minutes gives TimeValue(-1, 30, 0).
            if (powerOnHour >= 0 || powerOnMinute >= 0) {
                features.add(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ALL, false,
                        new ThingsFeature.TimeValue(powerOnHour, powerOnMinute, 0)));
            }
        }

        if (!JsonHelper.isNull(snapObject, "remainTimeMinute")) {
            int powerOffHour = -1;
            if (!JsonHelper.isNull(snapObject, "remainTimeHour")) {
                powerOffHour = JsonHelper.getInt(snapObject, "remainTimeHour");
            }
            int powerOffMinute = JsonHelper.getInt(snapObject, "remainTimeMinute");
            // Same rule as the initial time. Hour 1 with minute 5 gives TimeValue(1, 5, 0). A
            // missing hour with minute 0 still counts, because 0 is non-negative.
            if (powerOffHour >= 0 || powerOffMinute >= 0) {
                features.add(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false,
                        new ThingsFeature.TimeValue(powerOffHour, powerOffMinute, 0)));
            }
        }

        return features;
    }

    /**
     * Only the presence of miniState matters here, not its value.
     */
    private static final boolean isContainMiniLaundry(JsonObject snapObject) {
        if (!JsonHelper.isNull(snapObject, "miniState"))
            return true;
        else
            return false;
    }

    private static ArrayList<ThingsFeature.Feature> convertMiniLaundryFeature(JsonObject snapObject) {
        // A null snapshot yields null rather than an empty list. The caller checks for this.
        if (snapObject == null)
            return null;
        ArrayList<ThingsFeature.Feature> features = new ArrayList<ThingsFeature.Feature>();

        if (!JsonHelper.isNull(snapObject, "miniRemoteStart")) {
            String remoteState = JsonHelper.getString(snapObject, "miniRemoteStart");
            ThingsFeature.PowerValue remoteValue = ThingsFeature.PowerValue.OFF;
            if (SolnoliaModel.Laundry.RemoteState.REMOTE_START_OFF.equals(SolnoliaModel.Laundry.RemoteState.getInstance(remoteState))) {
                remoteValue = ThingsFeature.PowerValue.OFF;
            } else if (SolnoliaModel.Laundry.RemoteState.REMOTE_START_ON.equals(SolnoliaModel.Laundry.RemoteState.getInstance(remoteState))) {
                remoteValue = ThingsFeature.PowerValue.ON;
            }

            ThingsFeature.RemoteControl remoteControl = new ThingsFeature.RemoteControl(false, remoteValue);
            features.add(remoteControl);
        }

        if (!JsonHelper.isNull(snapObject, "miniState")) {
            String stateValue = JsonHelper.getString(snapObject, "miniState");
            SolnoliaModel.Laundry.StateValue theState = SolnoliaModel.Laundry.StateValue.getInstance(stateValue);
            if (SolnoliaModel.Laundry.StateValue.UNKNOWN.equals(theState)) {
                // ignore this state
            } else {
                ThingsFeature.PowerValue powerStatus = ThingsFeature.PowerValue.OFF;
                if (SolnoliaModel.Laundry.StateValue.POWEROFF.equals(theState)) {
                    powerStatus = ThingsFeature.PowerValue.OFF;
                    features.add(new ThingsFeature.Operation(true, ThingsFeature.OperationValue.IDLE, Arrays.asList(
                            ThingsFeature.OperationValue.IDLE,
                            ThingsFeature.OperationValue.START, ThingsFeature.OperationValue.PAUSE,
                            ThingsFeature.OperationValue.STOP,
                            ThingsFeature.OperationValue.ANTI_CREASE,
                            ThingsFeature.OperationValue.COMPLETE)));
                } else {
                    powerStatus = ThingsFeature.PowerValue.ON;
                    ThingsFeature.OperationValue operStatus = SolnoliaModelCommon.convertLaundryOperationValue(theState);
                    if (operStatus == null) {
                        operStatus = ThingsFeature.OperationValue.IDLE;
                    }
                    features.add(new ThingsFeature.Operation(true, operStatus, Arrays.asList(
                            ThingsFeature.OperationValue.IDLE,
                            ThingsFeature.OperationValue.START, ThingsFeature.OperationValue.PAUSE,
                            ThingsFeature.OperationValue.STOP,
                            ThingsFeature.OperationValue.ANTI_CREASE,
                            ThingsFeature.OperationValue.COMPLETE)));
                }
                features.add(new ThingsFeature.Power(false, powerStatus));
            }
        }

        // The mini unit reports time as total minutes, so the whole value goes into the minute
        // slot with hour 0. For example, 95 gives TimeValue(0, 95, 0), not 1:35.
        if (!JsonHelper.isNull(snapObject, "miniInitialTime")) {
            int initialTime = JsonHelper.getInt(snapObject, "miniInitialTime");
            // Negative values are skipped, so no schedule is reported for them.
            if (initialTime >= 0) {
                features.add(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ALL, false,
                        new ThingsFeature.TimeValue(0, initialTime, 0)));
            }
        }

        if (!JsonHelper.isNull(snapObject, "miniRemainTime")) {
            int remainTime = JsonHelper.getInt(snapObject, "miniRemainTime");
            if (remainTime >= 0) {
                features.add(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false,
                        new ThingsFeature.TimeValue(0, remainTime, 0)));
            }
        }

        return features;
    }

    /**
     * A snapshot counts as available only when washerDryer holds both state and remoteStart.
     * Either one missing makes it unavailable.
     */
    public static boolean isAvailable(JsonObject snapshot) {
        if (snapshot == null) {
            CLog.w(TAG, "isAvailable snapshot is null");
            return false;
        }
        // A snapshot without a washerDryer object is treated as unavailable, the same as a null
        // snapshot.
        JsonObject mainSnapshot = JsonHelper.getJsonObject(snapshot, "washerDryer");
        if (mainSnapshot == null)
            return false;

        if (!JsonHelper.isNull(mainSnapshot, "state") && !JsonHelper.isNull(mainSnapshot, "remoteStart")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if at least one feature of the device or its sub-devices changed in this
     * snapshot.
     */
    public static boolean setFeatures(ThingsDevice device, JsonObject snapObject, long snapshotTime, IThingsListener listener) {
        JsonObject mainSnapshot = JsonHelper.getJsonObject(snapObject, "washerDryer");
        ArrayList<ThingsFeature.Feature> features = convertMainLaundryFeature(mainSnapshot);
        // A non-null miniState decides the layout. Without it, features go straight onto the
        // device. With it, they go onto the "main" and "mini" sub-devices.
        boolean isContainMiniLaundry = isContainMiniLaundry(mainSnapshot);
        boolean isUpdated = false;
        boolean isUpdate = false;
        if (!isContainMiniLaundry) {
            if (features == null) {
            } else {
                for (ThingsFeature.Feature feature : features) {
                    isUpdate = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, feature, snapshotTime, listener);
                    // isUpdated is sticky: once any feature reports a change, it stays true.
                    // updateFeature runs before the check, so every feature in the list is always
                    // applied.
                    if (isUpdate || isUpdated)
                        isUpdated = true;
                }
            }
        } else {
            // The main features are keyed by the "main" sub-device id rather than the device id,
            // so they stay separate from the mini unit's features.
            String subDeviceId = ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "main");
            ThingsDevice.ThingsSubDevice mainDevice = device.getThingsSubDevices(subDeviceId);
            // Creates the sub-device with an empty feature table on first use, so the
            // updateFeature calls below have a target. Later snapshots reuse it.
            if (mainDevice == null) {
                device.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(device.getDeviceId(), "main", "Main", ThingsModel.SubDeviceType.MAIN, new Hashtable<String, ThingsFeature.Feature>()));
            }
            if (features == null) {
            } else {
                for (ThingsFeature.Feature feature : features) {
                    isUpdate = SolnoliaModelCommon.updateFeature(subDeviceId, device, feature, snapshotTime, listener);
                    if (isUpdate || isUpdated)
                        isUpdated = true;
                }
            }
            // subDeviceId is reassigned here, so the updates in the loop below go to "mini" and
            // not "main".
            subDeviceId = ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "mini");
            ThingsDevice.ThingsSubDevice miniDevice = device.getThingsSubDevices(subDeviceId);
            if (miniDevice == null) {
                device.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(device.getDeviceId(), "mini", "Mini", ThingsModel.SubDeviceType.MINI, new Hashtable<String, ThingsFeature.Feature>()));
            }
            // Reads the mini fields from the same washerDryer object as the main unit. The
            // features list is replaced, not appended to.
            features = convertMiniLaundryFeature(mainSnapshot);
            // convertMiniLaundryFeature returns null only when the snapshot object is null. In
            // that case no mini feature is applied, but the sub-device still exists.
            if (features != null) {
                for (ThingsFeature.Feature feature : features) {
                    isUpdate = SolnoliaModelCommon.updateFeature(subDeviceId, device, feature, snapshotTime, listener);
                    if (isUpdate || isUpdated)
                        isUpdated = true;
                }
            }
        }
        return isUpdated;
    }
}
