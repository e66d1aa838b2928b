package com.lge.lms.things.service.solnolia.t20.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * ThingsFearues 설정 기준
 * 	- reservation의 Status
 * 	    airState.reservation.sleepTime : SLEEP
 * 	    airState.reservation.targetTimeToStart : ON
 * 	    airState.reservation.targetTimeToStop : OFF
 * 	- 시간
 * 	    airState.reservation.targetTimeToStart / 60 시간
 * 	    airState.reservation.targetTimeToStart % 60 분
 * 	- Temperature status
 * 	    CURRENT_TEMP - airState.tempState.current
 * 	    TARGET_TEMP - airState.tempState.target
 * 	    - 단위
 * 	        airState.tempState.unit = 1: 섭씨
 * 	        airState.tempState.unit = 0: 화씨
 *
 *  - Power
 *      airState.operation = 1: on
 *      airState.operation = 0: off
 *      airState.operation = 2: on
 *      airState.operation = 256: on
 *      airState.operation = 257: on
 *
 *  - Operation
 *      opMode 참고
 *
 *  - Quality
 *      airState.quality.PM2 - 0 ~ 999
 *      airState.quality.overall - 1 ~ 4
 *      airState.quality.odor
 *
 *  - Humidity
 *      airState.humidity.current - 35 ~ 90
 *
 *  - Error
 *      airState.filterMngStates.desorption
 * </pre>
 */

public class SolnoliaModelAirStatus {
    public static final String TAG = "SolnoliaModelAirStatus";

