package com.lge.lms.things.service.solnolia.t20.model;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsDevice.ThingsSubDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Door;
import com.lge.lms.things.model.ThingsFeature.DoorValue;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Operation;
import com.lge.lms.things.model.ThingsFeature.OperationValue;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.Quality;
import com.lge.lms.things.model.ThingsFeature.RemoteControl;
import com.lge.lms.things.model.ThingsFeature.Schedule;
import com.lge.lms.things.model.ThingsFeature.Temperature;
import com.lge.lms.things.model.ThingsFeature.TimeValue;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;

import java.util.Hashtable;

public class SolnoliaModelCommon {

	public static final String TAG = "SolnoliaModelCommon";
	/**
	 * Last accepted timestamp per device id plus feature id, shared across all devices; access is
	 * guarded by synchronizing on the table itself.
	 */
	private static Hashtable<String, Long> sFeatureTimestampTable = new Hashtable<String, Long>();

	/**
	 * Collapses every laundry state into the small generic operation set: idle-like states map to
	 * IDLE, active cycle phases to START, holds to PAUSE, post-cycle care to ANTI_CREASE, END to
	 * COMPLETE and errors to STOP. Any state not listed also falls back to IDLE.
	 */
	public static ThingsFeature.OperationValue convertLaundryOperationValue(SolnoliaModel.Laundry.StateValue stateValue) {
		switch (stateValue) {
		case POWEROFF:
		case INITIAL:
		case RESERVED:
		case FIRMWARE:
		case DIAGNOSIS:
		case AUDIBLE_DIAGNOSIS:
		case FROZEN_PREVENT_INITIAL:
		case SELECT_OPTION:
		case WIFI_SETTING:
		case TUBCLEAN_COUNT_ALRAM:
			return ThingsFeature.OperationValue.IDLE;
		case DETECTING:
		case RUNNING:
		case WASHING:
		case RINSING:
		case SPINNING:
		case DRYING:
		case SMART_GRID_RUN:
		case PREWASH:
		case ADD_DRAIN:
		case DISPENSING:
		case SOFTENING:
		case SOAKING:
		case TUMBLING:
		case SHOES_MODULE:
		case DETERGENT_AMOUNT:
		case CHANGE_CONDITION:
		case DISPLAY_LOADSIZE:
		case CHECKING_TURBIDITY:
		case STEAMSOFTENING:
		case PROOFING:
		case FROZEN_PREVENT_RUNNING:
		case COOLING:
			return ThingsFeature.OperationValue.START;
		case PAUSE:
		case RINSEHOLD:
		case FROZEN_PREVENT_PAUSE:
			return ThingsFeature.OperationValue.PAUSE;
		case WRINKLECARE:
		case COOLDOWN:
		case REFRESHING:
			return ThingsFeature.OperationValue.ANTI_CREASE;
		case END:
			return ThingsFeature.OperationValue.COMPLETE;
		case ERROR:
		case ERROR_AUTO_OFF:
			return ThingsFeature.OperationValue.STOP;
		default:
			return ThingsFeature.OperationValue.IDLE;
		}
	}

