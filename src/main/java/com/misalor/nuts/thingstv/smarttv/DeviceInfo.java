package com.misalor.nuts.thingstv.smarttv;

/**
 * Integer and string constants shared by the smart TV code; the numbers are compared directly, so
 * existing values must not be renumbered.
 */
public class DeviceInfo {
  public static final int SERVICE_TYPE_SOLNOLIA = 0;
  public static final int SERVICE_TYPE_ALEXA = 1;
  public static final int SERVICE_TYPE_HUE = 2;
  public static final int SERVICE_TYPE_SMART_TV = 3;
  public static final int SERVICE_TYPE_U_PLUS_STB = 4;
  public static final int SERVICE_TYPE_ANDROID_TV = 5;
  public static final int SERVICE_TYPE_SEAMLESS = 6;
  /**
   * Unknown service and device types use -1, outside the range of real types.
   */
  public static final int SERVICE_TYPE_UNKNOWN = -1;

  public static final int DEVICE_TYPE_REFRIGERATOR = 0;
  public static final int DEVICE_TYPE_KIMCHI_REFRIGERATOR = 1;
  public static final int DEVICE_TYPE_WATER = 2;
  public static final int DEVICE_TYPE_LAUNDRY = 3;
  public static final int DEVICE_TYPE_DRYER = 4;
  public static final int DEVICE_TYPE_STYLER = 5;
  public static final int DEVICE_TYPE_DISHWASHER = 6;
  public static final int DEVICE_TYPE_OVEN = 7;
  public static final int DEVICE_TYPE_RANGE = 8;
  public static final int DEVICE_TYPE_COOKTOP = 9;
  public static final int DEVICE_TYPE_HOOD = 10;
  public static final int DEVICE_TYPE_AIRCON = 11;
  public static final int DEVICE_TYPE_AIR_PURIFIER = 12;
  public static final int DEVICE_TYPE_DEHUMIDIFIER = 13;
  public static final int DEVICE_TYPE_HOMBOT = 14;
  public static final int DEVICE_TYPE_MCHAIR = 15;
  public static final int DEVICE_TYPE_LIGHT = 16;
  public static final int DEVICE_TYPE_TV = 17;
  public static final int DEVICE_TYPE_STB = 18;
  public static final int DEVICE_TYPE_UNKNOWN = -1;

  /**
   * Result codes for a control request; 0 is success and every other value is a failure reason.
   */
  public final static int CONTROL_REASON_SUCCESS = 0;
  public final static int CONTROL_REASON_UNKNOWN = 1;
  public final static int CONTROL_REASON_CANCELED = 2;
  public static final int CONTROL_REASON_NETWORK_FAIL = 3;
  public static final int CONTROL_REASON_LOGIN_FAIL = 4;
  public final static int CONTROL_REASON_DEVICE_NOT_FOUND = 5;
  public final static int CONTROL_REASON_ACCESS_DENIED = 6;
  public final static int CONTROL_REASON_DUPLICATED_DATA = 7;
  public static final int CONTROL_REASON_DEVICE_NOT_RESPONSE = 8;
  public static final int CONTROL_REASON_NOT_SUPPORTED_CONTROL = 9;
  public static final int CONTROL_REASON_NOT_SUPPORTED_COUNTRY = 10;
  public static final int CONTROL_REASON_CAPACITY_FULL = 11;
  public static final int CONTROL_REASON_SERVER_ERROR = 12;
  public static final int CONTROL_REASON_PINCODE_ERROR = 13;
  public static final int CONTROL_REASON_TIME_OUT = 14;

  public static class Device {
    public final static int CONNECTION_STATE_DISCONNECTED = 0;
    public final static int CONNECTION_STATE_CONNECTED = 1;
    public final static int CONNECTION_STATE_CONNECTING = 2;
    public final static int CONNECTION_STATE_ERROR = 3;
  }

  /**
   * Feature id strings; they must stay equal to the ID constants in the DeviceFeature classes of
   * the same name.
   */
  public static class DeviceFeature {
    public static class StringList {
      public static final String ID_EXTERNAL_INPUT = "feature.external.input";
    }

    public static class EnableFeature{
      public static final String ID = "feature.enablefeature";
    }


    public static class Power {
      public static final String ID_POWER = "feature.power";
      public static final String ID_MUTE = "feature.mute";
    }

    public static class UpDown {
      /**
       * Same values as UpDownValue MIDDLE, UP and DOWN.
       */
      public static final int MIDDLE = 0;
      public static final int UP = 1;
      public static final int DOWN = 2;

      public static final String ID_VOLUME = "feature.updown.volume";
      public static final String ID_CHANNEL = "feature.updown.channel";
    }

    /**
     * Same numbers as PowerValue OFF and ON.
     */
    public static final int VALUE_POWER_OFF = 0;
    public static final int VALUE_POWER_ON = 1;
  }
}
