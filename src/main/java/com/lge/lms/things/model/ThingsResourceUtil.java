package com.lge.lms.things.model;

import android.content.Context;

import com.lge.lms.R;

public class ThingsResourceUtil {
    /**
     * Returns null only when context is null. A null type throws NullPointerException at the
     * switch, because a Java switch on an enum dereferences it.
     */
    public static String getSolnoLiaNameFromType(Context context, ThingsModel.DeviceType type) {
        if(context == null)
            return null;

        String name = null;

        // Only the types listed here have a localized name. UNKNOWN, MCHAIR, LIGHT, TV, STB and
        // CLEANER fall to the default.
        switch(type){
            case AIR_PURIFIER:
                name = context.getString(R.string.sp_com_name_air_NORMAL);
                break;
            case AIRCON:
                name = context.getString(R.string.sp_com_name_air_conditioner_NORMAL);
                break;
            case BEER_MAKER:
                name = context.getString(R.string.sp_com_name_beer_maker_NORMAL);
                break;
            case COOKTOP:
                name = context.getString(R.string.sp_com_name_cooktop_NORMAL);
                break;
            case DEHUMIDIFIER:
                name = context.getString(R.string.sp_com_name_dehumidifier_NORMAL);
                break;
            case DISHWASHER:
                name = context.getString(R.string.sp_com_name_dishwasher_NORMAL);
                break;
            case DRYER:
                name = context.getString(R.string.sp_com_name_dryer_NORMAL);
                break;
            // HOMBOT is shown with the robot cleaner string, and LAUNDRY below with the washing
            // machine string.
            case HOMBOT:
                name = context.getString(R.string.sp_com_name_robot_cleaner_NORMAL);
                break;
            case HOOD:
                name = context.getString(R.string.sp_com_name_hood_NORMAL);
                break;
            case HUMIDIFIER:
                name = context.getString(R.string.sp_com_name_humidifier_NORMAL);
                break;
            case KIMCHI_REFRIGERATOR:
                name = context.getString(R.string.sp_com_name_kimchi_refrigerator_NORMAL);
                break;
            case LAUNDRY:
                name = context.getString(R.string.sp_com_name_washing_machine_NORMAL);
                break;
            case OVEN:
                name = context.getString(R.string.sp_com_name_oven_NORMAL);
                break;
            case RANGE:
                name = context.getString(R.string.sp_com_name_range_NORMAL);
                break;
            case REFRIGERATOR:
                name = context.getString(R.string.sp_com_name_fridge_NORMAL);
                break;
            case STYLER:
                name = context.getString(R.string.sp_com_name_styler_NORMAL);
                break;
            case WATER:
                name = context.getString(R.string.sp_com_name_water_purifier_NORMAL);
                break;
            case WINE_CELLAR:
                name = context.getString(R.string.sp_com_name_wine_cellar_NORMAL);
                break;
            // The fallback is the literal "UNKNOWN" and is not localized, so callers get a
            // non-null value for any non-null type once context is set.
            default:
                name = "UNKNOWN";
        }
        return name;
    }
}