	/**
	 * Several device modes share one generic value: CLEAN and BABY_CARE become AIR_CLEAN, SLEEP
	 * becomes ENERGY_SAVING, CIRCULATOR becomes FAN and every dehumidify variant becomes DRY. An
	 * unrecognised mode is logged and reported as COOL, so this never returns null.
	 */
	public static OperationValue convertOperationValueForAir(int previousOpmode) {

		OperationValue operationValue = null;

		switch (SolnoliaModel.AirSolution.DataKey.Opmode.Value.getInstance(previousOpmode)) {
		case COOL:
			operationValue = ThingsFeature.OperationValue.COOL;
			break;
		case DRY:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case FAN:
			operationValue = ThingsFeature.OperationValue.FAN;
			break;
		case AI:
			operationValue = ThingsFeature.OperationValue.AI;
			break;
		case HEAT:
			operationValue = ThingsFeature.OperationValue.HEAT;
			break;
		case AIR_CLEAN:
			operationValue = ThingsFeature.OperationValue.AIR_CLEAN;
			break;
		case ACO:
			operationValue = ThingsFeature.OperationValue.ACO;
			break;
		case AROMA:
			operationValue = ThingsFeature.OperationValue.AROMA;
			break;
		case ENERGY_SAVING:
			operationValue = ThingsFeature.OperationValue.ENERGY_SAVING;
			break;
		case CLEAN:
			operationValue = ThingsFeature.OperationValue.AIR_CLEAN;
			break;
		case SLEEP:
			operationValue = ThingsFeature.OperationValue.ENERGY_SAVING;
			break;
		case SILENT:
			operationValue = ThingsFeature.OperationValue.SILENT;
			break;
		case HUMIDITY:
			operationValue = ThingsFeature.OperationValue.HUMIDITY;
			break;
		case CIRCULATOR:
			operationValue = ThingsFeature.OperationValue.FAN;
			break;
		case BABY_CARE:
			operationValue = ThingsFeature.OperationValue.AIR_CLEAN;
			break;
		case DUAL_CLEAN:
			operationValue = ThingsFeature.OperationValue.TURBO;
			break;
		case AUTO:
			operationValue = ThingsFeature.OperationValue.AUTO;
			break;
		case SMART_DEHUM:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case FAST_DEHUM:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case CLIENT_DEHUM:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case CONCENTRATION_DRY:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case CLOTHING_DRY:
			operationValue = ThingsFeature.OperationValue.DRY;
			break;
		case IONIZER:
			operationValue = ThingsFeature.OperationValue.ACO;
			break;
		case ANTIBUGS:
			operationValue = ThingsFeature.OperationValue.AROMA;
			break;
		default:
			operationValue = ThingsFeature.OperationValue.COOL;
			CLog.w(TAG, "convertOperationValue unknown opValue: " + previousOpmode);
			break;
		}

		return operationValue;
	}

	/**
	 * Express mode OFF means the refrigerator is running normally, so it maps to START; unknown
	 * values are logged and also treated as START.
	 */
	public static OperationValue convertOperationValueForRef(String expressMode) {

		OperationValue value = null;

		switch (SolnoliaModel.Refrigerator.ExpressMode.State.getInstance(expressMode)) {
		case OFF:
			value = ThingsFeature.OperationValue.START;
			break;
		case EXPRESS_ON:
			value = ThingsFeature.OperationValue.EXPRESS_MODE;
			break;
		case RAPIDITY_ON:
			value = ThingsFeature.OperationValue.RAPID_FREEZE;
			break;
		default:
			CLog.w(TAG, "convertOperationValue expressMode: " + expressMode);
			value = ThingsFeature.OperationValue.START;
			break;
		}

		return value;
	}

	/**
	 * Unknown door states are logged and reported as CLOSE rather than null.
	 */
	public static ThingsFeature.DoorValue convertDoorValue(String currentValue) {

		DoorValue value = null;

		switch (SolnoliaModel.Refrigerator.DoorOpen.State.getInstance(currentValue)) {
		case CLOSE:
			value = ThingsFeature.DoorValue.CLOSE;
			break;
		case OPEN:
			value = ThingsFeature.DoorValue.OPEN;
			break;
		default:
			CLog.w(TAG, "convertDoorValue doorState: " + currentValue);
			value = ThingsFeature.DoorValue.CLOSE;
			break;
		}

		return value;
	}

