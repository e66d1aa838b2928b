package com.lge.lms.things.service.solnolia.t20.model;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Operation;
import com.lge.lms.things.model.ThingsFeature.OperationValue;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.Schedule;
import com.lge.lms.things.model.ThingsFeature.Temperature;
import com.lge.lms.things.model.ThingsFeature.WindDirection;
import com.lge.lms.things.model.ThingsFeature.WindStrength;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo.ControlDevice.Request;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.util.JsonHelper;

public class SolnoliaModelControl {

	public static final String TAG = "SolnoliaModelControl";

	/**
	 * Builds the washerDryer body for a start request from the device snapshot. Only keys in
	 * WASHERDRY_COURSE_LIST are copied. A missing washerDryer section yields an empty object, and
	 * the defaults below are not applied in that case.
	 */
	private static JsonObject generateWasherDryerFromSnapshot(JsonObject jsonSnapshot) {
		JsonObject result = new JsonObject();
		JsonObject jsonWasherDryer = JsonHelper.getJsonObject(jsonSnapshot, "washerDryer");
		if(jsonWasherDryer == null ){
			CLog.w(TAG, "generateWasherDryerFromSnapshot washerDryer is null snapshot: " + jsonSnapshot);
			return result;
		}

		for(String key : SolnoliaModel.Laundry.WASHERDRY_COURSE_LIST){
			String value = JsonHelper.getString(jsonWasherDryer, key);
			if( value != null){
				if("reserveTimeHour".equalsIgnoreCase(key) || "reserveTimeMinute".equalsIgnoreCase(key)){
					// reservation time is not copied; a set reservation is marked with 255
					int reserveTimeValue = JsonHelper.getInt(jsonWasherDryer, key);
					// Either reservation field being positive sets reserveTimeHour to 255 once. If
					// both fields are zero or absent, the default below sets it to 0.
					if(!result.has("reserveTimeHour") && reserveTimeValue > 0 ){
						result.addProperty("reserveTimeHour", 255);
					}
					continue;
				}

				// Placeholder course values are omitted rather than sent.
				if("opCourseFLUpper25inchBaseKR".equalsIgnoreCase(key)){
					if(value.startsWith("NOT_DEFINE_VALUE")){
						continue;
					}
				}

				result.addProperty(key, value);
			}else{
				// A missing initialBit is sent explicitly as off.
				if("initialBit".equalsIgnoreCase(key)){
					result.addProperty(key, "INITIAL_BIT_OFF");
				}
			}
		}

		if(!result.has("reserveTimeHour")){
			result.addProperty("reserveTimeHour", 0);
		}

		if(!result.has("smartCourseFLUpper25inchBaseKR")){
			result.addProperty("smartCourseFLUpper25inchBaseKR", "NOT_SELECTED");
		}


		// When both keys are present, "temperature" takes precedence and "temp" is removed.
		if(result.has("temperature")){
			if(result.has("temp")){
				result.remove("temp");
			}
		}

		return result;
	}

