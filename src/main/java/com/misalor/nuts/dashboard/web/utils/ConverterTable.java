package com.misalor.nuts.dashboard.web.utils;

import android.content.Context;
import android.text.TextUtils;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Provide the icon by product object
 */

public class ConverterTable {

    /**
     * Several types share one code, e.g. washer and dryer both give "GWM", so a reverse lookup by
     * code cannot tell them apart.
     */
    private static final HashMap<DeviceType, String> codeByType = new HashMap<>();

    static {
        codeByType.put(DeviceType.PRODUCT_TYPE_STYLER, "GSM");
        codeByType.put(DeviceType.PRODUCT_TYPE_REFRIGERATOR, "GRM");
        codeByType.put(DeviceType.PRODUCT_TYPE_KIMCHI_REFRIGERATOR, "GGM");
        codeByType.put(DeviceType.PRODUCT_TYPE_WATERPURIFIER, "GHM");
        codeByType.put(DeviceType.PRODUCT_TYPE_WASHER, "GWM");
        codeByType.put(DeviceType.PRODUCT_TYPE_DRYER, "GWM");
        codeByType.put(DeviceType.PRODUCT_TYPE_DISHWASHER, "GDM");
        codeByType.put(DeviceType.PRODUCT_TYPE_OVEN, "GOM");
        codeByType.put(DeviceType.PRODUCT_TYPE_MICROWAVE_RANGE, "GMM");
        codeByType.put(DeviceType.PRODUCT_TYPE_COOKTOP, "GTM");
        codeByType.put(DeviceType.PRODUCT_TYPE_HOOD, "GFM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AIRCONDITIONER, "GAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AIRPURIFIER, "GPM");
        codeByType.put(DeviceType.PRODUCT_TYPE_DEHUMIDIFIER, "GJM");
        codeByType.put(DeviceType.PRODUCT_TYPE_ROBOTKING, "GKM");
        codeByType.put(DeviceType.PRODUCT_TYPE_WINE_REFRIGERATOR, "GYM");
        codeByType.put(DeviceType.PRODUCT_TYPE_CEILING_FAN, "GZM");
        codeByType.put(DeviceType.PRODUCT_TYPE_WATER_HEATER, "GBM");
        codeByType.put(DeviceType.PRODUCT_TYPE_SMART_LAMP, "ILM");
        codeByType.put(DeviceType.PRODUCT_TYPE_HARVESTER, "GEM");
        codeByType.put(DeviceType.PRODUCT_TYPE_HANDSTICK, "GQM");
        codeByType.put(DeviceType.PRODUCT_TYPE_ARCH, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_MISSG, "IMM");
        // The sensor types here share "IMM" with MISSG.
        codeByType.put(DeviceType.PRODUCT_TYPE_AQARA_MOTION_SENSOR, "IMM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AQARA_TEMPHUMI_SENSOR, "IMM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AQARA_DOOR_SENSOR, "IMM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AQARA_PLUG_SENSOR, "IMM");

        codeByType.put(DeviceType.PRODUCT_TYPE_SOLNOLIA_SENSOR, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_SOLAR_SENSOR, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_LG_SMART_BULB, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_DG_MOTION_SENSOR, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_DW_SMART_PLUG, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_DUST_SENSOR, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_EASY_SMART_PLUG, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_IOT_PACKAGE_LIGHTING_GROUP_TYPE, "IAM");
        codeByType.put(DeviceType.PRODUCT_TYPE_SMOKE_SENSOR, "IMM");
        codeByType.put(DeviceType.PRODUCT_TYPE_EMS_AIR_STATION, "IEM");
        codeByType.put(DeviceType.PRODUCT_TYPE_AIR_SENSOR, "ISM");
        codeByType.put(DeviceType.PRODUCT_TYPE_DUST_SENSOR, "IDM");
        codeByType.put(DeviceType.PRODUCT_TYPE_TV, "TVM");
    }

    public static boolean hasTypeCodeFor(String type) {
        // The string is resolved through DeviceType.get before the lookup, so a string that maps
        // to no listed type gives false.
        return hasTypeCodeFor(DeviceType.get(type));
    }

    public static boolean hasTypeCodeFor(DeviceType type) {
        return codeByType.containsKey(type);
    }

    public static String getProductTypeCodeName(Product product) {
        // product must be non-null; its moduleName takes precedence over its type.
        return getProductTypeCodeName(product.moduleName, product.type);
    }

    // A non-empty module name is used as is, except "TV" which falls back to the type's code name
    public static String getProductTypeCodeName(String moduleName, String type) {

        // Every branch reassigns this, so the empty start value is never returned.
        String codeName = "";
        if (!TextUtils.isEmpty(moduleName)) {
            // For "TV" the module name is not returned as is; the code comes from the type
            // instead, e.g. TV type gives "TVM".
            if ("TV".equals(moduleName)) {
                codeName = getProductTypeCodeName(DeviceType.get(type));
            } else {
                codeName = moduleName;
            }
        } else {
            codeName = getProductTypeCodeName(DeviceType.get(type));
        }
        return codeName;
    }

    public static String getProductTypeCodeName(DeviceType type) {
        String product_type_code;
        if (hasTypeCodeFor(type)) {
            product_type_code = codeByType.get(type);
        } else {
            // Unlisted types, including unknown ones, fall back to "GCM" and never return null.
            product_type_code = "GCM";
        }
        return product_type_code;
    }

    /**
     * This is to convert Product "type" value to type code name.
     *
     * @param type product type
     * @return the type code name, "GCM" if none is known
     */

    public static String getProductTypeCodeName(String type) {
        return getProductTypeCodeName(DeviceType.get(type));
    }

    public static DeviceType moduleNameToType(String moduleName) {
        // containsValue is case-sensitive while the loop below ignores case, so a lower-case code
        // like "gwm" finds no match and gives PRODUCT_TYPE_UNKOWN.
        if (codeByType.containsValue(moduleName)) {
            // HashMap iteration order is unspecified, so for a shared code like "IAM" or "IMM"
            // which type is returned is not fixed.
            for (Map.Entry<DeviceType, String> entry : codeByType.entrySet()) {
                if (moduleName.equalsIgnoreCase(entry.getValue()))
                    return entry.getKey();
            }
        }
        // A null moduleName also ends here, since containsValue accepts null and this map holds no
        // null values.
        return DeviceType.PRODUCT_TYPE_UNKOWN;
    }


    public static int getProductTypeIcon(Context context, String moduleName, DeviceType type, Product product) {
        // Types in the fixed table win; the switch below only handles the types whose icon depends
        // on the device code.
        if (iconByType.containsKey(type)) {
            return iconByType.get(type);
        } else {
            // A null type throws here, because switching on an enum dereferences it.
            switch (type) {
                case PRODUCT_TYPE_WASHER:
                    // product must be non-null for these three cases.
                    return getWasherIcon(context, product.deviceCode);
                case PRODUCT_TYPE_AIRCONDITIONER:
                    return getAirConditionerIcon(context, moduleName, product.deviceCode);
                case PRODUCT_TYPE_MISSG:
                    return getMissgIcon(context, product.deviceCode);
                default:
                    return R.drawable.sys;
            }
        }
    }

    /**
     * Declared after the method that reads it but filled in by a static block, which runs at class
     * load before any call.
     */
    private static final HashMap<DeviceType, Integer> iconByType = new HashMap<>();

    static {
        iconByType.put(DeviceType.PRODUCT_TYPE_REFRIGERATOR, R.drawable.grm);
        iconByType.put(DeviceType.PRODUCT_TYPE_KIMCHI_REFRIGERATOR, R.drawable.ggm);
        iconByType.put(DeviceType.PRODUCT_TYPE_WATERPURIFIER, R.drawable.ghm);
        iconByType.put(DeviceType.PRODUCT_TYPE_WINE_REFRIGERATOR, R.drawable.home_ic_device_winecellar);
        iconByType.put(DeviceType.PRODUCT_TYPE_STYLER, R.drawable.gsm);

        iconByType.put(DeviceType.PRODUCT_TYPE_DRYER, R.drawable.dryer);
        iconByType.put(DeviceType.PRODUCT_TYPE_DISHWASHER, R.drawable.gdm);
        iconByType.put(DeviceType.PRODUCT_TYPE_OVEN, R.drawable.gom);
        iconByType.put(DeviceType.PRODUCT_TYPE_MICROWAVE_RANGE, R.drawable.gmm);
        iconByType.put(DeviceType.PRODUCT_TYPE_COOKTOP, R.drawable.gtm);
        iconByType.put(DeviceType.PRODUCT_TYPE_HOOD, R.drawable.gfm);

        iconByType.put(DeviceType.PRODUCT_TYPE_AIRPURIFIER, R.drawable.gpm);
        iconByType.put(DeviceType.PRODUCT_TYPE_DEHUMIDIFIER, R.drawable.gjm);
        iconByType.put(DeviceType.PRODUCT_TYPE_CEILING_FAN, R.drawable.home_ic_device_ceilingfan);

        iconByType.put(DeviceType.PRODUCT_TYPE_WATER_HEATER, R.drawable.gam_awhp);
        iconByType.put(DeviceType.PRODUCT_TYPE_SMART_LAMP, R.drawable.home_ic_device_smartlight);
        iconByType.put(DeviceType.PRODUCT_TYPE_HARVESTER, R.drawable.gem);
        iconByType.put(DeviceType.PRODUCT_TYPE_HANDSTICK, R.drawable.gqm);
        iconByType.put(DeviceType.PRODUCT_TYPE_ROBOTKING, R.drawable.gkm);
        iconByType.put(DeviceType.PRODUCT_TYPE_ARCH, R.drawable.iam);
        iconByType.put(DeviceType.PRODUCT_TYPE_AQARA_MOTION_SENSOR, R.drawable.imm_motion);
        iconByType.put(DeviceType.PRODUCT_TYPE_AQARA_TEMPHUMI_SENSOR, R.drawable.home_ic_device_temphumidity);
        iconByType.put(DeviceType.PRODUCT_TYPE_AQARA_DOOR_SENSOR, R.drawable.imm_door);
        iconByType.put(DeviceType.PRODUCT_TYPE_AQARA_PLUG_SENSOR, R.drawable.imm_plug);
        iconByType.put(DeviceType.PRODUCT_TYPE_SOLAR_SENSOR, R.drawable.imm_solar);
        iconByType.put(DeviceType.PRODUCT_TYPE_IOT_LG_SMART_BULB, R.drawable.imm_blub);
        iconByType.put(DeviceType.PRODUCT_TYPE_IOT_DW_SMART_PLUG, R.drawable.imm_plug);
        iconByType.put(DeviceType.PRODUCT_TYPE_IOT_EASY_SMART_PLUG, R.drawable.imm_plug);

        iconByType.put(DeviceType.PRODUCT_TYPE_EMS_AIR_STATION, R.drawable.ism);
        iconByType.put(DeviceType.PRODUCT_TYPE_AIR_SENSOR, R.drawable.ism);
        iconByType.put(DeviceType.PRODUCT_TYPE_DUST_SENSOR, R.drawable.ism);

        iconByType.put(DeviceType.PRODUCT_TYPE_IOT_DG_MOTION_SENSOR, R.drawable.imm_motion);
        iconByType.put(DeviceType.PRODUCT_TYPE_IOT_DUST_SENSOR, R.drawable.sys);

        iconByType.put(DeviceType.PRODUCT_TYPE_TV, R.drawable.plugin_tv);
    }

    private static int getAirConditionerIcon(Context context, String modelName, String deviceCode) {
        // A missing model name or "Normal-401" picks the icon by device code, e.g. code "AB" looks
        // up drawable "gam_ab".
        if (modelName == null || "Normal-401".equals(modelName)) {
            if (deviceCode != null) {
                // getIdentifier returns 0 when no such drawable exists, and that 0 is returned as
                // is.
                return context.getResources().getIdentifier("gam_" + deviceCode.toLowerCase(Locale.ENGLISH), "drawable", context.getPackageName());
            } else {
                return R.drawable.gam;
            }
        }

        int type = 0;

        // The model name prefix selects the icon
        String[] names = modelName.split("_");
        // split always yields at least one element, so names[0] exists even with no underscore.
        String upper = names[0];
        // Model names shorter than three characters are taken whole.
        String lower = modelName.substring(0, Math.min(3, modelName.length()));
        // The "F-Q" prefix wins over the underscore split, e.g. "F-Q12_X" is treated as "F-Q" and
        // not "F-Q12".
        if (lower.equals("F-Q")) {
            upper = lower;
        }

        // Matching is case-sensitive; any prefix not listed becomes -1 and gets the RAC icon.
        switch (upper) {
            case "RAC":
                type = 0;
                break;
            case "PAC":
                type = 1;
                break;
            case "F-Q":
                type = 2;
                break;
            case "POT":
                type = 3;
                break;
            case "WIN":
                type = 4;
                break;
            case "PTAC":
                type = 5;
                break;
            case "AWHP":
                type = 6;
                break;
            case "CST":
                type = 7;
                break;
            case "DUCT":
                type = 8;
                break;
            case "SPAC":
                type = 9;
                break;
            case "CSL":
                type = 10;
                break;
            case "CVT":
                type = 11;
                break;
            case "VENT":
                type = 12;
                break;
            default:
                type = -1;
                break;
        }

        int resId = R.drawable.gam_rac;
        switch (type) {
            case 0:
                resId = R.drawable.gam_rac;
                break;
            case 1:
                resId = R.drawable.gam_pac;
                break;
            // F-Q shares the PAC icon.
            case 2:
                resId = R.drawable.gam_pac;
                break;
            case 3:
                resId = R.drawable.gam_pot;
                break;
            case 4:
            case 5:
                resId = R.drawable.gam_win;
                break;
            case 6:
                resId = R.drawable.gam_awhp;
                break;
            // CST, DUCT, SPAC, CSL and CVT all share one icon.
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                resId = R.drawable.gam_ai04;
                break;
            case 12:
                resId = R.drawable.gam_ai08;
                break;
            default:
                resId = R.drawable.gam_rac;
                break;
        }
        return resId;
    }

    private static int getWasherIcon(Context context, String deviceCode) {
        // Only a null or empty code falls back; other codes build a name, e.g. "X1" looks up
        // "gwm_x1", and 0 comes back if no such drawable exists.
        if (deviceCode != null && !deviceCode.equals("")) {
            // Locale.ENGLISH keeps the lower-casing independent of the device locale, which
            // matters for names like "I" under Turkish rules.
            int resmid = context.getResources().getIdentifier("gwm_" + deviceCode.toLowerCase(Locale.ENGLISH),
                    "drawable", context.getPackageName());
            return resmid;
        } else {
            return R.drawable.gwm;
        }
    }

    private static int getMissgIcon(Context context, String deviceCode) {
        // Same rule as the washer lookup but with the "imm_" prefix and R.drawable.imm as the
        // fallback.
        if (deviceCode != null && !deviceCode.equals("")) {
            int resmid = context.getResources().getIdentifier("imm_" + deviceCode.toLowerCase(Locale.ENGLISH),
                    "drawable", context.getPackageName());
            return resmid;
        } else {
            return R.drawable.imm;
        }
    }
}
