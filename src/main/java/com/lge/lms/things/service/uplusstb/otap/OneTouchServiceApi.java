package com.lge.lms.things.service.uplusstb.otap;

import com.lge.common.CLog;
import com.lge.lms.security.EncryptHelper;

/**
 * Builds and parses the framed messages. Each request is an 18-character ASCII header followed by
 * the body encrypted with OT_ENCRYPT_KEY. Replies are decrypted with the same key.
 */
public class OneTouchServiceApi {

    public static final String TAG = "OneTouchServiceApi";

    private static final String OT_ENCRYPT_KEY = "com.lguplus.onetouch";

    public static class OtHeader {
        /*
         * - 2 Byte : "OT"
         * - 2 Byte : "01"
         * - 1 Byte : '1'
         * - 4 Byte : AXXX (Command)
         * - 4 Byte : Status code
         * - 4 Byte : Body Length
         * - 1 Byte : 0
         */
        public static final String PROTOCOL_PREFIX = "OT";

        public static final String PROTOCOL_VER = "01";

        public static final String TYPE_REQUEST = "1";

        public static final String COMMAND_SEND_KEY_CODE = "R001";

        public static final String COMMAND_REMODIO_START = "R000";

        public static final String COMMAND_REMODIO_PLAY_COUNT = "R002";

        public static final String COMMAND_REMODIO_READY_STATUS = "R003";

        public static final String COMMAND_PAIRING = "A000";

        /**
         * A reply with this command makes Response.create return null, so every caller treats it
         * the same as no reply.
         */
        public static final String COMMAND_TIMEOUT_EXCEPTION = "9999";

        public static final String RESERVED = "0";

        /**
         * Always sent in the status-code position of a request.
         */
        public static final String RESULT_CODE = "0000";

        public static class Request {
            private String mCommand = null;

            private String mBodyLength = "";

            /**
             * Left-pads the length with zeros to four digits, so 32 becomes "0032" and 5 becomes
             * "0005". A length of five or more digits is written in full. That lengthens the
             * header past 18 characters and moves the fields after it.
             */
            public Request(String command, int length) {
                mCommand = command;

                for (int i = 0; i < 4 - String.valueOf(length).length(); i++) {
                    mBodyLength += "0";
                }
                mBodyLength += length;
            }