	/**
	 * Returns null for feature types other than those listed, or when building the body throws.
	 */
	private static JsonObject getAirSolutionControl(Feature feature) {

		try {
			if (feature instanceof Power) {
				return getPowerFeatureJsonBody((Power)feature);
			} else if (feature instanceof WindStrength) {
				return getWindStrengthFeatureJsonBody((WindStrength)feature);
			} else if (feature instanceof Temperature) {
				return getTemperatureFeatureJsonBody((Temperature)feature);
			} else if (feature instanceof WindDirection) {
				return getWindDirectionFeatureJsonBody((WindDirection)feature);
			}else if(feature instanceof Schedule){
				return getScheduleFeatureJsonBody((Schedule)feature);
			}

		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		CLog.w(TAG, "getAirSolutionControl not supported feature " + feature.getId());
		return null;
	}

	/**
	 * Only air-solution and laundry device types are controllable; every other type returns null.
	 */
	public static JsonObject getControl(String id, ThingsModel.DeviceType deviceType, Feature feature) {

		try {
			if (deviceType == ThingsModel.DeviceType.AIRCON || deviceType == ThingsModel.DeviceType.AIR_PURIFIER
					|| deviceType == ThingsModel.DeviceType.DEHUMIDIFIER) {
				return getAirSolutionControl(feature);
			}
			if (deviceType == ThingsModel.DeviceType.LAUNDRY) {
				return getLaundryControl(id, feature);
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return null;
	}

	private static JsonObject getLaundryControl(String id, Feature feature) {

		if (feature instanceof Operation) {
			return getOperationFeatureJsonBody(id,(Operation)feature);
		}

		CLog.w(TAG, "getLaundryControl not supported feature " + feature.getId());
		return null;
	}

	private static JsonObject getOperationFeatureJsonBody(String id, Operation operationFeature) {

		JsonObject controlBody = null;
		if (id == null) {
			CLog.w(TAG, "getOperationFeatureJsonBody deviceId is null");
			return controlBody;
		}

		if (!operationFeature.isConfigurable()) {
			CLog.w(TAG, "getOperationFeatureJsonBody not configurable feature");
			return controlBody;
		}

		OperationValue operationValue = operationFeature.getValue();
		if (operationValue == null) {
			CLog.w(TAG, "getOperationFeatureJsonBody operationValue is null: " + operationValue);
			return controlBody;
		}


		String route = null;
		String command = null;

		// Starting requires a live network fetch of device state. A failed fetch, or a response
		// without a snapshot, returns null.
		if (OperationValue.START.equals(operationValue) || OperationValue.RESERVATION_START.equals(operationValue)) {
			// the start request carries the current washer settings taken from the device snapshot
			SolnoliaProxy.Result getDeviceStateResult = SolnoliaProxy.getInstance().getDeviceState(ThingsDevice.getServiceId(id));

			if (getDeviceStateResult.get() == null ||
					((SolnoliaServerInfo.GetDeviceState.Response)getDeviceStateResult.get()).snapshot == null) {
				CLog.w(TAG, "getOperationFeatureJsonBody getDeviceState failed deviceId:" + id);
				return controlBody;
			}

			JsonObject jsonSnapshot = ((SolnoliaServerInfo.GetDeviceState.Response)getDeviceStateResult.get()).snapshot;
			// This re-check cannot trigger, because the condition above already returns on a null
			// snapshot.
			if (jsonSnapshot == null) {
				CLog.w(TAG, "getOperationFeatureJsonBody getDeviceState snapshot is null deviceId:" + id + ", result: " + getDeviceStateResult);
				return controlBody;
			}

			JsonObject jsonWasherDryer = generateWasherDryerFromSnapshot(jsonSnapshot);
			controlBody = new JsonObject();
			controlBody.add("washerDryer", jsonWasherDryer);

			route = "WMStart";

			command = "Set";

		} else {

			// Values other than start or pause leave route null and fall through to the error log
			// and a null result.
			if (OperationValue.PAUSE.equals(operationValue) || OperationValue.RESERVATION_PAUSE.equals(operationValue)) {
				controlBody = new JsonObject();
				JsonObject washerDryer = new JsonObject();
				washerDryer.addProperty("controlDataType", "PAUSE");
				washerDryer.addProperty("controlDataValue", 0);
				washerDryer.addProperty("controlDataValueLength", 1);
				controlBody.add("washerDryer", washerDryer);
				route = "WMControl";
				command = "Set";
			}
		}

		if (route != null && command != null) {
			return Request.getJson(route, command, controlBody);
		}

		CLog.e(TAG, " not supported operation feature value: " + operationValue + ", operation: " + operationFeature);
		return null;
	}

	private static JsonObject getPowerFeatureJsonBody(Power powerFeature) {

		Object directionValue =powerFeature.getSubCategoryValue();
		String subKey = "";

		if (!powerFeature.isConfigurable()) {
			CLog.w(TAG, "getPowerFeatureJsonBody not configurable feature");
			return null;
		}

		// A feature with a sub-category value controls the fast-air function instead of the main
		// power operation.
		if(directionValue == null){
			subKey = "airState.operation";
		}else{
			subKey = "airState.miscFuncState.airFast";
		}

		int value = -1;

		if (powerFeature.getValue() == PowerValue.OFF) {
			value = 0;
		} else if (powerFeature.getValue() == PowerValue.ON) {
			value = 1;
		}

		if (value >= 0) {
			// OFF is sent as 0 and ON as 1; any other value is logged and yields null.
			return Request.getJson("basicCtrl", "Operation", subKey, "" + value);
		}

		CLog.e(TAG, "not supported power feature value: " + powerFeature.getValue() +
				", direction: " + powerFeature.getDirectionValue());
		return null;
	}

	private static JsonObject getScheduleFeatureJsonBody(Schedule schedule){

		String subKey = null;

		if(!schedule.isConfigurable()){
			CLog.w(TAG, "getScheduleFeatureJsonBody not configurable feature");
			return null;
		}

		// Only the hour field is sent; minutes and seconds are ignored.
		int value = schedule.getValue().getHour();

		// For an unlisted status, subKey stays null and is still passed to the request.
		switch(schedule.getStatus()){
		case OFF:
			subKey = "airState.reservation.absoulteStopTime";
			break;
		case ON:
			subKey = "airState.reservation.absoulteStartTime";
			break;
		case SLEEP:
			subKey = "airState.reservation.sleepTime";
			break;
		case START:
			subKey = "airState.reservation.targetTimeToStart";
			break;
		case END:
			subKey = "airState.reservation.targetTimeToStop";
			break;
		default :
			break;
		}

		return Request.getJson("reservationCtrl", "command", subKey, "" + value);

	}

	private static JsonObject getTemperatureFeatureJsonBody(Temperature temperature) {

		if (!temperature.isConfigurable()) {
			CLog.w(TAG, "getTemperatureFeatureJsonBody not configurable feature");
			return null;
		}

		// Only target temperature can be set; current-temperature features yield null.
		if(temperature.getStatus()!=ThingsFeature.Temperature.Status.TARGET_TEMP){
			return null;
		}

		boolean isCelsius = temperature.getIsCelsius();

		int value = temperature.getValue().getValue();
		if(isCelsius){
			// Accepted ranges are 18–30 °C and 64–86 °F, which correspond to each other: 18 °C is
			// 64.4 °F and 30 °C is 86 °F.
			if(value > 30 || value < 18){
				CLog.w(TAG, "not supported range temperature: " + value);
				return null;
			}
		}else{
			if(value > 86 || value < 64){
				CLog.w(TAG, "not supported range temperature: " + value);
				return null;
			}
		}
		return Request.getJson("basicCtrl", "Set", "airState.tempState.target", "" + value);

	}


	private static JsonObject getWindDirectionFeatureJsonBody(WindDirection windDirection) {

		if(!windDirection.isConfigurable()){
			CLog.w(TAG, "getWindDirectionFeatureJsonBody not configurable feature");
			return null;
		}

		int value = -1;
		switch (windDirection.getValue()) {
		// LEFT_RIGHT is sent as 0x0101 (257). Each single direction is sent as 1, so the specific
		// direction is not encoded.
		case LEFT_RIGHT:
			value = 0x0101;
			break;
		case LEFT:
		case RIGHT:
		case UP:
		case DOWN:
			value = 0x1;
			break;
		default:
			break;
		}

		if(value<0 ){
			CLog.e(TAG, "not supported windDirection value: " + value);
			return null;
		}

		return Request.getJson("wDirCtrl", "Set", "feature.wind.direction", "" + value);
	}

	private static JsonObject getWindStrengthFeatureJsonBody( WindStrength windStrength) {

		if(!windStrength.isConfigurable()){
			CLog.w(TAG, "getWindStrengthFeatureJsonBody not configurable feature");
			return null;
		}

		int value = windStrength.getValue().getValue();

		// Negative strength values are treated as unsupported.
		if(value < 0){
			CLog.e(TAG, "not supported windStrength value: " + windStrength.getValue().getValue());
			return null;
		}


		return Request.getJson("basicCtrl", "Set", "airState.windStrength", value + "");
	}



}
