package com.lge.lms.things;

/**
 * Build-time switches. Every field here is a static final compile-time constant, so javac inlines
 * its value into classes that read it and drops branches guarded by a false flag. After changing a
 * value, recompile the dependent classes too, or they keep the old value.
 */
public class ThingsConfig {
    public static final String TAG = "ThingsConfig";

    /**
     * Selects which account types are enabled. Keep these in step with what AccountManager
     * registers in its service table; it currently registers only SOLNOLIA.
     */
    public static class Account{
        public static final boolean HUE = false;
        public static final boolean SOLNOLIA = true;

        public static final boolean EMP = false;
        public static final boolean AMAZON = false;
        public static final boolean LG = false;
    }

    /**
     * Selects which service integrations are built in. A flag set to false only removes code
     * guarded by that flag.
     */
    public static class Service{
        public static final boolean SMART_TV = true;
        public static final boolean SOLNOLIA = false;
        public static final boolean SOLNOLIA_LSS = true;
        public static final boolean HUE = false;
        public static final boolean SEAMLESS = true;
        public static final boolean ALEXA = false;
        public static final boolean ANDROID_TV = false;
        public static final boolean U_PLUS_STB = false;
    }

    public static class Feature{
        public static final boolean SUPPORT_SOUND_RECEIVER = true;
        public static final boolean SUPPORT_SOUND_SENDER = false;
        public static final boolean SUPPORT_DLNA = true;
        public static final boolean SUPPORT_DLNA_MULTICAST = true;
        public static final boolean SUPPORT_DLNA_4_5_MR = true;
        public static final boolean SUPPORT_VOICE = true;
        public static final boolean USE_TRUST_AGENT = false;
        public static final boolean SUPPORT_AISPEAKER = true;
        public static final boolean SUPPORT_APLUS = true;
        public static final boolean SUPPORT_WOL = true;
        public static final boolean SUPPORT_BLE_SOLNOLIA = true;
        public static final boolean SUPPORT_WWW = true;
        public static final boolean SUPPORT_WWW_NUDGE_MODE = false;
        public static final boolean SUPPORT_NFC_TAG = true;
        public static final boolean SUPPORT_BATTERY_TRIGGER = false;
        public static final boolean SUPPORT_WIRELESS_CHARGE = false;
        public static final boolean SUPPORT_URL_TOSS = true;
        public static final boolean SUPPORT_MIRACAST_SINK = true;
        public static final boolean SUPPORT_ENHANCED_BLE_WAKEUP = true;
    }

    /**
     * Keep CODE and NAME changed together.
     */
    public static class Version{
        public static final int CODE = 101000;
        public static final String NAME = "1.1.0";
    }

    /**
     * Fixed identifiers used for test devices.
     */
    public static class Test{
        public static final String SMARTTV_DUMMY_ADDRESS = "a0:6f:aa:79:48:a4";
        public static final String SOLNOLIA_DUMMY_ADDRESS = "3a11";
    }
}