            public byte[] getBytes() {
                if (mCommand == null) {
                    return null;
                }

                try {
                    // Example: "OT" + "01" + "1" + "A000" + "0000" + "0032" + "0" gives
                    // "OT011A000000000320", 18 characters. This matches the layout above and the
                    // fixed offsets in Response.create.
                    String header = PROTOCOL_PREFIX + PROTOCOL_VER + TYPE_REQUEST + mCommand
                            + RESULT_CODE + mBodyLength + RESERVED;
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG,
                                "getBytes header: " + header + ", header.length: " + header.length());
                    }
                    return header.getBytes();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        public static class Response {
            public String mPrefix = null;

            public String protocolVer = null;

            public String mType = null;

            public String mCommand = null;

            public String mStatusCode = null;

            public int mBodyLength = 0;

            public String mReserved = null;

            public byte[] mBodyData = null;

            /**
             * Parses a reply at fixed character offsets matching the header layout. The receiver
             * is not filled; a new Response is returned. Null results when the data is under 18
             * characters (substring throws), when the command is the timeout code, or when any
             * later step throws.
             */
            public Response create(byte[] data) {
                Response header = new Response();
                try {
                    // The offsets count characters, which equal byte offsets only while the header
                    // is single-byte text.
                    String hData = new String(data);
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "OtHeader create data: " + hData);
                    }
                    header.mPrefix = hData.substring(0, 2);
                    header.protocolVer = hData.substring(2, 4);
                    header.mType = hData.substring(4, 5);
                    header.mCommand = hData.substring(5, 9);
                    header.mStatusCode = hData.substring(9, 13);
                    try {
                        // An unparsable length leaves 0. The body is then skipped and mBodyData
                        // stays null.
                        header.mBodyLength = Integer.parseInt(hData.substring(13, 17));
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                    header.mReserved = hData.substring(17, 18);

                    if (header.mCommand != null && header
                            .mCommand
                            .equals(COMMAND_TIMEOUT_EXCEPTION)) {
                        // Error
                        return null;
                    }

                    int headerSize = 18;
                    int bodySize = data.length - headerSize;

                    if (header.mBodyLength > 0) {

                        // A mismatch is only logged. Everything after the 18-byte header is what
                        // gets decrypted, not the declared length.
                        if (bodySize != header.mBodyLength) {
                            CLog.w(TAG,
                                    "OtHeader wrong body length " + data.length + ", header length: " + headerSize
                                            + ", bodyLength: " + bodySize);
                        }

                        byte[] body = new byte[bodySize];
                        System.arraycopy(data, headerSize, body, 0, bodySize);
                        // mBodyData holds the decrypted text that the command-specific parsers
                        // split.
                        header.mBodyData = EncryptHelper.decryptAES128(OT_ENCRYPT_KEY, body);
                    }

                    if (header.mBodyData != null && CLog.sIsEnabled) {
                        String bData = new String(header.mBodyData);
                        CLog.d(TAG, "OtHeader create body: " + bData);
                    }
                    return header;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

    }

    public static class SendKeyCode {

        public static final int KEYCODE_UPLUS_SEARCH = 1100006;

        public static class Request {
            private int mKeyCode = -1;

            private String mKeyString = null;

            public Request(int keyCode, String keyString) {
                mKeyCode = keyCode;
                mKeyString = keyString;
            }

            public byte[] getBytes() {
                try {
                    // keyString wins when both are given. With a null string and keyCode 1100006,
                    // the body is "KEY_CODE=1100006".
                    String body = mKeyString == null ? "KEY_CODE=" + mKeyCode :
                            "KEY_STRING=" + mKeyString;

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "request send key code body: " + body);
                    }
                    // The header's length field gets the length of these encrypted bytes, not of
                    // the plain body.
                    byte[] req = EncryptHelper.encryptAES128(OT_ENCRYPT_KEY, body.getBytes());
                    if (req != null) {
                        OtHeader.Request header = new OtHeader.Request(OtHeader.COMMAND_SEND_KEY_CODE,
                                req.length);
                        byte[] hData = header.getBytes();
                        if (hData != null) {
                            // Header bytes first, then the encrypted body, back to back. Null
                            // results if encryption or header building fails.
                            byte[] data = new byte[hData.length + req.length];
                            System.arraycopy(hData, 0, data, 0, hData.length);
                            System.arraycopy(req, 0, data, hData.length, req.length);
                            return data;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

    public static class RemodioStart {
        public static class Request {

            public byte[] getBytes() {
                try {
                    String body = "REMODIO=S";

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "request remodio start body: " + body);
                    }
                    byte[] req = EncryptHelper.encryptAES128(OT_ENCRYPT_KEY, body.getBytes());
                    if (req != null) {
                        OtHeader.Request header = new OtHeader.Request(OtHeader.COMMAND_REMODIO_START,
                                req.length);
                        byte[] hData = header.getBytes();
                        if (hData != null) {
                            byte[] data = new byte[hData.length + req.length];
                            System.arraycopy(hData, 0, data, 0, hData.length);
                            System.arraycopy(req, 0, data, hData.length, req.length);
                            return data;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

    public static class RemodioPlayCount {
        public static class Request {

            public byte[] getBytes() {
                try {
                    String body = "REMODIO_PLAY_COUNT";

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "request send key code body: " + body);
                    }
                    byte[] req = EncryptHelper.encryptAES128(OT_ENCRYPT_KEY, body.getBytes());
                    if (req != null) {
                        OtHeader.Request header = new OtHeader.Request(
                                OtHeader.COMMAND_REMODIO_PLAY_COUNT, req.length);
                        byte[] hData = header.getBytes();
                        if (hData != null) {
                            byte[] data = new byte[hData.length + req.length];
                            System.arraycopy(hData, 0, data, 0, hData.length);
                            System.arraycopy(req, 0, data, hData.length, req.length);
                            return data;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        public static class Response {

            public int playCount = 0;

            /**
             * Expects "REMODIO_PLAY_COUNT=<n>". Any other key leaves playCount at 0. A missing or
             * non-numeric value throws, so the result is null.
             */
            public Response create(byte[] data) {
                if (data == null) {
                    return null;
                }

                Response response = new Response();
                try {
                    String content = new String(data);
                    String[] divide = content.split("=");
                    if (divide != null) {
                        if (divide[0].equals("REMODIO_PLAY_COUNT")) {
                            response.playCount = Integer.parseInt(divide[1]);
                        }
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "RemodioPlayCount create playCount: " + response.playCount);
                    }
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

    public static class RemodioReadyStatus {

        public static class Request {

            public byte[] getBytes() {
                try {
                    String body = "REMODIO=CHECK";

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "request remodio ready status body: " + body);
                    }
                    byte[] req = EncryptHelper.encryptAES128(OT_ENCRYPT_KEY, body.getBytes());
                    if (req != null) {
                        OtHeader.Request header = new OtHeader.Request(
                                OtHeader.COMMAND_REMODIO_READY_STATUS, req.length);
                        byte[] hData = header.getBytes();
                        if (hData != null) {
                            byte[] data = new byte[hData.length + req.length];
                            System.arraycopy(hData, 0, data, 0, hData.length);
                            System.arraycopy(req, 0, data, hData.length, req.length);
                            return data;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        public static class Response {

            public boolean mSleepMode = false;

            public boolean mLongDistance = false;

            public boolean mIsConnectedEarPhone = false;

            /**
             * Expects exactly three "&"-separated pairs in this order: sleep mode, long distance,
             * earphone state. Fewer than three pairs, or a recognized key with no value, throws
             * and gives null. An unrecognized key or value leaves that flag false.
             */
            public Response create(byte[] data) {
                if (data == null) {
                    return null;
                }

                Response response = new Response();
                try {
                    String content = new String(data);
                    String[] divide = content.split("&");
                    if (divide == null) {
                        return null;
                    }
                    String[] cut = divide[0].split("=");
                    if (cut != null) {
                        if (cut[0].equals("STB_SLEEP_MODE_STATE")) {
                            if (cut[1].equals("ON")) {
                                response.mSleepMode = true;
                            } else if (cut[1].equals("OFF")) {
                                response.mSleepMode = false;
                            }
                        }
                    }

                    cut = divide[1].split("=");
                    if (cut != null) {
                        if (cut[0].equals("LONG_DISTANCE_SETTING_RESULT")) {
                            if (cut[1].equals("ON")) {
                                response.mLongDistance = true;
                            } else if (cut[1].equals("OFF")) {
                                response.mLongDistance = false;
                            }
                        }
                    }

                    cut = divide[2].split("=");
                    if (cut != null) {
                        if (cut[0].equals("REMODIO_HARWARE_EARPHONE_STATE")) {
                            if (cut[1].equals("CONNECT")) {
                                response.mIsConnectedEarPhone = true;
                            } else if (cut[1].equals("DISCONNECT")) {
                                response.mIsConnectedEarPhone = false;
                            }
                        }
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "RemodioReadyStatus create" +
                                " sleepMode: " + response.mSleepMode +
                                ", longDistance: " + response.mLongDistance +
                                ", isConnectEarPhone: " + response.mIsConnectedEarPhone);
                    }
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

    public static class Pairing {
        private static final String ID = "LGTHINGS";

        private static final String DEVICE_TYPE = "101";

        public static class Request {
            private String mDeviceName = null;

            private String mVersion = null;

            public Request(String deviceName, String version) {
                mDeviceName = deviceName;
                mVersion = version;
            }

            public byte[] getBytes() {
                try {
                    String ip = null;
                    // Pairs are joined as key=value with "&". The body begins
                    // "ID=LGTHINGS&DEVICE_TYPE=101". The name and version are inserted as given.
                    String body = "ID=" + ID + "&DEVICE_TYPE=" + DEVICE_TYPE +
                            "&IP=" + ip + "&DEVICE_NAME=" + mDeviceName + "&APP_VER=" + mVersion;

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "request pairing body: " + body);
                    }
                    byte[] req = EncryptHelper.encryptAES128(OT_ENCRYPT_KEY, body.getBytes());
                    if (req != null) {
                        OtHeader.Request header = new OtHeader.Request(OtHeader.COMMAND_PAIRING,
                                req.length);
                        byte[] hData = header.getBytes();
                        if (hData != null) {
                            byte[] data = new byte[hData.length + req.length];
                            System.arraycopy(hData, 0, data, 0, hData.length);
                            System.arraycopy(req, 0, data, hData.length, req.length);
                            return data;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

}