	/**
	 * Any reservation value other than the three timer kinds yields UNKNOWN.
	 */
	public static ThingsFeature.Schedule.Status convertReservation(int remainHour) {

		ThingsFeature.Schedule.Status status = null;

		switch (SolnoliaModel.AirSolution.DataKey.Reservation.Value.getInstance(remainHour)) {
		case SLEEP_TIMER:
			status = ThingsFeature.Schedule.Status.SLEEP;
			break;
		case ONOFF_TIMER:
			status = ThingsFeature.Schedule.Status.OFF;
			break;
		case EASY_TIMER:
			status = ThingsFeature.Schedule.Status.END;
			break;
		default:
			status = ThingsFeature.Schedule.Status.UNKNOWN;
			break;
		}

		return status;
	}

	/**
	 * Merges an incoming feature into the device's stored copy and returns true only if something
	 * was added or changed. The stored object is mutated in place and is what the listener
	 * receives on a change; a newly added feature is passed to the listener as given. Exceptions,
	 * including a cast failure when the incoming feature's type differs from the stored one, are
	 * logged and yield false.
	 */
	public static boolean updateFeature(@NonNull String id, @NonNull ThingsDevice ThingsDevice, @NonNull Feature feature,
			long timestamp, IThingsListener listener) {
		boolean isUpdated = false;
		if (id == null || ThingsDevice == null || feature == null) {
			CLog.e(TAG, "updateFeature null parameter id:" + id + ", thingsDevice: " + ThingsDevice + ", feature: " + feature
					+ ", timestamp: " + timestamp);
			return isUpdated;
		}
		try {
			Feature previousFeature = null;
			String previousValue = null;
			// Only positive timestamps are ordered. An update older than the last accepted one for
			// the same key is dropped, while an equal timestamp passes. The table is updated
			// before the change is applied, so a later failure still advances the stored
			// timestamp.
			if (timestamp > 0) {
				//check Timestamp
				synchronized (sFeatureTimestampTable) {
					// The key is a plain concatenation of id and feature id, so two different
					// pairs that concatenate to the same text share one entry.
					Long oldTimestamp = sFeatureTimestampTable.get(id + feature.getId());
					if (oldTimestamp != null && oldTimestamp > 0 && timestamp < oldTimestamp) {
						CLog.w(TAG, "updateFeature check timestamp id:" + id + ", thingsDevice: " + ThingsDevice + ", feature: "
								+ feature + ", timestamp: " + timestamp);
						return isUpdated;
					}
					sFeatureTimestampTable.put(id + feature.getId(), timestamp);
				}
			}
			ThingsSubDevice thingsSubDevice = null;
			// Sub-device ids look up features on the sub-device. If that sub-device is not found,
			// previousFeature stays null and the feature is added to the parent device instead.
			if (ThingsSubDevice.isSubDeviceId(id)) {
				thingsSubDevice = ThingsDevice.getThingsSubDevices(id);
				if (thingsSubDevice != null) {
					previousFeature = thingsSubDevice.getFeatures().get(feature.getId());
				}
			} else {
				previousFeature = ThingsDevice.getFeatures().get(feature.getId());
			}

			if (previousFeature == null) {
				if(CLog.sIsEnabled){
					CLog.d(TAG, "updateFeature " + id + ", feature added: " + feature.getId() + ", value: " + feature.getValue());
				}
				isUpdated = true;
				if (thingsSubDevice != null) {
					thingsSubDevice.addFeature(feature);
				}else{
					ThingsDevice.addFeature(feature);
				}
				if (listener != null) {
					listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, id, feature);
				}
				return isUpdated;
			}

			if (previousFeature instanceof Power) {
				Power powerFeature = (Power) previousFeature;
				Power updatePowerFeature = (Power) feature;
				if (powerFeature.getValue().getValue() != updatePowerFeature.getValue().getValue()) {
					previousValue = powerFeature.getValue().toString();
					isUpdated = true;
					powerFeature.setValue(updatePowerFeature.getValue());
				}
			} else if (previousFeature instanceof Operation) {
				Operation operationFeature = (Operation) previousFeature;
				Operation updateOperationFeature = (Operation) feature;
				// A change in configurability alone also counts as an update, but only the value
				// is copied across; the configurable flag of the stored feature is left unchanged.
				if (operationFeature.getValue().getValue() != updateOperationFeature.getValue().getValue()
						|| operationFeature.isConfigurable() != updateOperationFeature.isConfigurable()) {
					previousValue = operationFeature.getValue().toString();
					isUpdated = true;
					operationFeature.setValue(updateOperationFeature.getValue());
				}
			} else if (previousFeature instanceof Temperature) {
				Temperature temperatureFeature = (Temperature) previousFeature;
				Temperature updateTemperatureFeature = (Temperature) feature;
				if (temperatureFeature.getValue().getValue() != updateTemperatureFeature.getValue().getValue()) {
					previousValue = temperatureFeature.getValue().toString();
					isUpdated = true;
					temperatureFeature.setValue(updateTemperatureFeature.getValue());
				}
			} else if (previousFeature instanceof Quality) {
				Quality qualityFeature = (Quality) previousFeature;
				Quality updateQualityFeature = (Quality) feature;
				if (qualityFeature.getValue().getValue() != updateQualityFeature.getValue().getValue()) {
					previousValue = qualityFeature.getValue().toString();
					isUpdated = true;
					qualityFeature.setValue(updateQualityFeature.getValue());
				}
			} else if (previousFeature instanceof Schedule) {
				Schedule scheduleFeature = (Schedule) previousFeature;
				Schedule updateScheduleFeature = (Schedule) feature;
				TimeValue timeValue = scheduleFeature.getValue();
				// A negative hour, minute or second in the update means "unchanged" and is
				// skipped, so partial time updates keep the other fields. For example, an update
				// of -1:30:-1 changes only the minutes.
				if (updateScheduleFeature.getValue().getHour() >= 0
						&& timeValue.getHour() != updateScheduleFeature.getValue().getHour()) {
					isUpdated = true;
					timeValue.setHour(updateScheduleFeature.getValue().getHour());
				}
				if (updateScheduleFeature.getValue().getMin() >= 0
						&& timeValue.getMin() != updateScheduleFeature.getValue().getMin()) {
					isUpdated = true;
					timeValue.setMin(updateScheduleFeature.getValue().getMin());
				}
				if (updateScheduleFeature.getValue().getSecond() >= 0
						&& timeValue.getSecond() != updateScheduleFeature.getValue().getSecond()) {
					isUpdated = true;
					timeValue.setSecond(updateScheduleFeature.getValue().getSecond());
				}
				if (isUpdated) {
					// Unlike the other branches, this logs the new time rather than the old one,
					// because the stored TimeValue has already been overwritten.
					previousValue = updateScheduleFeature.getValue().toString();
				}
			} else if (previousFeature instanceof Door) {
				Door doorFeature = (Door) previousFeature;
				Door updateDoorFeature = (Door) feature;
				if (doorFeature.getValue().getValue() != updateDoorFeature.getValue().getValue()) {
					previousValue = doorFeature.getValue().toString();
					isUpdated = true;
					doorFeature.setValue(updateDoorFeature.getValue());
				}
			} else if (previousFeature instanceof RemoteControl) {
				RemoteControl previousRemoteControlFeature = (RemoteControl) previousFeature;
				RemoteControl currentRemoteControlFeature = (RemoteControl) feature;
				if (previousRemoteControlFeature.getValue().getValue() != currentRemoteControlFeature.getValue().getValue()) {
					previousValue = previousRemoteControlFeature.getValue().toString();
					isUpdated = true;
					previousRemoteControlFeature.setValue(currentRemoteControlFeature.getValue());
				}
			}

			// Feature types not handled above are never updated and report false.
			if (listener != null && isUpdated) {
				if(CLog.sIsEnabled){
					CLog.d(TAG, "updateFeature " + id + ", feature updated: " + feature.getId() + ", " + previousValue
							+ " -> " + feature.getValue());
				}
				listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, id, previousFeature);
			}
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return isUpdated;
	}
}