    /**
     * Builds the list of features a model supports from its model JSON, which is read from the
     * "Value" object of the snapshot. Sections whose keys are missing add nothing, so the list may
     * be empty.
     */
    public static List<ThingsFeature.Feature> getFeaturesFromModelJson(JsonObject snapshot) {
        List<ThingsFeature.Feature> featuresList = new ArrayList<>();

        JsonObject modelObject = JsonHelper.getJsonObject(snapshot, "Value");;

        // operation/opMode
        String operationKey = "support.airState.opMode";
        List<ThingsFeature.OperationValue> operationValueList = new ArrayList<>();
        if (!JsonHelper.isNull(modelObject, operationKey)) {
            JsonObject featureObject = JsonHelper.getJsonObject(modelObject, operationKey);
            if (!JsonHelper.isNull(featureObject, "value_mapping")) {
                JsonObject valueMappingObject =  JsonHelper.getJsonObject(featureObject, "value_mapping");
                if (valueMappingObject != null) {
                    for (SolnoliaModel.AirSolution.DataKey.Opmode.Value supportValue : SolnoliaModel.AirSolution.DataKey.Opmode.Value.values()) {
                        int opModeValue = supportValue.getValue();
                        if (valueMappingObject.has(String.valueOf(opModeValue))) {
                            if (opModeValue > 0) {
                                // Model JSON mode keys run one above the value
                                // convertOperationValueForAir expects, so a key of 1 becomes 0
                                // before conversion; a key of 0 or below is never added.
                                opModeValue = opModeValue -1;
                                ThingsFeature.OperationValue operationValue = SolnoliaModelCommon.convertOperationValueForAir(opModeValue);
                                operationValueList.add(operationValue);
                            }
                        }
                    }
                    // Operation is added only when at least one mode maps, so a model without any
                    // usable opMode key gets no operation feature.
                    if (!operationValueList.isEmpty()) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "getFeaturesFromModelJson opMode supportValues: " + operationValueList);
                        }
                        ThingsFeature.Operation operation = new ThingsFeature.Operation(false, ThingsFeature.OperationValue.IDLE, operationValueList);
                        featuresList.add(operation);
                    }
                }
            }
        }

        // schedule/reserve
        String reservationKey = "support.reserve";
        List<ThingsFeature.Schedule.Status> supportedStatus = new ArrayList<>();
        if (!JsonHelper.isNull(modelObject, reservationKey)) {
            JsonObject featureObject = JsonHelper.getJsonObject(modelObject, reservationKey);
            if (!JsonHelper.isNull(featureObject, "value_mapping")) {
                JsonObject valueMappingObject =  JsonHelper.getJsonObject(featureObject, "value_mapping");
                if (valueMappingObject != null) {
                    for (SolnoliaModel.AirSolution.DataKey.Reservation.Value supportValue : SolnoliaModel.AirSolution.DataKey.Reservation.Value.values()) {
                        int reservationValue = supportValue.getValue();
                        if (valueMappingObject.has(String.valueOf(reservationValue))) {
                            ThingsFeature.Schedule.Status status = SolnoliaModelCommon.convertReservation(reservationValue);
                            // Reservation codes that convert to UNKNOWN are dropped.
                            if (status != ThingsFeature.Schedule.Status.UNKNOWN) {
                                supportedStatus.add(status);
                                // One Schedule feature is added for each supported reservation
                                // status, with a zero time, since the model JSON holds no times.
                                ThingsFeature.Schedule reservation = new ThingsFeature.Schedule(status, false, new ThingsFeature.TimeValue(0,0,0));
                                featuresList.add(reservation);

                            }
                        }
                    }
                    if (!supportedStatus.isEmpty()) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "getFeaturesFromModelJson reserve supportValues: " + supportedStatus);
                        }
                    }

                }
            }
        }


        // Temperature
        String unitKey = "support.airState.tempState.unit";
        if (!JsonHelper.isNull(modelObject, unitKey)) {
            JsonObject unitObject = JsonHelper.getJsonObject(modelObject, unitKey);
            if (!JsonHelper.isNull(unitObject, "value_mapping")) {
                // Target temperature
                featuresList.add(new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.TARGET_TEMP, true, new ThingsFeature.RangeValue(0,0,0,0)));

            }
        }
        return featuresList;
    }

    /**
     * A snapshot counts as this air type when any top-level key starts with "airState"; null or a
     * snapshot without such a key gives false.
     */
    public static boolean isAvailable(JsonObject snapshot) {
        if (snapshot == null) {
            CLog.w(TAG, "isAvailable snapshot is null");
            return false;
        }

        boolean isAvailable = false;

        Set<Map.Entry<String, JsonElement>> entry = snapshot.entrySet();
        Iterator<Map.Entry<String, JsonElement>> iterator = entry.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonElement> val = iterator.next();
            String key = val.getKey();
            if (key.startsWith("airState")) {
                isAvailable = true;
                break;
            }
        }

        return isAvailable;
    }

    /**
     * Turns one status report into feature updates and returns true when any update reported a
     * change. Power is handled first because its stored value decides whether the rest are
     * skipped.
     */
    public static boolean setFeatures(ThingsDevice device, JsonObject status, long generation, IThingsListener listener) {
        boolean result = false;

        if (!JsonHelper.isNull(status, "airState.operation")) {
            int operationValue = JsonHelper.getInt(status, "airState.operation");

            // A negative operation value sends no power update, and the stored power state then
            // decides whether the remaining features are skipped.
            if (operationValue >= 0) {
                ThingsFeature.PowerValue powerValue;
                switch (operationValue) {
                    case 1:
                    case 2:
                    case 256:
                    case 257:
                        powerValue = ThingsFeature.PowerValue.ON;
                        break;
                    case 0:
                    // Any operation value not listed, including unknown non-negative codes, is
                    // treated as OFF.
                    default :
                        powerValue = ThingsFeature.PowerValue.OFF;
                        break;
                }
                ThingsFeature.Power power = new ThingsFeature.Power(true, powerValue);
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, power, generation, listener);
            }
        }

        // if power == off, skip update feature
        ThingsFeature.Power power = (ThingsFeature.Power) device.getFeatures().get("feature.power");
        if (power != null && power.getValue() == ThingsFeature.PowerValue.OFF) {
            return result;
        }

        if (!JsonHelper.isNull(status, "airState.opMode")) {
            int opMode = JsonHelper.getInt(status, "airState.opMode");
            if (opMode >= 0) {
                // The live status opMode is converted without the minus-one shift used for the
                // model JSON keys in getFeaturesFromModelJson.
                ThingsFeature.Operation operation = new ThingsFeature.Operation(false, SolnoliaModelCommon.convertOperationValueForAir(opMode), null);
                // Each later update is placed before "|| result" so it always runs, and the method
                // returns true if any single update did.
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, operation, generation, listener) || result;
            }
        }

        int tempValue = -1;

        // Unit temp
        int tempUnit = 1;
        if (!JsonHelper.isNull(status, "airState.tempState.unit")) {
            tempUnit = JsonHelper.getInt(status, "airState.tempState.unit");
        }

        // Temperature - Current
        if (!JsonHelper.isNull(status, "airState.tempState.current")) {
            tempValue = JsonHelper.getInt(status, "airState.tempState.current");
            if (tempValue >= 0) {
                ThingsFeature.Temperature current = null;
                if (tempUnit == 0) {
                    // The current temperature range is 50 to 95 in Fahrenheit and 11 to 39 in
                    // Celsius, and the feature is not flagged.
                    current = new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.CURRENT_TEMP, false, new ThingsFeature.RangeValue(95, 50, 1, tempValue));
                    current.setIsCelsius(false);
                } else {
                    current = new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.CURRENT_TEMP, false, new ThingsFeature.RangeValue(39, 11, 1, tempValue));
                    current.setIsCelsius(true);
                }
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, current, generation, listener) || result;
            }
        }

        // Temperature - Target
        if (!JsonHelper.isNull(status, "airState.tempState.target")) {
            tempValue = JsonHelper.getInt(status, "airState.tempState.target");
            if (tempValue >= 0) {
                ThingsFeature.Temperature target = null;
                if (tempUnit == 0) {
                    // The feature is flagged only when the target lies inside the settable range,
                    // 64 to 86 in Fahrenheit or 18 to 30 in Celsius, and the same bounds go into
                    // the RangeValue.
                    target = new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.TARGET_TEMP, (tempValue >= 64 && tempValue <= 86), new ThingsFeature.RangeValue(86, 64, 1, tempValue));
                    target.setIsCelsius(false);
                } else {
                    target = new ThingsFeature.Temperature(ThingsFeature.Temperature.Status.TARGET_TEMP, (tempValue >= 18 && tempValue <= 30), new ThingsFeature.RangeValue(30, 18, 1, tempValue));
                    target.setIsCelsius(true);
                }
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, target, generation, listener) || result;
            }
        }

        // Humidity
        if (!JsonHelper.isNull(status, "airState.humidity.current")) {
            int humidityValue = JsonHelper.getInt(status, "airState.humidity.current");
            if (humidityValue >= 0) {
                // Humidity uses the range 35 to 90, and the reported value is not clamped to it.
                ThingsFeature.Humidity humidity = new ThingsFeature.Humidity(ThingsFeature.Humidity.Status.CURRENT_HUMI, true, new ThingsFeature.RangeValue(90, 35, 1, humidityValue));
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, humidity, generation, listener) || result;
            }
        }

        // Quality
        if (!JsonHelper.isNull(status, "airState.quality.PM2")) {
            int pmValue = JsonHelper.getInt(status, "airState.quality.PM2");
            if (pmValue >= 0) {
                // PM2 is reported in the range 0 to 999.
                ThingsFeature.Quality quality = new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM, false, new ThingsFeature.RangeValue(999, 0, 1, pmValue));
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, quality, generation, listener) || result;
            }
        }

        if (!JsonHelper.isNull(status, "airState.quality.overall")) {
            int qualityValue = JsonHelper.getInt(status, "airState.quality.overall");
            if (qualityValue > 0) {
                // Overall quality is clamped to 4, so a status of 7 is reported as 4; zero or
                // negative values send no update at all.
                if (qualityValue > 4) {
                    qualityValue = 4;
                }
                // Overall and odor quality use the range 0 to 1000.
                ThingsFeature.Quality quality = new ThingsFeature.Quality(ThingsFeature.Quality.Status.TOTAL, false, new ThingsFeature.RangeValue(1000, 0, 1, qualityValue));
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, quality, generation, listener) || result;
            }
        }

        if (!JsonHelper.isNull(status, "airState.quality.odor")) {
            int odorValue = JsonHelper.getInt(status, "airState.quality.odor");
            if (odorValue >= 0) {
                ThingsFeature.Quality quality = new ThingsFeature.Quality(ThingsFeature.Quality.Status.ODOR, false, new ThingsFeature.RangeValue(1000, 0, 1, odorValue));
                result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, quality, generation, listener) || result;
            }
        }

        // Error
        if (!JsonHelper.isNull(status, "airState.filterMngStates.desorption")) {
            int errorValue = JsonHelper.getInt(status, "airState.filterMngStates.desorption");
            // The desorption value is passed to Error.Status.getInstance without a range check,
            // unlike the other fields, which skip negative values.
            ThingsFeature.Error error = new ThingsFeature.Error(ThingsFeature.Error.Status.getInstance(errorValue), false, Boolean.FALSE);
            result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, error, generation, listener) || result;
        }

        // Reservation - sleepMode
        if (!JsonHelper.isNull(status, "airState.reservation.sleepTime")) {
            int reservationValue = JsonHelper.getInt(status, "airState.reservation.sleepTime");
            // Minutes are split into hours and minutes, so 135 becomes 2 h 15 m; the value is not
            // checked for sign, so -75 becomes -1 h -15 m.
            ThingsFeature.TimeValue timeValue = new ThingsFeature.TimeValue(reservationValue / 60, reservationValue % 60, 0);
            ThingsFeature.Schedule reservation = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.SLEEP, false, timeValue);
            result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, reservation, generation, listener) || result;
        }

        // Reservation - targetTimeToStart
        if (!JsonHelper.isNull(status, "airState.reservation.targetTimeToStart")) {
            int reservationValue = JsonHelper.getInt(status, "airState.reservation.targetTimeToStart");

            ThingsFeature.TimeValue timeValue = new ThingsFeature.TimeValue(reservationValue / 60, reservationValue % 60, 0);
            ThingsFeature.Schedule reservation = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ON, false, timeValue);
            result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, reservation, generation, listener) || result;

        }

        // Reservation - targetTimeToStop
        if (!JsonHelper.isNull(status, "airState.reservation.targetTimeToStop")) {
            int reservationValue = JsonHelper.getInt(status, "airState.reservation.targetTimeToStop");

            ThingsFeature.TimeValue timeValue = new ThingsFeature.TimeValue(reservationValue / 60, reservationValue % 60, 0);
            ThingsFeature.Schedule reservation = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.OFF, false, timeValue);
            result = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, reservation, generation, listener) || result;
        }

        return result;
    }

}
