package com.lge.lms.things.service.solnolia.t20.model;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;

import java.util.List;

/**
 * Routes SolnoLia model JSON to per-category helpers by device type. Every method here catches
 * exceptions and returns a neutral value (null, -1 or false) rather than throwing.
 */
public class SolnoliaModelStatus {
    public static final String TAG = "SolnoliaModelStatus";

    /**
     * Returns null for any type without a helper, and also when the helper throws. Callers must
     * treat null as "no features", not as an empty list.
     */
    public static List<ThingsFeature.Feature> getFeaturesFromModelJson(ThingsDevice device, JsonObject modelJson) {
        try {
            // DEHUMIDIFIER is handled by the air helper here, yet isSupported does not list it, so
            // the two answers can differ for that type.
            if (device.getDeviceType() == ThingsModel.DeviceType.AIRCON ||
                    device.getDeviceType() == ThingsModel.DeviceType.AIR_PURIFIER ||
                    device.getDeviceType() == ThingsModel.DeviceType.DEHUMIDIFIER) {
                return SolnoliaModelAirStatus.getFeaturesFromModelJson(modelJson);
            } else if (device.getDeviceType() == ThingsModel.DeviceType.LAUNDRY) {
                return SolnoliaModelLaundryStatus.getFeaturesFromModelJson(modelJson);
            } else if (device.getDeviceType() == ThingsModel.DeviceType.REFRIGERATOR) {
                return SolnoliaModelRefStatus.getFeaturesFromModelJson(device, modelJson);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Maps a push code to a string resource id, or -1 when the code is unknown for that device
     * type. The same code means different things per type: "0004" is another user's unregistration
     * when isOtherUser is set, but a filter notice for a refrigerator.
     */
    public static int getPushMessageFromCode(ThingsModel.DeviceType deviceType, String code, boolean isOtherUser) {
        try {
            // 복수 사용자 관련 코드
            if (isOtherUser) {
                // Other-user codes are checked before the device type, so with isOtherUser true
                // the device-specific tables are never consulted. An unmatched code falls through
                // to -1.
                switch (code) {
                    case "0001":
                        return R.string.sp_com_added_another_user_NORMAL;
                    case "0003":
                        return R.string.sp_com_unregistered_by_another_user_NORMAL;
                    case "0004":
                        return R.string.sp_com_initialized_and_unregistered_NORMAL;
                }

            } else {
                // 냉장고 관련 코드
                if (deviceType == ThingsModel.DeviceType.REFRIGERATOR) {
                    switch (code) {
                        case "0004":
                            return R.string.sp_com_need_replace_filter_NORMAL;
                        case "0008":
                            return R.string.sp_ref_door_open_NORMAL;
                    }

                // 세탁기 관련 코드
                } else if (deviceType == ThingsModel.DeviceType.LAUNDRY) {
                    switch (code) {
                        case "0000":
                            return R.string.sp_wm_finished_cycle_NORMAL;
                        case "0100":
                            return R.string.sp_wm_stopped_cycle_NORMAL;
                        case "0200":
                            return R.string.sp_wm_turn_off_remote_control_NORMAL;
                        case "0201":
                            return R.string.sp_wm_start_remote_control_NORMAL;
                        case "4000":
                            return R.string.sp_wm_off_and_on_to_connect_network_NORMAL;
                        case "4001":
                            return R.string.sp_wm_finished_cycle_mini_washer_NORMAL;
                        case "4002":
                            return R.string.sp_wm_stopped_cycle_mini_washer_NORMAL;
                    }

                // 세탁건조기 관련 코드
                } else if (deviceType == ThingsModel.DeviceType.DRYER) {
                    // Dryer codes are recognised but map to no message, so both cases end at -1
                    // just like unknown codes.
                    switch (code) {
                        case "0000":
                            break;
                        case "0100":
                            break;
                    }

                // 공기청정기, 에어컨 관련 코드
                } else if (deviceType == ThingsModel.DeviceType.AIRCON ||
                        deviceType == ThingsModel.DeviceType.AIR_PURIFIER) {
                    switch (code) {
                        // Both codes share one filter message with the refrigerator's "0004".
                        case "0006":
                        case "0007":
                            return R.string.sp_com_need_replace_filter_NORMAL;
                        case "0008":
                            return R.string.sp_ac_refill_water_tank_NORMAL;
                        case "0009":
                            return R.string.sp_ac_need_clean_humidifier_filter_NORMAL;
                        case "0011":
                            return R.string.sp_ac_need_clean_prefilter_NORMAL;
                        case "0012":
                            return R.string.sp_ac_need_clean_dust_collection_and_deodorization_filter_NORMAL;
                    }
                // 홈봇 관련 코드
                } else if (deviceType == ThingsModel.DeviceType.HOMBOT) {
                    switch (code) {
                        // "0001" gives the added-user message here even when isOtherUser is false.
                        case "0001":
                            return R.string.sp_com_added_another_user_NORMAL;
                        case "0500":
                            return R.string.sp_rk_started_home_guard_NORMAL;
                        case "0501":
                            return R.string.sp_rk_exited_home_guard_NORMAL;
                        case "0510":
                            return R.string.sp_rk_stopped_unable_move_home_guard_NORMAL;
                        case "0511":
                            return R.string.sp_rk_stopped_low_battery_home_guard_NORMAL;
                        case "0512":
                            return R.string.sp_rk_stopped_home_guard_NORMAL;
                        case "0513":
                            return R.string.sp_rk_stopped_trouble_moving_home_guard_NORMAL;
                        case "0520":
                            return R.string.sp_rk_canceled_running_home_guard_cleaning_NORMAL;
                        case "0521":
                        case "0522":
                            return R.string.sp_rk_cacneled_other_function_home_guard_NORMAL;
                        case "0523":
                            return R.string.sp_rk_canceled_cannot_move_home_guard_NORMAL;
                        case "0524":
                            return R.string.sp_rk_canceled_low_battery_home_guard_NORMAL;
                        case "0525":
                            return R.string.sp_rk_canceled_camera_off_home_guard_NORMAL;
                        case "0530":
                            return R.string.sp_rk_completed_cleaning_NORMAL;
                        case "0533":
                            return R.string.sp_rk_check_map_and_charging_location_NORMAL;
                    }
                }
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        // -1 is never a valid resource id, so callers can use it to skip the notification.
        return -1;
    }

    /**
     * Returns false for unsupported types and when the helper throws, so a parse error looks the
     * same as "not available".
     */
    public static boolean isAvailable(ThingsModel.DeviceType deviceType, JsonObject modelJson) {
        try {
            if (deviceType == ThingsModel.DeviceType.AIRCON ||
                    deviceType == ThingsModel.DeviceType.AIR_PURIFIER ||
                    deviceType == ThingsModel.DeviceType.DEHUMIDIFIER) {
                return SolnoliaModelAirStatus.isAvailable(modelJson);
            } else if (deviceType == ThingsModel.DeviceType.REFRIGERATOR) {
                return SolnoliaModelRefStatus.isAvailable(modelJson);
            } else if (deviceType == ThingsModel.DeviceType.LAUNDRY) {
                return SolnoliaModelLaundryStatus.isAvailable(modelJson);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Keep this list in step with the dispatch methods above. AIRCON, AIR_PURIFIER, REFRIGERATOR
     * and LAUNDRY are dispatched in every method. DEHUMIDIFIER is dispatched but not reported as
     * supported.
     */
    public static boolean isSupported(ThingsModel.DeviceType deviceType) {
        // A null deviceType throws a NullPointerException here, because this method has no catch.
        switch (deviceType) {
            case AIRCON:
            case AIR_PURIFIER:
            case REFRIGERATOR:
            case LAUNDRY:
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * The timestamp and listener are passed unchanged to the category helper. The result is false
     * when the type has no helper or the helper throws.
     */
    public static boolean setFeatures(ThingsDevice device, JsonObject modelJson, long timestamp, IThingsListener listener) {
        try {
            if (device.getDeviceType() == ThingsModel.DeviceType.AIRCON ||
                    device.getDeviceType() == ThingsModel.DeviceType.AIR_PURIFIER ||
                    device.getDeviceType() == ThingsModel.DeviceType.DEHUMIDIFIER) {
                return SolnoliaModelAirStatus.setFeatures(device, modelJson, timestamp, listener);
            } else if (device.getDeviceType() == ThingsModel.DeviceType.REFRIGERATOR) {
                return SolnoliaModelRefStatus.setFeatures(device, modelJson, timestamp, listener);
            } else if (device.getDeviceType() == ThingsModel.DeviceType.LAUNDRY) {
                return SolnoliaModelLaundryStatus.setFeatures(device, modelJson, timestamp, listener);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Adds the launch feature only once. An existing "feature.launch" entry is left unchanged, so
     * a later name or status is ignored and no update is sent.
     */
    public static void setLaunchFeature(ThingsDevice device, String name, ThingsFeature.Launch.Status status, IThingsListener listener) {
        try {
            // The cast assumes that the "feature.launch" key always holds a Launch. Any other type
            // throws ClassCastException, which is caught and logged.
            ThingsFeature.Launch launch = (ThingsFeature.Launch) device.getFeatures().get("feature.launch");
            if (launch == null) {
                ThingsFeature.Launch feature = new ThingsFeature.Launch(true, true, name, status);
                device.addFeature(feature);
                if (listener != null) {
                    // The listener is notified only when a new feature is added, never for an
                    // existing one.
                    listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, device.getDeviceId(), feature);
                }
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
