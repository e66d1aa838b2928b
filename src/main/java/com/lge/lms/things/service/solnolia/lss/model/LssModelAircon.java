package com.lge.lms.things.service.solnolia.lss.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Humidity;
import com.lge.lms.things.model.ThingsFeature.Mode;
import com.lge.lms.things.model.ThingsFeature.ModeValue;
import com.lge.lms.things.model.ThingsFeature.Operation;
import com.lge.lms.things.model.ThingsFeature.OperationValue;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.Quality;
import com.lge.lms.things.model.ThingsFeature.RangeValue;
import com.lge.lms.things.model.ThingsFeature.Schedule;
import com.lge.lms.things.model.ThingsFeature.SubCategoryValue;
import com.lge.lms.things.model.ThingsFeature.Temperature;
import com.lge.lms.things.model.ThingsFeature.TimeValue;
import com.lge.lms.things.model.ThingsFeature.Usage;
import com.lge.lms.things.model.ThingsFeature.UsageValue;
import com.lge.lms.things.model.ThingsFeature.WindStrength;
import com.lge.lms.things.model.ThingsFeature.WindStrength.WindStrengthStep;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class LssModelAircon {

    private static final String TAG = LssModelAircon.class.getSimpleName();

    private static final ArrayList<Integer> SUPPORTED_MODE_VALUE_LIST = new ArrayList<Integer>(Arrays.asList(
            21101, // COOL
            21102, // AIR_DRY
            21106) // AIR_CLEAN
            );

    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState,
            IThingsListener thingsListener) {
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        boolean updated = false;

        if (!JsonHelper.isNull(deviceState, "airConJobMode")) {
            JsonObject airJobMode = JsonHelper.getJsonObject(deviceState,
                    "airConJobMode");
            String currentJobMode = JsonHelper.getString(airJobMode, "currentJobMode");
            if (currentJobMode != null) {
                // The supported job modes come from the array string cached by
                // setSupportedFeatures under "AIRCON airConJobMode". If that method has not run,
                // modeValues stays empty and the fallback list below is used.
                JsonArray supportedValues = JsonHelper.parseJsonArray(thingsDevice
                        .getString(ThingsModel.DeviceType.AIRCON + " " + "airConJobMode", null));
                ArrayList<OperationValue> opValues = new ArrayList<OperationValue>();
                ArrayList<Integer> modeValues = new ArrayList<Integer>();
                if (supportedValues != null) {
                    for (JsonElement element : supportedValues) {
                        // Unknown job-mode strings map to COOL or 21101, so duplicates can appear
                        // in these lists.
                        opValues.add(getOperationValue(element.getAsString()));
                        modeValues.add(Integer.valueOf(getCurrentModeValue(element.getAsString())));
                    }
                }
                Operation remoteOperation = new Operation(true, getOperationValue(currentJobMode), opValues);
                Mode remoteMode = null;
                // When the device reports no supported modes, the fixed list of COOL, AIR_DRY and
                // AIR_CLEAN is offered instead.
                if (!modeValues.isEmpty()) {
                    remoteMode = new Mode(true,
                            new ModeValue(ThingsModel.DeviceType.AIRCON.getValue(),
                                    getCurrentModeValue(currentJobMode), modeValues));
                } else {
                    remoteMode = new Mode(true,
                            new ModeValue(ThingsModel.DeviceType.AIRCON.getValue(),
                                    getCurrentModeValue(currentJobMode), SUPPORTED_MODE_VALUE_LIST));
                }

                // Both the Operation and the Mode updates always run, so both features stay in
                // step.
                if (updateFeature(thingsDevice, remoteOperation, thingsListener)
                        | updateFeature(thingsDevice, remoteMode, thingsListener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "operation")) {
            JsonObject airOperation = JsonHelper.getJsonObject(deviceState,
                    "operation");
            String airConOperation = JsonHelper.getString(airOperation, "airConOperationMode");
            if (airConOperation != null) {
                Power remotePower = new Power(true, getPowerValue(airConOperation));

                if (updateFeature(thingsDevice, remotePower, thingsListener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "temperature")) {
            JsonObject airTemperature = JsonHelper.getJsonObject(deviceState,
                    "temperature");

            JsonObject supportedTemperature = JsonHelper.parse(thingsDevice.getString(
                    ThingsModel.DeviceType.AIRCON + " " + "temperature", null));
            // Defaults of 18 to 30 with a step of 1 apply only when no range was stored by
            // setSupportedFeatures. When a range is stored, a missing min, max or step key gives
            // whatever JsonHelper.getInt returns for a missing key.
            int minTemp = 18;
            int maxTemp = 30;
            int sTemp = 1;
            if (supportedTemperature != null) {
                minTemp = JsonHelper.getInt(supportedTemperature, "min");
                maxTemp = JsonHelper.getInt(supportedTemperature, "max");
                sTemp = JsonHelper.getInt(supportedTemperature, "step");
            }
            String unitT = JsonHelper.getString(airTemperature, "unit");
            if (!JsonHelper.isNull(airTemperature, "currentTemperature")) {
                int currentTemperature = JsonHelper.getInt(airTemperature, "currentTemperature");

                // The current temperature is never configurable and takes no range check.
                Temperature remoteTemperature = new Temperature(Temperature.Status.CURRENT_TEMP, false, new RangeValue(
                        maxTemp, minTemp, sTemp, currentTemperature));

                // Any unit other than "C", including a missing unit, is treated as Fahrenheit.
                if ("C".equals(unitT)) {
                    remoteTemperature.setIsCelsius(true);
                } else {
                    remoteTemperature.setIsCelsius(false);
                }
                if (updateFeature(thingsDevice, remoteTemperature, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airTemperature, "targetTemperature")) {
                int targetTemperature = JsonHelper.getInt(airTemperature, "targetTemperature");

                // The target is marked configurable only when it lies inside the range. For
                // example, with min 18 and max 30 a target of 31 becomes read-only.
                Temperature remoteTemperature = new Temperature(Temperature.Status.TARGET_TEMP,
                        targetTemperature >= minTemp && targetTemperature <= maxTemp, new RangeValue(
                                maxTemp, minTemp, sTemp, targetTemperature));

                if ("C".equals(unitT)) {
                    remoteTemperature.setIsCelsius(true);
                } else {
                    remoteTemperature.setIsCelsius(false);
                }

                if (updateFeature(thingsDevice, remoteTemperature, thingsListener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "powerSave")) {
            JsonObject airPowerSave = JsonHelper.getJsonObject(deviceState,
                    "powerSave");
            // The value is read but not stored, so powerSaveEnabled has no effect on any feature.
            JsonHelper.getBoolean(airPowerSave, "powerSaveEnabled");
        }

        if (!JsonHelper.isNull(deviceState, "timer")) {
            JsonObject airTimer = JsonHelper.getJsonObject(deviceState,
                    "timer");
            
            if (!JsonHelper.isNull(airTimer, "targetTimeToStartHour")
                    && !JsonHelper.isNull(airTimer, "targetTimeToStartMinute")) {
                int targetTimeToStartHour = JsonHelper.getInt(airTimer, "targetTimeToStartHour");
                int targetTimeToStartMinute = JsonHelper.getInt(airTimer, "targetTimeToStartMinute");

                Schedule remoteSchedule = new Schedule(Schedule.Status.START, true, new TimeValue(
                        targetTimeToStartHour, targetTimeToStartMinute, 0));

                if (updateFeature(thingsDevice, remoteSchedule, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airTimer, "targetTimeToStopHour")
                    && !JsonHelper.isNull(airTimer, "targetTimeToStopMinute")) {
                int targetTimeToStopHour = JsonHelper.getInt(airTimer, "targetTimeToStopHour");
                int targetTimeToStopMinute = JsonHelper.getInt(airTimer, "targetTimeToStopMinute");

                Schedule remoteSchedule = new Schedule(Schedule.Status.END, true, new TimeValue(
                        targetTimeToStopHour, targetTimeToStopMinute, 0));

                if (updateFeature(thingsDevice, remoteSchedule, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airTimer, "relativeHourToStop")
                    && !JsonHelper.isNull(airTimer, "relativeMinuteToStop")) {
                int relativeHourToStop = JsonHelper.getInt(airTimer, "relativeHourToStop");
                int relativeMinToStop = JsonHelper.getInt(airTimer, "relativeMinuteToStop");

                // relativeHourToStop and relativeMinuteToStop from the state feed the SLEEP
                // schedule. getControl sends SLEEP back under "sleepTimer", but START and END go
                // under "timer" with relative key names.
                Schedule remoteSchedule = new Schedule(Schedule.Status.SLEEP, true, new TimeValue(
                        relativeHourToStop, relativeMinToStop, 0));

                if (updateFeature(thingsDevice, remoteSchedule, thingsListener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "airFlow")) {
            JsonObject airAirFlow = JsonHelper.getJsonObject(deviceState,
                    "airFlow");
            String windStrength = JsonHelper.getString(airAirFlow, "windStrength");
            if (windStrength != null) {
                WindStrength remoteWindStrength = new WindStrength(true, getWindStrength(windStrength));

                if (updateFeature(thingsDevice, remoteWindStrength, thingsListener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "airQualitySensor")) {
            JsonObject airQualitySensor = JsonHelper.getJsonObject(deviceState,
                    "airQualitySensor");

            if (!JsonHelper.isNull(airQualitySensor, "PM1")) {
                int pm1 = JsonHelper.getInt(airQualitySensor, "PM1");

                // PM1, PM2 (stored as PM) and PM10 share a fixed range of 0 to 999 with a step of
                // 1. totalPollution uses 0 to 1000.
                Quality remoteQuality = new Quality(Quality.Status.PM1, false,
                        new RangeValue(999, 0, 1, pm1));

                if (updateFeature(thingsDevice, remoteQuality, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airQualitySensor, "PM2")) {
                int pm2 = JsonHelper.getInt(airQualitySensor, "PM2");

                Quality remoteQuality = new Quality(Quality.Status.PM, false,
                        new RangeValue(999, 0, 1, pm2));

                if (updateFeature(thingsDevice, remoteQuality, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airQualitySensor, "PM10")) {
                int pm10 = JsonHelper.getInt(airQualitySensor, "PM10");

                Quality remoteQuality = new Quality(Quality.Status.PM10, false,
                        new RangeValue(999, 0, 1, pm10));

                if (updateFeature(thingsDevice, remoteQuality, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airQualitySensor, "totalPollution")) {
                int totalPollution = JsonHelper.getInt(airQualitySensor, "totalPollution");

                Quality remoteQuality = new Quality(Quality.Status.TOTAL, false,
                        new RangeValue(1000, 0, 1, totalPollution));

                if (updateFeature(thingsDevice, remoteQuality, thingsListener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(airQualitySensor, "humidity")) {
                int humidity = JsonHelper.getInt(airQualitySensor, "humidity");

                // Humidity is reported as configurable here, but the supported-feature entry
                // created in setSupportedFeatures has it as not configurable.
                Humidity remoteHumidity = new Humidity(Humidity.Status.CURRENT_HUMI, true,
                        new RangeValue(90, 35, 1, humidity));

                if (updateFeature(thingsDevice, remoteHumidity, thingsListener)) {
                    updated = true;
                }
            }

        }

        // The block is entered when either key is present. Each part is then checked for null
        // separately, and nothing is reported if neither part yields items.
        if (!JsonHelper.isNull(deviceState, "filterInfo")
                || !JsonHelper.isNull(deviceState, "energyUsage")) {
            ArrayList<UsageValue.Item> usageItems = new ArrayList<UsageValue.Item>();

            JsonObject filterInfo = JsonHelper.getJsonObject(deviceState,
                    "filterInfo");
            if (filterInfo != null) {
                usageItems.addAll(getUsageValueItem(filterInfo));
            }

            JsonArray energyUsage = JsonHelper.getJsonArray(deviceState,
                    "energyUsage");
            if (energyUsage != null && energyUsage.size() > 0) {
                // Only the first entry of the energyUsage array is used. An empty array is
                // skipped. Later entries are ignored.
                usageItems.addAll(getUsageValueItem(energyUsage.get(0).getAsJsonObject()));
            }

            if (!usageItems.isEmpty()) {
                Usage remoteUsage = new Usage(false, new UsageValue(usageItems));

                if (updateFeature(thingsDevice, remoteUsage, thingsListener)) {
                    updated = true;
                }
            }
        }
        return updated;
    }

    public static void setSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        // Capabilities are read from the "property" object. Without it, no supported features are
        // added and nothing is cached.
        JsonObject property = JsonHelper.getJsonObject(deviceState, "property");
        if (property == null) {
            return;
        }

        if (!JsonHelper.isNull(property, "airConJobMode")) {
            JsonObject airJobMode = JsonHelper.getJsonObject(
                    JsonHelper.getJsonObject(property, "airConJobMode"),
                    "currentJobMode");
            if (airJobMode != null) {
                JsonArray supportedValues = JsonHelper.getJsonArray(
                        JsonHelper.getJsonObject(airJobMode, "value"), "r");
                if (supportedValues != null) {
                    // The raw read ("r") job-mode array is cached as a string. setFeatures parses
                    // it back to build the supported Operation and Mode values.
                    thingsDevice.putData(ThingsModel.DeviceType.AIRCON + " " + "airConJobMode",
                            supportedValues.toString());

                    thingsDevice.addSupportedFeature(new Operation(false,
                            OperationValue.IDLE, null));

                    thingsDevice.addSupportedFeature(new Mode(true, new ModeValue(
                            ThingsModel.DeviceType.AIRCON.getValue(),
                            21101, null)));
                }
            }
        }

        if (!JsonHelper.isNull(property, "operation")) {
            JsonObject airOperation = JsonHelper.getJsonObject(
                    JsonHelper.getJsonObject(property, "operation"),
                    "airConOperationMode");
            if (airOperation != null) {
                thingsDevice.addSupportedFeature(new Power(true, PowerValue.OFF));
            }

            JsonObject airCleanOpMode = JsonHelper.getJsonObject(
                    JsonHelper.getJsonObject(property, "operation"),
                    "airCleanOperationMode");
            if (airCleanOpMode != null) {
                // A separate PURIFIER Power feature is added. getControl turns it into
                // airCleanOperationMode START or STOP instead of airConOperationMode.
                thingsDevice.addSupportedFeature(new Power(SubCategoryValue.PURIFIER, true, PowerValue.OFF));
            }
        }

        if (!JsonHelper.isNull(property, "airQualitySensor")) {
            JsonObject airQualitySensor = JsonHelper.getJsonObject(property,
                    "airQualitySensor");
            if (airQualitySensor != null) {
                if (!JsonHelper.isNull(airQualitySensor, "PM2")) {
                    thingsDevice.addSupportedFeature(new Quality(
                            Quality.Status.PM, false, new RangeValue(999, 0, 1, 0)));
                }
                if (!JsonHelper.isNull(airQualitySensor, "totalPollution")) {
                    thingsDevice.addSupportedFeature(new Quality(
                            Quality.Status.TOTAL, false, new RangeValue(1000, 0, 1, 0)));
                }
                if (!JsonHelper.isNull(airQualitySensor, "humidity")) {
                    thingsDevice.addSupportedFeature(new Humidity(
                            Humidity.Status.CURRENT_HUMI, false,
                            new ThingsFeature.RangeValue(90, 35, 1, 0)));
                }
            }
        }

        if (!JsonHelper.isNull(property, "temperature")) {
            JsonObject airTemperature = JsonHelper.getJsonObject(property,
                    "temperature");

            JsonObject currentTemperature = JsonHelper.getJsonObject(airTemperature, "currentTemperature");
            if (currentTemperature != null) {
                // A zero range is only a placeholder. Real ranges are filled in by setFeatures.
                thingsDevice.addSupportedFeature(new Temperature(
                        Temperature.Status.CURRENT_TEMP, false,
                        new RangeValue(0, 0, 0, 0)));
            }

            JsonObject targetTemperature = JsonHelper.getJsonObject(airTemperature, "targetTemperature");
            if (targetTemperature != null) {
                JsonObject value = JsonHelper.getJsonObject(targetTemperature, "value");
                // The write ("w") block of targetTemperature is cached. setFeatures reads its min,
                // max and step keys for the temperature range.
                JsonElement w = JsonHelper.getJsonObject(value, "w");
                if (w != null) {
                    thingsDevice.putData(ThingsModel.DeviceType.AIRCON + " " + "temperature",
                            w.toString());

                    thingsDevice.addSupportedFeature(new Temperature(
                            Temperature.Status.TARGET_TEMP, true,
                            new RangeValue(0, 0, 0, 0)));
                }
            }
        }

        if (!JsonHelper.isNull(property, "timer")) {
            JsonObject timer = JsonHelper.getJsonObject(property,
                    "timer");

            JsonObject relativeHourToStart = JsonHelper.getJsonObject(timer, "relativeHourToStart");
            JsonObject relativeMinuteToStart = JsonHelper.getJsonObject(timer, "relativeMinuteToStart");
            // The Schedule.Status values registered here are RELATIVE_START and RELATIVE_END,
            // which differ from the START, END and SLEEP statuses produced by setFeatures.
            if (relativeHourToStart != null && relativeMinuteToStart != null) {
                thingsDevice.addSupportedFeature(new Schedule(Schedule.Status.RELATIVE_START,
                        false, new TimeValue(0, 0, 0)));
            }

            JsonObject relativeHourToStop = JsonHelper.getJsonObject(timer, "relativeHourToStop");
            JsonObject relativeMinuteToStop = JsonHelper.getJsonObject(timer, "relativeMinuteToStop");
            if (relativeHourToStop != null && relativeMinuteToStop != null) {
                thingsDevice.addSupportedFeature(new Schedule(Schedule.Status.RELATIVE_END,
                        false, new TimeValue(0, 0, 0)));
            }
        }
    }

    private static boolean updateFeature(ThingsDevice thingsDevice, final Feature updatedFeature,
            IThingsListener thingsListener) {
        // This returns false without adding anything when either argument is null.
        if (thingsDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter"
                    + " thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
            return false;
        }

        boolean needUpdate = false;
        String oldValue = null;
        // Features are matched by getId() only. The casts below assume the stored feature and the
        // new one are the same subclass, so a different class with the same id would throw
        // ClassCastException.
        Feature feature = thingsDevice.getFeatures().get(updatedFeature.getId());
        if (feature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                        + ", feature added: " + updatedFeature.getId()
                        + ", value: " + updatedFeature.getValue());
            }
            // The first sighting of a feature counts as an update and always notifies.
            thingsDevice.addFeature(updatedFeature);
            if (thingsListener != null) {
                thingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA,
                        thingsDevice.getDeviceId(), updatedFeature);
            }
            return true;
        }

        if (feature instanceof Power) {
            Power power = (Power) feature;
            Power powerFeature = (Power) updatedFeature;
            if (power.getValue().getValue() != powerFeature.getValue().getValue()) {
                oldValue = power.getValue().toString();
                power.setValue(powerFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof Operation) {
            Operation operation = (Operation) feature;
            Operation operationFeature = (Operation) updatedFeature;
            if (operation.getValue().getValue() != operationFeature.getValue().getValue()) {
                oldValue = operation.getValue().toString();
                operation.setValue(operationFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof Mode) {
            Mode mode = (Mode) feature;
            Mode modeFeature = (Mode) updatedFeature;
            if (mode.getValue().getCurrentModeValue() != modeFeature.getValue().getCurrentModeValue()) {
                oldValue = mode.getValue().toString();
                mode.setValue(modeFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof Temperature) {
            Temperature temperature = (Temperature) feature;
            Temperature temperatureFeature = (Temperature) updatedFeature;
            if (temperature.getValue().getValue() != temperatureFeature.getValue().getValue()) {
                oldValue = temperature.getValue().toString();
                temperature.setValue(temperatureFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof WindStrength) {
            WindStrength windStrength = (WindStrength) feature;
            WindStrength windStrengthFeature = (WindStrength) updatedFeature;
            if (windStrength.getStepValue().getValue() != windStrengthFeature.getStepValue().getValue()) {
                oldValue = windStrength.getStepValue().toString();
                windStrength.setStepValue(windStrengthFeature.getStepValue());
                needUpdate = true;
            }
        } else if (feature instanceof Quality) { // PM, TOTAL, PM1, PM10
            Quality quality = (Quality) feature;
            Quality qualityFeature = (Quality) updatedFeature;
            if (quality.getValue().getValue() != qualityFeature.getValue().getValue()) {
                oldValue = quality.getValue().toString();
                quality.setValue(qualityFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof Humidity) {
            Humidity humidity = (Humidity) feature;
            Humidity humidityFeature = (Humidity) updatedFeature;
            if (humidity.getValue().getValue() != humidityFeature.getValue().getValue()) {
                oldValue = humidity.getValue().toString();
                humidity.setValue(humidityFeature.getValue());
                needUpdate = true;
            }
        } else if (feature instanceof Schedule) {
            Schedule schedule = (Schedule) feature;
            Schedule scheduleFeature = (Schedule) updatedFeature;
            TimeValue value = schedule.getValue();
            // A negative hour, minute or second in the incoming value means "leave unchanged".
            // Each part is copied on its own, so a partial update is possible.
            if (scheduleFeature.getValue().getHour() >= 0 && value.getHour() != scheduleFeature.getValue().getHour()) {
                value.setHour(scheduleFeature.getValue().getHour());
                needUpdate = true;
            }
            if (scheduleFeature.getValue().getMin() >= 0 && value.getMin() != scheduleFeature.getValue().getMin()) {
                value.setMin(scheduleFeature.getValue().getMin());
                needUpdate = true;
            }
            if (scheduleFeature.getValue().getSecond() >= 0 && value.getSecond() != scheduleFeature.getValue().getSecond()) {
                value.setSecond(scheduleFeature.getValue().getSecond());
                needUpdate = true;
            }
            // oldValue is taken from the new schedule after the stored one has been changed in
            // place, so the log line prints the new time on both sides of the arrow.
            if (needUpdate) {
                oldValue = scheduleFeature.getValue().toString();
            }
        } else if (feature instanceof Usage) {
            Usage usage = (Usage) feature;
            Usage usageFeature = (Usage) updatedFeature;
            // Usage is always replaced and always reported as changed, even when the values are
            // equal. Every state report with filter or energy data fires the listener.
            oldValue = usageFeature.getValue().toString();
            usage.setValue(usageFeature.getValue());
            needUpdate = true;
        }

        // With a null listener the stored feature is still changed and true is still returned.
        // Only the notification is skipped.
        if (thingsListener != null && needUpdate) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                        + ", feature updated: " + updatedFeature.getId()
                        + ", " + oldValue + " -> " + updatedFeature.getValue());
            }
            // The stored feature is passed, not updatedFeature. Only the changed value was copied
            // into it, so other fields of the incoming feature, such as configurable flags or
            // ranges, are not applied.
            thingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA,
                    thingsDevice.getDeviceId(), feature); // pass the current feature which is stored in the device 
        }

        return needUpdate;
    }

    private static OperationValue getOperationValue(String value){
        if("COOL".equals(value)){
            return OperationValue.COOL;
        } else if("AIR_DRY".equals(value)){
            return OperationValue.DRY;
        } else if ("FAN".equals(value)){
            return OperationValue.FAN;
        } else if ("HEAT".equals(value)){
            return OperationValue.HEAT;
        } else if ("AIR_CLEAN".equals(value)){
            return OperationValue.AIR_CLEAN;
        } else if ("AROMA".equals(value)){
            return OperationValue.AROMA;
        } else if ("ENERGY_SAVING".equals(value)){
            return OperationValue.ENERGY_SAVING;
		} else {
            CLog.w(TAG, "getOperationValue unknown opValue: " + value);
            return OperationValue.COOL;
        }
    }

    private static int getCurrentModeValue(String value){
        if("COOL".equals(value)){
            return 21101;
        } else if("AIR_DRY".equals(value)){
            return 21102;
        } else if ("FAN".equals(value)){
            return 21103;
        } else if ("HEAT".equals(value)){
            return 21105;
        } else if ("AIR_CLEAN".equals(value)){
            return 21106;
        } else if ("AROMA".equals(value)){
            return 21107;
        } else if ("ENERGY_SAVING".equals(value)){
            return 21108;
        } else {
            CLog.w(TAG, "getCurrentModeValue unknown opValue: " + value);
            return 21101;
        }
    }

    private static PowerValue getPowerValue(String value) {
        if ("POWER_ON".equals(value)) {
            return PowerValue.ON;
        } else if ("POWER_OFF".equals(value)) {
            return PowerValue.OFF;
        } else {
            // Any value other than POWER_ON, including null, reads as OFF.
            return PowerValue.OFF; // POWER_OFF as default
        }
    }

    /**
     * This method is not called in this class. It returns null rather than an empty value when no
     * entry has both date and energy.
     */
    private static UsageValue getUsageValue(JsonArray array) {
        ArrayList<UsageValue.Item> items = new ArrayList<UsageValue.Item>();
        for (JsonElement element : array) {
            if (!JsonHelper.isNull(element.getAsJsonObject(), "date")
                    && !JsonHelper.isNull(element.getAsJsonObject(), "energy")) {
                UsageValue.Item item = new UsageValue.Item();

                String date = JsonHelper.getString(element.getAsJsonObject(), "date");
                if (!TextUtils.isEmpty(date)) {
                    item.type = 2;
                    item.serviceType = 1;
                    // Splitting on '-', 'T' or ':' gives, for example, "2020-05-01T13:00" -> 5
                    // tokens (year, month, day, hour, minute), "2020-05-01" -> 3 tokens, and
                    // "2020-05" -> 2 tokens. Any other count leaves the date fields unset. A
                    // non-numeric token throws NumberFormatException.
                    String[] dateTokens = date.split("-|T|:");                                // date -> year, month, day, down to hour
                    if (dateTokens.length == 5) {
                        item.year = Integer.parseInt(dateTokens[0]);
                        item.month = Integer.parseInt(dateTokens[1]);
                        item.day = Integer.parseInt(dateTokens[2]);
                        item.hour = Integer.parseInt(dateTokens[3]);
                    }
                    if (dateTokens.length == 3) {
                        item.year = Integer.parseInt(dateTokens[0]);
                    	item.month = Integer.parseInt(dateTokens[1]);
                    	item.day = Integer.parseInt(dateTokens[2]);
                    } else if (dateTokens.length == 2) {
                        item.year = Integer.parseInt(dateTokens[0]);
                    	item.month = Integer.parseInt(dateTokens[1]);
                    }
                }

                int energy = JsonHelper.getInt(element.getAsJsonObject(), "energy");                    // energy -> amount
                // Zero or negative energy leaves amount at its default but still adds the item.
                if (energy > 0) {
                    item.amount = energy;
                }

                items.add(item);
            }
        }
        if (items.isEmpty()) {
            return null;
        }
        return new UsageValue(items);
    }

    private static ArrayList<UsageValue.Item> getUsageValueItem(JsonObject jsonObject) {
        ArrayList<UsageValue.Item> items = new ArrayList<UsageValue.Item>();
        // account for usedTime and filterLifetime as additional items for Usage
        if (!JsonHelper.isNull(jsonObject, "usedTime")) {
            int usedTime = JsonHelper.getInt(jsonObject, "usedTime");                    // usedTime -> hours
            UsageValue.Item item = new UsageValue.Item();
            // Type 0 items carry usedTime and filterLifetime in the hour field. Type 2 items carry
            // dated energy.
            item.type = 0;
            item.serviceType = 3;
            item.hour = usedTime;
            items.add(item);
        }

        if (!JsonHelper.isNull(jsonObject, "filterLifetime")) {
            int filterLifetime = JsonHelper.getInt(jsonObject, "filterLifetime");
            UsageValue.Item item = new UsageValue.Item();
            item.type = 0;
            item.serviceType = 0;
            item.hour = filterLifetime;
            items.add(item);
        }

        if (!JsonHelper.isNull(jsonObject, "date") && !JsonHelper.isNull(jsonObject, "energy")) {
            UsageValue.Item item = new UsageValue.Item();
            String date = JsonHelper.getString(jsonObject, "date");
            item.type = 2;
            item.serviceType = 1;

            if (!TextUtils.isEmpty(date)) {
                String[] dateTokens = date.split("-|T|:");                                // date -> year, month, day, down to hour
                if (dateTokens.length == 5) {
                    item.year = Integer.parseInt(dateTokens[0]);
                    item.month = Integer.parseInt(dateTokens[1]);
                    item.day = Integer.parseInt(dateTokens[2]);
                    item.hour = Integer.parseInt(dateTokens[3]);
                }
                if (dateTokens.length == 3) {
                    item.year = Integer.parseInt(dateTokens[0]);
                    item.month = Integer.parseInt(dateTokens[1]);
                    item.day = Integer.parseInt(dateTokens[2]);
                } else if (dateTokens.length == 2) {
                    item.year = Integer.parseInt(dateTokens[0]);
                    item.month = Integer.parseInt(dateTokens[1]);
                }
            }
            
            int energy = JsonHelper.getInt(jsonObject, "energy");                    // energy -> amount
            if (energy > 0) {
                item.amount = energy;
            }
            items.add(item);
        }

        return items;
    }

    private static WindStrengthStep getWindStrength(String windStrentghValue) {
        // unknown values fall back to AUTO
        int step = 5;
        // Switching on a null string throws NullPointerException. Callers pass only non-null
        // values.
        switch (windStrentghValue) {
        case "LOW":
            step = 1;
            break;
        case "MID":
            step = 2;
            break;
        case "HIGH":
            step = 3;
            break;
        case "AUTO":
            step = 5;
            break;
        case "SLOW":
            step = 0;
            break;
        case "POWER":
            step = 4;
            break;
        }
        return new WindStrengthStep(step);
    }

    /**
     * This builds a control body of the form {feature-key: request-json} for one feature. It
     * returns null for non-configurable or unsupported features, for Temperature other than
     * TARGET_TEMP, and for unknown schedule statuses.
     */
    public static JsonObject getControl(Feature feature) {
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject resValues = new JsonObject();
        Hashtable<String, Object> resValue = new Hashtable<>();
        String resFeature = null;
        if (feature instanceof Power) {
            Power power = (Power) feature;
            if (power.getSubCategoryValue() == SubCategoryValue.PURIFIER) {
                if (power.getValue() == PowerValue.OFF) {
                    resValue.put("airCleanOperationMode", "STOP");
                } else if (power.getValue() == PowerValue.ON) {
                    resValue.put("airCleanOperationMode", "START");
                }
            } else {
                if (power.getValue() == PowerValue.OFF) {
                    resValue.put("airConOperationMode", "POWER_OFF");
                } else if (power.getValue() == PowerValue.ON) {
                    resValue.put("airConOperationMode", "POWER_ON");
                }
            }
            resFeature = "operation";
        } else if (feature instanceof Operation) {
            Operation operation = (Operation) feature;
            // When the value is not among the available values, resValue stays empty and the
            // result depends on how LssApi.ControlDevice.Request.getJson handles an empty table.
            if (operation.getAvailableValues().contains(operation.getValue())) {
                resValue.put("currentJobMode", getJobMode(operation.getValue()));
            }
            resFeature = "airConJobMode";
        } else if (feature instanceof Mode) {
            Mode mode = (Mode) feature;
            if (mode.getValue().getSupportedModeValues().contains(mode.getValue().getCurrentModeValue())) {
                resValue.put("currentJobMode", getJobMode(mode.getValue()));
            }
            resFeature = "airConJobMode";
        } else if (feature instanceof Temperature) {
            Temperature temperature = (Temperature) feature;
            if (temperature.getStatus() == Temperature.Status.TARGET_TEMP) {
                int target = temperature.getValue().getValue();
                String unit = temperature.getIsCelsius() ? "C" : "F";
                // Out-of-range targets are left out and the unit is omitted with them.
                if (target >= temperature.getValue().getMin() && target <= temperature.getValue().getMax()) {
                    resValue.put("targetTemperature", target);
                    resValue.put("unit", unit);
                }
                resFeature = "temperature";
            } else {
                resFeature = null;
            }
        } else if (feature instanceof WindStrength) {
            WindStrength windStrength = (WindStrength) feature;
            resValue.put("windStrength", getWindStrengthValue(windStrength.getStepValue()));
            resFeature = "airFlow";
        } else if (feature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule schedule = (ThingsFeature.Schedule) feature;
            // The hour and minute are sent unchanged as relative offsets, while START and END in
            // setFeatures come from absolute targetTimeToStart and targetTimeToStop fields.
            int hour = schedule.getValue().getHour();
            int min = schedule.getValue().getMin();
            switch (schedule.getStatus()) {
            case START:
                resValue.put("relativeHourToStart", hour);
                resValue.put("relativeMinuteToStart", min);
                resFeature = "timer";
                break;
            case END:
                resValue.put("relativeHourToStop", hour);
                resValue.put("relativeMinuteToStop", min);
                resFeature = "timer";
                break;
            case SLEEP:
                resValue.put("relativeHourToStop", hour);
                resValue.put("relativeMinuteToStop", min);
                resFeature = "sleepTimer";
                break;
            default:
                resFeature = null;
                break;
            }
        } else {
            CLog.w(TAG, "getControl not supported feature " + feature.getId());
            return null;
        }

        JsonObject cmd = LssApi.ControlDevice.Request.getJson(resValue);
        // The null check on resFeature comes after the request is built, so the getJson call
        // happens even for unsupported temperature or schedule cases.
        if (resFeature == null || cmd == null) {
            CLog.w(TAG, "getControl unavailable control");
            return null;
        }

        resValues.add(resFeature, cmd);
        return resValues;
    }

    private static String getWindStrengthValue(WindStrengthStep windStrentghStep) {
        switch (windStrentghStep.getValue()) {
        case 1:
            return "LOW";
        case 2:
            return "MID";
        case 3:
            return "HIGH";
        case 5:
            return "AUTO";
        case 0:
            return "SLOW";
        case 4:
            return "POWER";
        default:
            CLog.w(TAG, "getWindStrengthValue unknown value: " + windStrentghStep);
            return "AUTO";
        }
    }

    private static String getJobMode(ModeValue value) {
        switch (value.getCurrentModeValue()) {
        case 21101:
            return "COOL";
        case 21102:
            return "AIR_DRY";
        case 21103:
            return "FAN";
        case 21105:
            return "HEAT";
        // 21104 maps to AUTO here, but getCurrentModeValue never produces 21104.
        case 21104:
            return "AUTO";
        case 21106:
            return "AIR_CLEAN";
        case 21107:
            return "AROMA";
        case 21108:
            return "ENERGY_SAVING";
        default:
            CLog.w(TAG, "getJobMode unknown opValue: " + value);
            return "COOL";
        }
    }

    /**
     * OperationValue members not listed here, such as IDLE, fall back to COOL.
     */
    private static String getJobMode(OperationValue value) {
        switch (value) {
        case COOL:
            return "COOL";
        case DRY:
            return "AIR_DRY";
        case FAN:
            return "FAN";
        case HEAT:
            return "HEAT";
        case AIR_CLEAN:
            return "AIR_CLEAN";
        case AROMA:
            return "AROMA";
        case ENERGY_SAVING:
            return "ENERGY_SAVING";
        default:
            CLog.w(TAG, "getJobMode unknown opValue: " + value);
            return "COOL";
        }
    }
}
