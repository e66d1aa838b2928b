package com.lge.lms.things.ui.Util;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.LeadingMarginSpan;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.model.ThingsSupportedDevice;

public class ResourceUtil {
    public static final String TAG = ResourceUtil.class.getSimpleName();

    /**
     * Returns null for null or empty text; otherwise one margin applies to the first line and the
     * other to all following lines of the whole string.
     */
    public static SpannableString createIndentedText(String text, int marginFirstLine, int marginNextLines) {
        if (TextUtils.isEmpty(text)) {
            CLog.w(TAG, "createIndentedText text is empty");
            return null;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new LeadingMarginSpan.Standard(marginFirstLine, marginNextLines), 0, text.length(), 0);
        return result;
    }

    /**
     * Returns 0 with no context. Example: 20 dp at density 3.0 gives 60 px.
     */
    public static float dpToPx(final Context context, final float dp) {
        if (context == null) {
            return 0.0f;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Null and unlisted types fall back to the air purifier confirmation text.
     */
    public static int getConfirmText(ThingsModel.RegistrationType registrationType) {
        if (registrationType == null) {
            CLog.w(TAG, "getConfirmText null parameter");
            return R.string.sp_air_confirm_registration_NORMAL;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGuideText registrationType: " + registrationType);
        }

        switch (registrationType) {
            case REFRIGERATOR_T20:
                return R.string.sp_ref_confirm_registration_NORMAL;
            case LAUNDRY_T20:
                return R.string.sp_wm_confirm_registration_NORMAL;
            case AIRCON_T20_PAC:
                return R.string.sp_ac_confirm_registration_pac_rac_NORMAL;
            case AIRCON_T20_RAC:
                return R.string.sp_ac_confirm_registration_pac_rac_NORMAL;
            default:
                return R.string.sp_air_confirm_registration_NORMAL;
        }
    }

    /**
     * PAC and RAC air conditioners share one guide image.
     */
    public static int getGuideImage(ThingsModel.RegistrationType registrationType) {
        if (registrationType == null) {
            CLog.w(TAG, "getGuideImage null parameter");
            return R.drawable.img_iuc_connecting_device;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGuideImage registrationType: " + registrationType);
        }

        switch (registrationType) {
            case REFRIGERATOR_T20:
                return R.drawable.guide_img_ref_product_01;
            case LAUNDRY_T20:
                return R.drawable.guide_img_wm_product_wifi_01;
            case AIRCON_T20_PAC:
                return R.drawable.guide_img_ac_product_01;
            case AIRCON_T20_RAC:
                return R.drawable.guide_img_ac_product_01;
            case AIPURIFIER_T20:
                return R.drawable.guide_img_air_01;
            default:
                return R.drawable.img_iuc_connecting_device;
        }
    }

    /**
     * PIN_CODE gets a PIN entry prompt instead of a soft-AP guide.
     */
    public static int getGuideText(ThingsModel.RegistrationType registrationType) {
        if (registrationType == null) {
            CLog.w(TAG, "getGuideText null parameter");
            return R.string.sp_air_turn_on_soft_ap_NORMAL;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getGuideText registrationType: " + registrationType);
        }

        switch (registrationType) {
            case REFRIGERATOR_T20:
                return R.string.sp_ref_turn_on_soft_ap_NORMAL;
            case LAUNDRY_T20:
                return R.string.sp_wm_turn_on_soft_ap_NORMAL;
            case AIRCON_T20_PAC:
                return R.string.sp_ac_turn_on_soft_ap_pac_rac_NORMAL;
            case AIRCON_T20_RAC:
                return R.string.sp_ac_turn_on_soft_ap_pac_rac_NORMAL;
            case PIN_CODE:
                return R.string.sp_tv_enter_pincode_NORMAL;
            default:
                return R.string.sp_air_turn_on_soft_ap_NORMAL;
        }
    }

    /**
     * Lookup order: the exact model list for the device's service type, then a model-name prefix
     * match, then the type derived from service and device type.
     */
    public static ThingsModel.RegistrationType getRegistrationType(ThingsDevice device) {
        if (device == null) {
            CLog.w(TAG, "getRegistrationType null parameter");
            return ThingsModel.RegistrationType.UNKNOWN;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getRegistrationType deviceId: " + device.getDeviceId() + ", modelName: " + device.getModelName());
        }

        ThingsSupportedDevice supportedDevice;
        if (device.getServiceType() == ThingsModel.ServiceType.SOLNOLIA) {
            supportedDevice = SupportedDeviceManager.getInstance().getSolnoLiaDevice(device.getModelName());
        } else {
            supportedDevice = SupportedDeviceManager.getInstance().getDevice(device.getModelName());
        }

        if (supportedDevice == null) {
            supportedDevice = SupportedDeviceManager.getInstance().getDeviceFromPrefix(device.getModelName());
        }

        if (supportedDevice == null) {
            CLog.w(TAG, "getRegistrationType supportedDevice is null");
            return ThingsModel.RegistrationType.getInstance(device.getServiceType(), device.getDeviceType());
        }
        return supportedDevice.getRegistrationType();
    }

    public static String makeNameForSupportedModel(final Context context, final ThingsDevice device) {
        if (context == null || device == null) {
            CLog.w(TAG, "makeNameForSupportedModel null parameter");
            return null;
        }

        // The SolnoLia list is always used here, whatever the device's service type, and a prefix
        // match follows when it has no entry.
        ThingsSupportedDevice supportedDevice = SupportedDeviceManager.getInstance().getSolnoLiaDevice(device.getModelName());

        if (supportedDevice == null) {
            supportedDevice = SupportedDeviceManager.getInstance().getDeviceFromPrefix(device.getModelName());
        }

        if (supportedDevice != null) {
            return ThingsResourceUtil.getSolnoLiaNameFromType(context, supportedDevice.getDeviceType());
        }
        // Falls back to the device's own name when no supported entry matches.
        return device.getName();
    }

    /**
     * Caps an EditText's content by an estimated UTF-8 byte count rather than by character count.
     */
    public static class Utf8ByteLengthFilter implements InputFilter {
        private final int mMaxBytes;
        private final Context mContext;
        private final EditText mEditText;
        private InputMethodManager mImm;

        public Utf8ByteLengthFilter(Context context, int maxBytes, EditText editText) {
            mMaxBytes = maxBytes;
            mContext = context;
            mEditText = editText;

            if (mContext == null) {
                return;
            }
            mImm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        /**
         * Byte estimate per char: under 128 counts 1, under 2048 counts 2, the rest 3. A surrogate
         * pair counts 3 + 3 = 6, not the 4 real UTF-8 bytes. Example: "aé한" counts 1 + 2 + 3 = 6.
         */
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int inputLength = 0;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                inputLength += (c < 128) ? 1 : (c < 2048) ? 2 : 3;
            }

            int length = 0;
            for (int i = 0, len = dest.length(); i < len; i++) {
                // The dest range being replaced is left out, so replacing a selection frees its
                // bytes first.
                if (i < dstart || i >= dend) {
                    char c = dest.charAt(i);
                    length += (c < 128) ? 1 : (c < 2048) ? 2 : 3;
                }
            }

            int remainedLength = mMaxBytes - length;
            if (remainedLength <= 0) {
                // Byte limit already reached: restart input on the EditText and reject the new text
                if (mImm != null && mEditText != null)
                    mImm.restartInput(mEditText);
                return "";
            } else if (remainedLength >= inputLength) {
                // Null tells the framework to accept the input unchanged.
                return null;
            } else {
                // Partial fit example: 2 bytes left with input "a한" keeps "a" and drops "한", which
                // needs 3.
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    remainedLength -= (c < 128) ? 1 : (c < 2048) ? 2 : 3;
                    if (remainedLength < 0) {
                        // Byte limit exceeded: restart input and keep only the part that fits
                        if (mImm != null && mEditText != null)
                            mImm.restartInput(mEditText);
                        return source.subSequence(start, i);
                    }
                }
                return null;
            }
        }
    }
}
