package com.misalor.nuts.thingstv.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import androidx.core.text.TextUtilsCompat;
import android.util.Log;
import android.view.View;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.thingstv.smarttv.Device;
import com.misalor.nuts.thingstv.smarttv.DeviceFeature;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class has static utility functions.
 */
public class Utility
{
    private static final String logTag = "Utility";

    /**
     * Converts ThingsDevice to Device.
     *
     * @param device ThingsDevice
     * @return Device
     */
    public static Device convertThingsDeviceToDevice(ThingsDevice device)
    {
        // Returns null for a null device. The resulting Device keeps a reference to its source
        // ThingsDevice.
        Device ret = null;
        if (device != null) {
            ret = new Device(device.getConnectionState().getValue(), device.getDetailState().getValue(),
                    device.getDeviceId(), device.getDeviceType().getValue(),
                    convertThingsFeaturesToDeviceFeatures(new ArrayList<>(device.getFeatures().values())),
                    device.isOnline(), device.isRegistered(), device.isSupportRegister(),
                    device.getModelCode(), device.getModelName(), device.getName(), device.getAlias(),
                    device.getServiceId(), device.getServiceType().getValue(),
                    convertThingsFeaturesToDeviceFeatures(device.getSupportedFeatures()));
            ret.setThingsDevice(device);
        }
        return ret;
    }

    /**
     * Converts list of ThingsFeature to list of DeviceFeature.
     *
     * @param srcList list of ThingsFeature
     * @return list of Feature
     */
    public static List<DeviceFeature.Feature> convertThingsFeaturesToDeviceFeatures(List<ThingsFeature.Feature> srcList)
    {
        // Never returns null. A null source list gives an empty list, and features that convert to
        // null are dropped.
        List<DeviceFeature.Feature> ret = new ArrayList<>();
        if (srcList != null) {
            for (ThingsFeature.Feature src : srcList) {
                DeviceFeature.Feature dst = convertThingsFeatureToDeviceFeature(src);
                if (dst != null) {
                    ret.add(dst);
                }
            }
        }

        return ret;
    }

    /**
     * Converts ThingsFeature to DeviceFeature.
     *
     * @param src ThingsFeature
     * @return DeviceFeature
     */
    public static DeviceFeature.Feature convertThingsFeatureToDeviceFeature(ThingsFeature.Feature src)
    {
        DeviceFeature.Feature dst = null;

        // The specific subclass checks must come before the generic fallback. Any other non-null
        // feature is wrapped as an Expansion, and only a null source yields null.
        if (src instanceof ThingsFeature.ChannelUpDown) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.ChannelUpDown) src);
        } else if (src instanceof ThingsFeature.EnableFeature) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.EnableFeature) src);
        } else if (src instanceof ThingsFeature.ExternalInput) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.ExternalInput) src);
        } else if (src instanceof ThingsFeature.Mute) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.Mute) src);
        } else if (src instanceof ThingsFeature.Power) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.Power) src);
        } else if (src instanceof ThingsFeature.VolumeUpDown) {
            dst = convertThingsFeatureToDeviceFeature((ThingsFeature.VolumeUpDown) src);
        } else if (src != null) {
            dst = new DeviceFeature.Expansion(src);
        }

        // Each converted feature keeps its source so it can later be cloned back by
        // convertDeviceFeatureToThingsFeature.
        if (dst != null) {
            dst.setThingsFeature(src);
        }

        return dst;
    }

    /**
     * Converts ThingsFeature.ChannelUpDown to DeviceFeature.ChannelUpDown.
     *
     * @param src ThingsFeature.ChannelUpDown
     * @return DeviceFeature.ChannelUpDown
     */
    public static DeviceFeature.ChannelUpDown
            convertThingsFeatureToDeviceFeature(ThingsFeature.ChannelUpDown src)
    {
        DeviceFeature.ChannelUpDown dst;
        ThingsFeature.UpDownValue srcUpDownValue = src.getValue();
        // A missing up/down value becomes 0, which the reverse conversion treats as neither up nor
        // down.
        int value = srcUpDownValue != null ? srcUpDownValue.getValue() : 0;
        DeviceFeature.UpDownValue dstUpDownValue = new DeviceFeature.UpDownValue(value);
        dst = new DeviceFeature.ChannelUpDown(src.isConfigurable(), dstUpDownValue, src.getCurrentValue());
        return dst;
    }

    /**
     * Converts ThingsFeature.VolumeUpDown to DeviceFeature.VolumeUpDown.
     *
     * @param src ThingsFeature.VolumeUpDown
     * @return DeviceFeature.VolumeUpDown
     */
    public static DeviceFeature.VolumeUpDown
            convertThingsFeatureToDeviceFeature(ThingsFeature.VolumeUpDown src)
    {
        DeviceFeature.VolumeUpDown dst;
        ThingsFeature.UpDownValue srcUpDownValue = src.getValue();
        int value = srcUpDownValue != null ? srcUpDownValue.getValue() : 0;
        DeviceFeature.UpDownValue dstUpDownValue = new DeviceFeature.UpDownValue(value);
        dst = new DeviceFeature.VolumeUpDown(src.isConfigurable(), dstUpDownValue, src.getCurrentValue());
        return dst;
    }

    /**
     * Converts ThingsFeature.Mute to DeviceFeature.Mute.
     *
     * @param src ThingsFeature.Mute
     * @return DeviceFeature.Mute
     */
    public static DeviceFeature.Mute
            convertThingsFeatureToDeviceFeature(ThingsFeature.Mute src)
    {
        DeviceFeature.Mute dst;
        ThingsFeature.PowerValue srcPowerValue = src.getValue();
        // A missing power value is passed to PowerValue.getInstance as 0.
        int value = srcPowerValue != null ? srcPowerValue.getValue() : 0;
        DeviceFeature.PowerValue dstPowerValue = DeviceFeature.PowerValue.getInstance(value);
        dst = new DeviceFeature.Mute(src.isConfigurable(), dstPowerValue);
        return dst;
    }

    /**
     * Converts ThingsFeature.Power to DeviceFeature.Power.
     *
     * @param src ThingsFeature.Power
     * @return DeviceFeature.Power
     */
    public static DeviceFeature.Power
            convertThingsFeatureToDeviceFeature(ThingsFeature.Power src)
    {
        DeviceFeature.Power dst;
        ThingsFeature.PowerValue srcPowerValue = src.getValue();
        int value = srcPowerValue != null ? srcPowerValue.getValue() : 0;
        DeviceFeature.PowerValue dstPowerValue = DeviceFeature.PowerValue.getInstance(value);
        dst = new DeviceFeature.Power(src.isConfigurable(), dstPowerValue);
        return dst;
    }

    /**
     * Converts ThingsFeature.ExternalInput to DeviceFeature.ExternalInput.
     *
     * @param src ThingsFeature.ExternalInput
     * @return DeviceFeature.ExternalInput
     */
    public static DeviceFeature.ExternalInput
            convertThingsFeatureToDeviceFeature(ThingsFeature.ExternalInput src)
    {
        DeviceFeature.ExternalInput dst;
        ThingsFeature.StringListValue srcStringListValue = src.getValue();
        String value = srcStringListValue != null ? srcStringListValue.getValue() : null;
        // A missing value gives a null selection and an empty input list rather than a null list.
        List<String> list = srcStringListValue != null ? srcStringListValue.getList() : new ArrayList<String>();
        DeviceFeature.StringListValue dstValue = new DeviceFeature.StringListValue(value, list);
        dst = new DeviceFeature.ExternalInput(src.isConfigurable(), dstValue);
        return dst;
    }

    /**
     * Converts ThingsFeature.EnableFeature to DeviceFeature.EnableFeature.
     *
     * @param src ThingsFeature.EnableFeature
     * @return DeviceFeature.EnableFeature
     */
    public static DeviceFeature.EnableFeature
            convertThingsFeatureToDeviceFeature(ThingsFeature.EnableFeature src)
    {
        // Unlike the other converters, this one assumes getValue and getAvailableValues are
        // non-null and throws otherwise.
        DeviceFeature.EnableValue dstValue = new DeviceFeature.EnableValue(src.getValue().getFeatureId(), src.getValue().isEnable());
        List<DeviceFeature.EnableValue> dstList = new ArrayList<>();
        for (ThingsFeature.EnableValue value : src.getAvailableValues()) {
            dstList.add(new DeviceFeature.EnableValue(value.getFeatureId(), value.isEnable()));
        }

        return new DeviceFeature.EnableFeature(src.isConfigurable(), dstValue, dstList);
    }

    /**
     * Converts DeviceFeature to ThingsFeature.
     *
     * @param feature DeviceFeature.
     * @return A clone of the underlying ThingsFeature with the DeviceFeature's value applied,
     * or the underlying ThingsFeature itself for other feature types.
     * If cloning fails, {@code null} will be returned.
     */
    public static ThingsFeature.Feature convertDeviceFeatureToThingsFeature(DeviceFeature.Feature feature)
    {
        // The stored ThingsFeature is cloned before it is changed, so the instance held by the
        // DeviceFeature stays as it was. The cast to the DeviceFeature subtype assumes the feature
        // was built from the same kind of ThingsFeature.
        ThingsFeature.Feature tFeature = feature.getThingsFeature();
        if (tFeature instanceof ThingsFeature.ChannelUpDown) {
            // A value other than 1 or 2, including a missing one that stays 0, leaves the cloned
            // value as it was.
            int channelUpDown = 0;
            DeviceFeature.UpDownValue upDownValue = ((DeviceFeature.ChannelUpDown) feature).getValue();
            if (upDownValue != null) {
                channelUpDown = upDownValue.getValue();
            }
            try {
                ThingsFeature.ChannelUpDown clonedTFeature = ((ThingsFeature.ChannelUpDown) tFeature).clone();
                ThingsFeature.UpDownValue value = clonedTFeature.getValue();
                // 2 is down, 1 is up
                if (channelUpDown == 2) {
                    value.setDown();
                } else if (channelUpDown == 1) {
                    value.setUp();
                }

                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        } else if (tFeature instanceof ThingsFeature.ExternalInput) {
            String externalInputValue = null;
            DeviceFeature.StringListValue stringListValue = ((DeviceFeature.ExternalInput) feature).getValue();
            if (stringListValue != null) {
                externalInputValue = stringListValue.getValue();
            }
            try {
                ThingsFeature.ExternalInput clonedTFeature = ((ThingsFeature.ExternalInput) tFeature).clone();
                // Assumes the clone has a non-null value. A null selection is written through as
                // null.
                clonedTFeature.getValue().setValue(externalInputValue);
                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        } else if (tFeature instanceof ThingsFeature.Mute) {
            int powerValue = 0;
            DeviceFeature.PowerValue dPowerValue = ((DeviceFeature.Mute) feature).getValue();
            if (dPowerValue != null) {
                powerValue = dPowerValue.getValue();
            }
            try {
                ThingsFeature.Mute clonedTFeature = ((ThingsFeature.Mute) tFeature).clone();
                // Only an exact OFF maps to OFF. Every other value, including a missing one that
                // stays 0, becomes ON.
                if (powerValue == DeviceFeature.PowerValue.OFF.getValue()) {
                    clonedTFeature.setValue(ThingsFeature.PowerValue.OFF);
                } else {
                    clonedTFeature.setValue(ThingsFeature.PowerValue.ON);
                }
                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        } else if (tFeature instanceof ThingsFeature.Power) {
            int powerValue = 0;
            DeviceFeature.PowerValue dPowerValue = ((DeviceFeature.Power) feature).getValue();
            if (dPowerValue != null) {
                powerValue = dPowerValue.getValue();
            }
            try {
                ThingsFeature.Power clonedTFeature = ((ThingsFeature.Power) tFeature).clone();
                if (powerValue == DeviceFeature.PowerValue.OFF.getValue()) {
                    clonedTFeature.setValue(ThingsFeature.PowerValue.OFF);
                } else {
                    clonedTFeature.setValue(ThingsFeature.PowerValue.ON);
                }
                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        } else if (tFeature instanceof ThingsFeature.VolumeUpDown) {
            int volumeUpDown = 0;
            DeviceFeature.UpDownValue upDownValue = ((DeviceFeature.VolumeUpDown) feature).getValue();
            if (upDownValue != null) {
                volumeUpDown = upDownValue.getValue();
            }
            try {
                ThingsFeature.VolumeUpDown clonedTFeature = ((ThingsFeature.VolumeUpDown) tFeature).clone();
                ThingsFeature.UpDownValue value = clonedTFeature.getValue();
                // 2 is down, 1 is up
                if (volumeUpDown == 2) {
                    value.setDown();
                } else if (volumeUpDown == 1) {
                    value.setUp();
                }
                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        } else if (tFeature instanceof ThingsFeature.EnableFeature) {
            boolean enable = false;
            DeviceFeature.EnableValue value = ((DeviceFeature.EnableFeature) feature).getValue();
            if (value != null) {
                enable = value.isEnable();
            }
            try {
                ThingsFeature.EnableFeature clonedTFeature = ((ThingsFeature.EnableFeature) tFeature).clone();
                // Only the available entry with a matching feature id is updated and made the
                // current value. If there is no match or no value, the clone is returned
                // unchanged.
                for (ThingsFeature.EnableValue eValue : clonedTFeature.getAvailableValues()) {
                    if (value != null && eValue.getFeatureId().equals(value.getFeatureId())) {
                        eValue.setEnabled(enable);
                        clonedTFeature.setValue(eValue);
                        break;
                    }
                }
                return clonedTFeature;
            } catch (CloneNotSupportedException e) {
                Log.e(logTag, "CloneNotSupportedException");
                return null;
            }
        }

        // Reached for Expansion and any other type; the stored ThingsFeature is returned as is,
        // not a clone.
        return feature.getThingsFeature();
    }


    /**
     * Closes the closeable specified.
     *
     * @param closeable closeable
     */
    public static void closeCloseable(Closeable closeable)
    {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // A failure to close is only printed, never passed on to the caller.
            e.printStackTrace();
        }
    }

    /**
     * Checks if login completed.
     *
     * @param context Context
     * @return {@code true} completed
     */
    public static boolean loginCompleted(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("login_completed", false);
    }

    public static Context getLocaleWrappedContext(Context context) {
        Locale locale = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().getLocale();

        // The same context is returned only when both its configuration and the JVM default
        // already match the app locale.
        if (localeInContextConfiguration(context).equals(locale) && Locale.getDefault().equals(locale)) {
            return context;
        }

        // This changes the process-wide default locale as a side effect, not just the returned
        // context.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        // Layout direction is set together with the locale so that right-to-left locales mirror
        // the layout.
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    public static Locale localeInContextConfiguration(Context context)
    {
        // Before API 24 the configuration holds a single locale field. From API 24 on, the first
        // entry of the locale list is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().locale;
        }

        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Uses the app-configured locale, not the context's, so this can differ from the direction of
     * an unwrapped context.
     */
    public static boolean isRTLLanguage(Context context) {
        Locale locale = InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().getLocale();

        int dir = TextUtilsCompat.getLayoutDirectionFromLocale(locale);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Converts a control reason of the things service to the app's control reason.
     * Reasons 0 to 14 keep their value; anything else becomes -1.
     */
    public static int convertControlReason(int reason) {
        int ret;

        // Out-of-range codes, such as 15 or a negative number, all become -1.
        switch (reason) {
            case 0:
                ret = 0;
                break;
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            case 3:
                ret = 3;
                break;
            case 4:
                ret = 4;
                break;
            case 5:
                ret = 5;
                break;
            case 6:
                ret = 6;
                break;
            case 7:
                ret = 7;
                break;
            case 8:
                ret = 8;
                break;
            case 9:
                ret = 9;
                break;
            case 10:
                ret = 10;
                break;
            case 11:
                ret = 11;
                break;
            case 12:
                ret = 12;
                break;
            case 13:
                ret = 13;
                break;
            case 14:
                ret = 14;
                break;
            default:
                ret = -1;
                break;
        }

        return ret;
    }


    /**
     * @param deviceType The device type.
     * @return Returns string representation of a device type: "TV" for 17, else "UNKNOWN".
     */
    public static String convertDeviceTypeToString(int deviceType)
    {
        String ret = "UNKNOWN";
        // Only device type 17 has a name.
        switch (deviceType) {
            case 17:
                ret = "TV";
                break;
        }

        return ret;
    }

    /**
     * Converts serviceId to the service id used in the device info.
     *
     * @param serviceId The id of the service.
     * @return The id of the service for the device info, 0 to 6, or -1 if unknown.
     */
    public static int convertServiceIdToDeviceInfoServiceId(int serviceId)
    {
        int ret = -1;
        // Unlike convertControlReason, the default of -1 is set before the switch and is kept for
        // values outside 0 to 6.
        switch (serviceId) {
            case 0:
                ret = 0;
                break;
            case 1:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            case 3:
                ret = 3;
                break;
            case 4:
                ret = 4;
                break;
            case 5:
                ret = 5;
                break;
            case 6:
                ret = 6;
                break;
        }

        return ret;
    }

    /**
     * @param serviceType Service type.
     * @return Returns string representation of a service type: "SMART TV", "SEAMLESS" or "UNKNOWN".
     */
    public static String convertServiceTypeToString(int serviceType) {
        String ret = "UNKNOWN";
        // Only service types 3 and 6 have names.
        switch (serviceType) {
            case 3:
                ret = "SMART TV";
                break;
            case 6:
                ret = "SEAMLESS";
                break;
        }

        return ret;
    }
}
