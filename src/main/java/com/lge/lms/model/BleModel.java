/*
 * Defines the byte layouts sent and received over Bluetooth LE. Payload classes encode themselves
 * with getBytes and are rebuilt from received arrays by static create factories. LbsLv splits
 * values too long for one write into prefixed chunks, and BleAction frames action requests and
 * their one-byte responses. LeccpAdvertisingInfo packs the device type and service module states
 * into a few advertising bytes. Every codec catches its own exceptions, logs them through CLog and
 * returns null, so callers must read null as a malformed or failed conversion and not as an empty
 * value. Several text payloads join fields with the two-byte NULL separator and can be masked by a
 * repeating XOR key that must be set through setEncryptKey before encoding or decoding.
 */
package com.lge.lms.model;

import android.os.SystemProperties;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Its own members are only TAG and the encryption switch; all behavior lives in the static nested
 * classes, which callers reach as BleModel.X without any instance.
 */
public class BleModel {
    public static final String TAG = BleModel.class.getSimpleName();
    /**
     * Checked before the XOR step in DeviceInfo.setDeviceInfo, WiFiSyncData.getBytes and both
     * WiFiSyncData2 codecs. RegisterData.getBytes and DeviceInfo.getBytes apply their key without
     * consulting it, so turning this off does not disable every XOR path.
     */
    public static final boolean DEFINE_LBS_ENCRYPTION = true;

    public static class Paring {
        public static class PairCode {
            /**
             * Numbering starts at 1, so PairingData's default mPairCode of 1 equals NONE. The
             * value travels as the first byte of a PairingData payload, and only PIN_CODE makes
             * that payload carry more bytes.
             */
            public static final int NONE = 1/* 0x01 */;
            public static final int PIN_CODE = 2/* 0x02 */;
            public static final int QR_CODE = 3/* 0x03 */;
            public static final int BEEP = 4/* 0x04 */;
            public static final int NEAR = 5/* 0x05 */;
            public static final int CONFIRM = 6/* 0x06 */;
        }

    }
    public static class BleData {
        /**
         * One-byte result codes. WifiSync defaults to ERROR from here, and WiFiSyncData and
         * WiFiSyncData2 keep the first received byte as their result code.
         */
        public static final byte UNKNOWN = 0/* 0x00 */;
        public static final byte SUCCESS = 1/* 0x01 */;
        public static final byte ERROR = 2/* 0x02 */;
        public static final byte ERROR_OTHER_AP = 3;

        /**
         * The common encode contract. Each implementation builds a fresh array on every call and
         * returns null when encoding throws.
         */
        public interface Data {
            byte[] getBytes();
        }

        /**
         * Carries a list of access points as a UTF-style JSON text array of objects with "ssid",
         * "security" and "rssi" keys, the same shape in both directions.
         */
        public static class ApListData implements BleData.Data {
            public static class Data {
                public String ssid = null;
                public String security = null;
                public int rssi = 0;
            }

            public ArrayList<Data> apList = new ArrayList<Data>();

            /**
             * Returns null on null input or on any parse failure. When the helper yields no array,
             * an empty list comes back instead of null. One malformed element discards the whole
             * list, because the exception escapes the loop.
             */
            public static ApListData create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    ApListData data = new ApListData();
                    // Decoded with the platform default charset, and getBytes encodes with the
                    // same default, so both ends must agree on it.
                    JsonArray arr = JsonHelper.parseJsonArray(new String(bytes));
                    if (arr != null) {
                        for (JsonElement jsonElement : arr) {
                            JsonObject json = jsonElement.getAsJsonObject();

                            Data ap = new Data();
                            // A missing key makes json.get return null, and the following getAs
                            // call throws. The catch below then turns the whole result into null.
                            ap.ssid = json.get("ssid").getAsString();
                            ap.security = json.get("security").getAsString();
                            ap.rssi = json.get("rssi").getAsInt();
                            data.apList.add(ap);
                        }
                    }
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Writes the entries in list order, so index positions survive a round trip through
             * create.
             */
            @Override
            public byte[] getBytes() {
                try {
                    JsonArray arr = new JsonArray();
                    for (Data data : apList) {
                        JsonObject json = new JsonObject();
                        json.addProperty("ssid", data.ssid);
                        json.addProperty("security", data.security);
                        json.addProperty("rssi", data.rssi);

                        arr.add(json);
                    }

                    return arr.toString().getBytes();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Layout: one pair-code byte, followed by the PIN bytes only when the code is PIN_CODE.
         */
        public static class PairingData implements Data {
            public byte mPairCode = 1;
            public String mPinCode = null;

            /**
             * A zero-length array throws on bytes[0] and ends up as null. For any code other than
             * PIN_CODE, the bytes after the first are ignored and mPinCode stays null.
             */
            public static PairingData create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    PairingData data =  new PairingData();

                    data.mPairCode = bytes[0];

                    if (data.mPairCode == Paring.PairCode.PIN_CODE) {
                        // Takes everything after the code byte as the PIN, so a PIN_CODE payload
                        // of length 1 gives an empty PIN string rather than null.
                        byte[] pinCode = new byte[bytes.length - 1];
                        System.arraycopy(bytes, 1, pinCode, 0, bytes.length - 1);
                        data.mPinCode = new String(pinCode);
                    }

                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * With code PIN_CODE and PIN "1234", size becomes 4 and the result is {0x02, '1', '2',
             * '3', '4'}. With any other code, or a null PIN, the result is the single code byte.
             */
            @Override
            public byte[] getBytes() {
                try {
                    int size = 0, pos = 0;
                    byte[] pinCode = null;
                    byte[] bytes = null;

                    if (mPairCode == Paring.PairCode.PIN_CODE
                            && mPinCode != null) {
                        pinCode = mPinCode.getBytes();
                        size += pinCode.length;
                    }

                    bytes = new byte[1 + size];
                    bytes[pos++] = mPairCode;

                    if (pinCode != null) {
                        System.arraycopy(pinCode, 0, bytes, pos, pinCode.length);
                        pos += pinCode.length;
                    }

                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

        }

        /**
         * Opaque registration bytes that are XOR-masked on the way out when a key is set. Incoming
         * bytes are stored as received.
         */
        public static class RegisterData implements Data {
            public byte[] mData = null;
            private byte[] mEncryptKey = null;

            public static RegisterData create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    RegisterData data = new RegisterData();
                    // Keeps the caller's array itself; changing that array later changes what
                    // getBytes sends.
                    data.mData = bytes;
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Key bytes repeat cyclically. With 5 data bytes and a 2-byte key, the key indices
             * used are 0,1,0,1,0. Applying the same key twice restores the input, so one routine
             * serves for both masking and unmasking. A zero-length key makes the modulo throw, and
             * the caller's catch turns that into a null or unchanged result.
             */
            private static byte[] encryptXOR(byte[] data, byte[] key) {
                if (data == null || key == null)
                    return null;

                byte[] result = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    result[i] = (byte) (data[i] ^ key[i % key.length]);
                }
                return result;
            }

            @Override
            public byte[] getBytes() {
                try {
                    // Returns an empty array, not null, when no data is set; null only comes back
                    // when masking throws.
                    if (mData != null) {
                        byte[] bytes = mData;
                        if (mEncryptKey != null) {
                            bytes = encryptXOR(bytes, mEncryptKey);
                        }
                        return bytes;
                    }
                    return new byte[0];
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public void setEncryptKey(byte[] key) {
                mEncryptKey = key;
            }
        }

        /**
         * Device information kept as a string. It is unmasked when set through setDeviceInfo and
         * masked again in getBytes when a key is present.
         */
        public static class DeviceInfo implements Data {
            public String mData = null;
            private byte[] mEncryptKey = null;

            /**
             * The new object has no key yet, so create never unmasks. To read masked input,
             * construct the object, call setEncryptKey, then call setDeviceInfo.
             */
            public static DeviceInfo create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    DeviceInfo data = new DeviceInfo();
                    data.setDeviceInfo(bytes);
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            private static byte[] encryptXOR(byte[] data, byte[] key) {
                if (data == null || key == null)
                    return null;

                byte[] result = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    result[i] = (byte) (data[i] ^ key[i % key.length]);
                }
                return result;
            }

            @Override
            public byte[] getBytes() {
                // mData is encoded with the platform default charset before masking, mirroring the
                // decode in setDeviceInfo.
                try {
                    if (mData != null) {
                        byte[] bytes = mData.getBytes();
                        if (mEncryptKey != null) {
                            bytes = encryptXOR(bytes, mEncryptKey);
                        }
                        return bytes;
                    }
                    return new byte[0];
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Null input leaves the current value untouched. If unmasking or decoding throws,
             * mData also keeps its previous value.
             */
            public void setDeviceInfo(byte[] bytes) {
                if (bytes == null)
                    return;

                try {
                    if (DEFINE_LBS_ENCRYPTION && mEncryptKey != null) {
                        bytes = encryptXOR(bytes, mEncryptKey);
                    }
                    mData = new String(bytes);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            public void setEncryptKey(byte[] key) {
                mEncryptKey = key;
            }
        }

        /**
         * Result code plus Wi-Fi ssid and optional password. On the wire the ssid comes first,
         * then NULL and the password only when a password exists.
         */
        public static class WiFiSyncData implements Data {
            private byte[] mEncryptKey = null;
            private byte mResultCode;
            private String mSsid;
            private String mPsk;

            /**
             * Reserved text values for the ssid and password fields; nothing in this file compares
             * against them.
             */
            public static final String SSID_WIRED_CONNECTED = "WIRED CONNECTED";
            public static final String PW_NOT_SUPPORTED = "NOT SUPPORTED";
            
            public WiFiSyncData(byte resultCode, String ssid, String psk) {
                mResultCode = resultCode;
                mSsid = ssid;
                mPsk = psk;
            }

            public byte getResultCode() {
                return mResultCode;
            }
            
            public String getSsid() {
                return mSsid;
            }
            
            public String getPsk() {
                return mPsk;
            }
            
            /**
             * Keeps only the first byte as the result code; a zero-length array throws and gives
             * null. The ssid stays null, so getBytes on this object returns null until setApInfo
             * fills it.
             */
            public static WiFiSyncData create(byte[] bytes) {
                if (bytes == null)
                    return null;
                
                try {
                    WiFiSyncData data = new WiFiSyncData(bytes[0], null, null);
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                
                return null;
            }

            private static byte[] encryptXOR(byte[] data, byte[] key) {
                if (data == null || key == null)
                    return null;

                byte[] result = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    result[i] = (byte) (data[i] ^ key[i % key.length]);
                }
                return result;
            }
            
            /**
             * With ssid "ab" and password "cd" in ASCII, the result is {'a','b',0,0,'c','d'}, six
             * bytes. With a null password, it is just the ssid bytes with no trailing separator.
             */
            @Override
            public byte[] getBytes() {
                try {
                    int size = 0, pos = 0;

                    byte[] pw = null;
                    // A null ssid throws here, and the catch returns null, so an ssid must be set
                    // before encoding.
                    byte[] ssid = mSsid.getBytes();
                    if (ssid != null)
                        size += ssid.length;
                    
                    if (mPsk != null) {
                        size += BleData.NULL.length;
                        pw = mPsk.getBytes();
                        if (pw != null)
                            size += pw.length;
                    }
                    
                    byte[] bytes = new byte[size];

                    if (ssid != null) {
                        System.arraycopy(ssid, 0, bytes, pos, ssid.length);
                        pos += ssid.length;
                    }
                    
                    if (pw != null) {
                        System.arraycopy(BleData.NULL, 0, bytes, pos, BleData.NULL.length);
                        pos += BleData.NULL.length;
                        
                        System.arraycopy(pw, 0, bytes, pos, pw.length);
                        pos += pw.length;
                    }
                    
                    // Masking runs on the finished buffer, separators included, so the receiver
                    // must unmask before splitting on NULL.
                    if (DEFINE_LBS_ENCRYPTION && mEncryptKey != null) {
                        bytes = encryptXOR(bytes, mEncryptKey);
                    }
                    
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public void setEncryptKey(byte[] key) {
                mEncryptKey = key;
            }

            /**
             * Splits the text on the two-NUL separator. The first field becomes the ssid and the
             * second, when present, the password. Input without a separator gives a null password.
             */
            public void setApInfo(byte[] bytes) {
                if (bytes == null)
                    return;
                
                try {
                    byte[] nullArray = BleData.NULL;
                    String input = new String(bytes);
                    String nullString = new String(nullArray);
                    // The limit of -1 keeps trailing empty fields, so "ab" followed by NULL gives
                    // an empty password rather than a null one.
                    String[] split = input.split(nullString,  -1);
                    mSsid = split[0];
                    mPsk = null;
                    if (split.length > 1) {
                        mPsk = split[1];
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }

        /**
         * Extended Wi-Fi record with four NULL-separated fields: ssid, password, security type and
         * the text TRUE or FALSE for a hidden network. All three separators are always written,
         * even when a field is null.
         */
        public static class WiFiSyncData2 implements Data {
            private byte[] mEncryptKey = null;
            private byte mResultCode;
            private String mSsid;
            private String mPsk;
            private String mSecurityType;
            private boolean mIsHidden;

            /**
             * Text values for the security-type field. Only TRUE is compared against when
             * decoding; the other constants are not read inside this class.
             */
            public static final String SECURITY_TYPE_WEP = "WEP";
            public static final String SECURITY_TYPE_PSK = "PSK";
            public static final String SECURITY_TYPE_PSK2 = "PSK2";
            public static final String SECURITY_TYPE_EAP = "EAP";
            public static final String SECURITY_TYPE_NONE = "NONE";
            public static final String SSID_WIRED_CONNECTED = "WIRED CONNECTED";
            public static final String SSID_DISCONNECTED = "DISCONNECTED";
            public static final String PW_NOT_SUPPORTED = "NOT SUPPORTED";
            public static final String TRUE = "TRUE";
            public static final String FALSE = "FALSE";

            public WiFiSyncData2(byte resultCode, String ssid, String psk
                    , String securityType, boolean isHidden) {
                mResultCode = resultCode;
                mSsid = ssid;
                mPsk = psk;
                mSecurityType = securityType;
                mIsHidden = isHidden;
            }

            public byte getResultCode() {
                return mResultCode;
            }

            public String getSsid() {
                return mSsid;
            }

            public String getPsk() {
                return mPsk;
            }

            public String getSecurityType() {
                return mSecurityType;
            }

            public boolean isHidden() {
                return mIsHidden;
            }

            /**
             * Same contract as WiFiSyncData.create: only the result code is kept, and every text
             * field stays null until setApInfo runs.
             */
            public static WiFiSyncData2 create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    WiFiSyncData2 data = new WiFiSyncData2(bytes[0], null, null, null, false);
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return null;
            }

            private static byte[] encryptXOR(byte[] data, byte[] key) {
                if (data == null || key == null)
                    return null;

                byte[] result = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    result[i] = (byte) (data[i] ^ key[i % key.length]);
                }
                return result;
            }

            /**
             * Example with ssid "a", null password, security "NONE" and hidden false: size = 1 + 2
             * + 0 + 2 + 4 + 2 + 5 = 16. The bytes are 'a', NUL NUL, NUL NUL, "NONE", NUL NUL,
             * "FALSE". A null ssid throws and makes the result null.
             */
            @Override
            public byte[] getBytes() {
                try {
                    byte[] ssid = mSsid.getBytes();
                    int size = (ssid != null) ? ssid.length : 0;

                    size += BleData.NULL.length;

                    byte[] pw = null;
                    if (mPsk != null) {
                        pw = mPsk.getBytes();
                        size += (pw != null) ? pw.length : 0;
                    }

                    size += BleData.NULL.length;

                    byte[] securityType = null;
                    if (mSecurityType != null) {
                        securityType = mSecurityType.getBytes();
                        size += (securityType != null) ? securityType.length : 0;
                    }

                    size += BleData.NULL.length;

                    // The flag travels as text, so the decoder compares it with TRUE rather than
                    // reading a bit.
                    byte[] isHidden = (mIsHidden ? TRUE : FALSE).getBytes();
                    size += (isHidden != null) ? isHidden.length : 0;

                    int pos = 0;
                    byte[] bytes = new byte[size];

                    if (ssid != null) {
                        System.arraycopy(ssid, 0, bytes, pos, ssid.length);
                        pos += ssid.length;
                    }

                    System.arraycopy(NULL, 0, bytes, pos, NULL.length);
                    pos += NULL.length;

                    if (pw != null) {
                        System.arraycopy(pw, 0, bytes, pos, pw.length);
                        pos += pw.length;
                    }

                    System.arraycopy(NULL, 0, bytes, pos, NULL.length);
                    pos += NULL.length;

                    if (securityType != null) {
                        System.arraycopy(securityType, 0, bytes, pos, securityType.length);
                        pos += securityType.length;
                    }

                    System.arraycopy(NULL, 0, bytes, pos, NULL.length);
                    pos += NULL.length;

                    if (isHidden != null) {
                        System.arraycopy(isHidden, 0, bytes, pos, isHidden.length);
                        pos += isHidden.length;
                    }

                    if (DEFINE_LBS_ENCRYPTION && mEncryptKey != null) {
                        bytes = encryptXOR(bytes, mEncryptKey);
                    }

                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public void setEncryptKey(byte[] key) {
                mEncryptKey = key;
            }

            /**
             * Unmasks first when a key is set, so setEncryptKey must come before this call for
             * masked input. Each field is decoded with the platform default charset.
             */
            public void setApInfo(byte[] bytes) {
                if (bytes == null)
                    return;

                try {
                    if (DEFINE_LBS_ENCRYPTION && mEncryptKey != null) {
                        bytes = encryptXOR(bytes, mEncryptKey);
                    }
                    byte[] nullArray = BleData.NULL;
                    String input = new String(bytes);
                    String nullString = new String(nullArray);
                    // With limit -1, empty fields survive, so four fields come back even when the
                    // password is empty. Input with fewer than three separators throws on split[1]
                    // to split[3] after earlier fields are already assigned, leaving the object
                    // partly updated.
                    String[] split = input.split(nullString,  -1);
                    mSsid = split[0];
                    mPsk = split[1];
                    mSecurityType = split[2];
                    // Any text other than exactly TRUE, including FALSE or an empty field, sets
                    // hidden to false.
                    mIsHidden = TRUE.equals(split[3]);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }

        /**
         * File-share announcement: a file count as an int, then the file name and card name
         * separated by NULL.
         */
        public static class WfdsData implements Data {
            public int fileCnt = 0;
            public String fileName = null;
            public String cardName = null;

            /**
             * Needs at least the 4 count bytes, otherwise null. The count comes from
             * CUtil.byteArrayToInt on exactly the first 4 bytes, and the rest is decoded as text.
             */
            public static WfdsData create(byte[] bytes) {
                if (bytes == null || bytes.length < 4)
                    return null;

                try {
                    WfdsData data = new WfdsData();
                    byte[] fcData = new byte[4];
                    System.arraycopy(bytes, 0, fcData, 0, fcData.length);
                    data.fileCnt = CUtil.byteArrayToInt(fcData);
                    byte[] fnData = new byte[bytes.length - fcData.length];
                    System.arraycopy(bytes, fcData.length, fnData, 0, fnData.length);
                    // No split limit, so trailing empty fields are dropped. An empty card name
                    // leaves a single field, split[1] throws, and the result is null.
                    String[] split = new String(fnData).split(new String(NULL));
                    data.fileName = split[0];
                    data.cardName = split[1];
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Layout: count bytes from CUtil.intToByteArray, file name, NULL, card name. The
             * separator is written even when both names are null, so create still finds the
             * boundary.
             */
            @Override
            public byte[] getBytes() {
                try {
                    int size = 0, pos = 0;

                    byte[] fcData = CUtil.intToByteArray(fileCnt);
                    size += fcData.length;

                    byte[] fnData = null;
                    if (fileName != null) {
                        fnData = fileName.getBytes();
                        size += fnData.length;
                    }
                    size += NULL.length;
                    byte[] cnData = null;
                    if (cardName != null) {
                        cnData = cardName.getBytes();
                        size += cnData.length;
                    }

                    byte[] bytes = new byte[size];
                    System.arraycopy(fcData, 0, bytes, pos, fcData.length);
                    pos += fcData.length;
                    if (fnData != null) {
                        System.arraycopy(fnData, 0, bytes, pos, fnData.length);
                        pos += fnData.length;
                    }
                    System.arraycopy(NULL, 0, bytes, pos, NULL.length);
                    pos += NULL.length;
                    if (cnData != null) {
                        System.arraycopy(cnData, 0, bytes, pos, cnData.length);
                        pos += cnData.length;
                    }

                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * One int, converted with CUtil in both directions. The default of -1 stays when nothing
         * has been parsed.
         */
        public static class LGP2pData implements Data {
            public int listenFrequency = -1;

            /**
             * The whole array goes to CUtil.byteArrayToInt with no length check here.
             */
            public static LGP2pData create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    LGP2pData data = new LGP2pData();
                    data.listenFrequency = CUtil.byteArrayToInt(bytes);
                    return data;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            @Override
            public byte[] getBytes() {
                try {
                    byte[] bytes = CUtil.intToByteArray(listenFrequency);
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Holds a mode name, but getBytes always returns an empty array, so mMode never reaches
         * the wire through this class.
         */
        public static class Mode implements Data {
            public static final String NAME = "LBS_MODE";
            public static final String MODE_FIRST_USE = "FIRSTUSE";
            public static final String MODE_DEFAULT = "DEFAULT";
            public String mMode = null;

            @Override
            public byte[] getBytes() {
                return new byte[0];
            }
        }

        /**
         * Two zero bytes used as the field separator in the text payloads above. As text it is two
         * NUL characters; a field that itself contains two NULs would split wrongly.
         */
        public static final byte[] NULL = new byte[] { 0x00, 0x00 };
    }

    // Long values are split into chunks of MAX_LONG_VALUE_LENGTH bytes, each sent
    // with a "LBSLV_<index>_<lastIndex>_" prefix.
    public static class LbsLv {
        /**
         * Each chunk on the wire starts with PREFIX, the index, the last index and SPLIT after
         * each part, for example "LBSLV_1_2_" for the second of three chunks.
         */
        private static final String PREFIX = "LBSLV";
        private static final String SPLIT = "_";
        private int mIndex = 0;
        private int mLastIndex = 0;
        private byte[] mData = null;

        /**
         * Counts payload bytes per chunk; the prefix is added on top by getByteData.
         */
        private static final int MAX_LONG_VALUE_LENGTH = 500;

        /**
         * Checks only the leading text, so any payload that happens to begin with "LBSLV" also
         * counts as a chunk.
         */
        public static boolean isLbsLv(byte[] bytes) {
            if (bytes != null) {
                try {
                    String str = new String(bytes);
                    if (str.startsWith(PREFIX)) {
                        return true;
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            return false;
        }

        /**
         * Returns null for data shorter than 500 bytes, meaning such data is sent whole. For 1234
         * bytes, count = 2 + 1 = 3, giving chunks of 500, 500 and 234 bytes, each with last index
         * 2. Exactly 500 bytes gives a single chunk with index 0 and last index 0.
         */
        public static List<LbsLv> getLbsLvDatas(byte[] byteData) {
            if (byteData == null)
                return null;

            if (byteData.length < MAX_LONG_VALUE_LENGTH) {
                return null;
            }

            List<LbsLv> lbsLvList = new ArrayList<LbsLv>();

            try {
                int count = (byteData.length / MAX_LONG_VALUE_LENGTH)
                        + ((byteData.length % MAX_LONG_VALUE_LENGTH == 0) ? 0
                                : 1);

                for (int i = 0; i < count; i++) {
                    LbsLv lbsLv = new LbsLv();
                    lbsLv.mIndex = i;
                    lbsLv.mLastIndex = count - 1;

                    // Every chunk but the last is full length; the last takes what remains, here
                    // 1234 - 2 * 500 = 234.
                    int length = (i + 1 != count) ? MAX_LONG_VALUE_LENGTH
                            : (byteData.length - (i * MAX_LONG_VALUE_LENGTH));
                    lbsLv.mData = new byte[length];
                    System.arraycopy(byteData, i * MAX_LONG_VALUE_LENGTH,
                            lbsLv.mData, 0, length);
                    lbsLvList.add(lbsLv);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return lbsLvList;
        }

        /**
         * Returns null for null input, input without the prefix, or a prefix whose numbers do not
         * parse. Only split[1] and split[2] are read, so underscores inside the payload do not
         * disturb parsing.
         */
        public static LbsLv getInstance(byte[] bytes) {
            if (bytes == null) {
                return null;
            }

            try {
                String input = new String(bytes);
                if (input.startsWith(PREFIX)) {
                    String[] split = input.split(SPLIT);
                    LbsLv lbsLv = new LbsLv();
                    lbsLv.mIndex = Integer.parseInt(split[1]);
                    lbsLv.mLastIndex = Integer.parseInt(split[2]);
                    // The prefix length is rebuilt from the parsed numbers, so the sender must
                    // write them in plain decimal as getByteData does. A form such as "01" would
                    // shift the payload start by one byte.
                    int prefixLength = (PREFIX + SPLIT + lbsLv.mIndex + SPLIT
                            + lbsLv.mLastIndex + SPLIT).getBytes().length;
                    lbsLv.mData = new byte[bytes.length - prefixLength];
                    System.arraycopy(bytes, prefixLength, lbsLv.mData, 0,
                            lbsLv.mData.length);
                    return lbsLv;
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return null;
        }

        /**
         * Reverses getInstance: prefix text followed by this chunk's bytes. A chunk with no data
         * throws and returns null.
         */
        public byte[] getByteData() {
            try {
                String prefixData = PREFIX + SPLIT + mIndex + SPLIT
                        + mLastIndex + SPLIT;
                byte[] prefix = prefixData.getBytes();
                byte[] bytes = new byte[prefix.length + mData.length];
                System.arraycopy(prefix, 0, bytes, 0, prefix.length);
                System.arraycopy(mData, 0, bytes, prefix.length, mData.length);

                return bytes;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return null;
        }

        public byte[] getData() {
            return mData;
        }

        public int getIndex() {
            return mIndex;
        }

        public int getLastIndex() {
            return mLastIndex;
        }
    }

    /**
     * One-byte action identifiers that open every action Request. Only SET_WAKE_UP, SET_PAIRING
     * and SET_REGISTER are followed by a sub-action byte.
     */
    public static class BleAction {
        public static final byte SET_REGISTRATION = 0x00;
        public static final byte SET_BT_ENABLE = 0x01;
        public static final byte SET_DISCOVER_BT = 0x02;
        public static final byte SET_WIFI_ENABLE = 0x03;
        public static final byte SET_MIRACAST_ON = 0x05;
        public static final byte SET_SMARTSHAREBEAM_ON = 0x06;
        public static final byte SET_QPAIRE_ON = 0x07;
        public static final byte SET_MUSICSHARE_ON = 0x08;
        public static final byte SET_LGP2P = 0x09;
        public static final byte SET_WIFI_SYNC = 0x0A;
        public static final byte SET_WAKE_UP = 0x0B;
        public static final byte SET_PAIRING = 0x0C;
        public static final byte SET_REGISTER = 0x0D;

        /**
         * Negative as a signed byte, which is harmless for actionId because Request always writes
         * that byte.
         */
        public static final byte SET_INTERNAL_GET_AP_LIST = (byte) 0xF0;

        /**
         * Sub-action bytes, valid only after the action whose name they carry.
         */
        public static final byte SUB_WAKE_UP_REGISTRATION = 0x01;
        public static final byte SUB_WAKE_UP_UNREGISTRATION = 0x02;

        public static final byte SUB_PAIRING_PAIR = 0x01;
        public static final byte SUB_PAIRING_SEND = 0x02;
        public static final byte SUB_PAIRING_REQUEST_POPUP = 0x03;
        public static final byte SUB_PAIRING_CANCEL = 0x04;

        public static final byte SUB_REGISTER_SET_REGISTER_INFO = 0x01;
        public static final byte SUB_REGISTER_REGISTER_DEVICE = 0x02;
        public static final byte SUB_REGISTER_COMPLETE = 0x03;

        public interface Response {
            byte[] getBytes();
        }

        /**
         * Action framing: the action byte, an optional sub-action byte, then the remaining bytes
         * as action data.
         */
        public static class Request {
            /**
             * -1 marks a missing field. getBytes leaves out the sub-action byte whenever
             * subActionId is negative, so a sub-action at or above 0x80 would not be written.
             */
            public byte actionId = -1;
            public byte subActionId = -1;
            public byte[] actionData = null;

            private int getByteSize() {
                int size = 1;
                if (subActionId >= 0) {
                    size++;
                }
                if (actionData != null) {
                    size += actionData.length;
                }
                return size;
            }

            /**
             * Example: {0x0C, 0x01, 'A', 'B'} gives action SET_PAIRING, sub-action
             * SUB_PAIRING_PAIR and data "AB". Example: {0x03, 0x01} gives action SET_WIFI_ENABLE
             * with data {0x01}, because that action has no sub-action. A zero-length array throws
             * and returns null.
             */
            public static Request create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    int pos = 0;
                    Request request = new Request();
                    request.actionId = bytes[pos++];
                    // The length check lets a bare SET_PAIRING byte parse with subActionId left at
                    // -1.
                    if (bytes.length > pos && (request.actionId == BleAction.SET_WAKE_UP
                            || request.actionId == BleAction.SET_PAIRING
                            || request.actionId == BleAction.SET_REGISTER)) {
                        request.subActionId = bytes[pos++];
                    }
                    if (bytes.length > pos) {
                        request.actionData = new byte[bytes.length - pos];
                        System.arraycopy(bytes, pos, request.actionData, 0, bytes.length - pos);
                    }
                    return request;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Must agree with getByteSize, which counts the same optional parts. The data copy
             * needs no position update because it is the last part.
             */
            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = actionId;
                    if (subActionId >= 0) {
                        bytes[pos++] = subActionId;
                    }
                    if (actionData != null) {
                        System.arraycopy(actionData, 0, bytes, pos, actionData.length);
                    }
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Single-byte response. The default DENIED is what gets sent when no result is set.
         */
        public static class WakeUp implements Response {
            public static final byte DENIED = 1;
            public static final byte ALLOWED = 2;

            public byte result = DENIED;

            private int getByteSize() {
                return 1;
            }

            /**
             * Keeps the first byte and ignores the rest; a zero-length array throws and gives
             * null. The other response classes below follow the same pattern.
             */
            public static WakeUp create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    WakeUp response = new WakeUp();
                    response.result = bytes[0];
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

             public byte[] getBytes() {
                 try {
                     int pos = 0;
                     byte[] bytes = new byte[getByteSize()];
                     bytes[pos++] = result;
                     return bytes;
                 } catch (Exception e) {
                     CLog.exception(TAG, e);
                 }
                 return null;
             }
        }

        /**
         * Single-byte Wi-Fi sync response, using the shared BleData codes and defaulting to ERROR.
         */
        public static class WifiSync implements Response {
            public byte result = BleData.ERROR;

            private int getByteSize() {
                return 1;
            }

            public static WifiSync create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    WifiSync response = new WifiSync();
                    response.result = bytes[0];
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = result;
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Pairing result codes. These are separate from BleData's codes, so 0x02 here means a
         * wrong code rather than a generic error.
         */
        public static class Pairing implements Response {
            public static final byte SUCCESS = 0x01;
            public static final byte ERROR_WRONG_CODE = 0x02;
            public static final byte ERROR = 0x03;
            public static final byte POPUP_ALLOWED = 0x04;
            public static final byte POPUP_DENIED = 0x05;
            public static final byte CANCEL = 0x06;

            public byte result = ERROR;

            private int getByteSize() {
                return 1;
            }

            public static Pairing create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    Pairing response = new Pairing();
                    response.result = bytes[0];
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = result;
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Registration result with one byte, defaulting to ERROR. Codes 0x03 to 0x06 narrow down
         * which step failed.
         */
        public static class Register implements Response {
            public static final byte UNKNOWN = 0x00;
            public static final byte SUCCESS = 0x01;
            public static final byte ERROR = 0x02;
            public static final byte ERROR_NOT_FOUND = 0x03;
            public static final byte ERROR_AUTH_FAIL = 0x04;
            public static final byte ERROR_DHCP_FAIL = 0x05;
            public static final byte ERROR_SERVER_CONNECTION = 0x06;

            public byte result = ERROR;

            private int getByteSize() {
                return 1;
            }

            public static Register create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    Register response = new Register();
                    response.result = bytes[0];
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = result;
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Same DENIED and ALLOWED values as WakeUp, defaulting to DENIED.
         */
        public static class Registration implements Response {
            public static final byte DENIED = 1;
            public static final byte ALLOWED = 2;
            
            public byte result = DENIED;

            private int getByteSize() {
                return 1;
            }

            public static Registration create(byte[] bytes) {
                if (bytes == null)
                    return null;

                try {
                    Registration response = new Registration();
                    response.result = bytes[0];
                    return response;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = result;
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }
    }

    /**
     * The first three UUIDs are 16-bit values expanded onto the Bluetooth base UUID; the CAV
     * service uses a full 128-bit value.
     */
    public static class BleService {
        public static final UUID UUID_LECCP_SERVICE = UUID
                .fromString("0000feb9-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_CONTROL = UUID
                .fromString("0000feba-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_DOT_DISCOVERY_SERVICE = UUID
                .fromString("00001824-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_CAV_SERVICE = UUID.fromString("b02077e0-13be-11e5-ba08-0002a5d5c51b");
    }

    /**
     * Characteristic UUIDs, all 16-bit values on the Bluetooth base UUID. Each one is matched
     * against the UUID of a read or write to pick the payload class.
     */
    public static class BleCharacteristic {
        public static final UUID UUID_LECCP_WIFI_AP_INFO = UUID
                .fromString("00002aba-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_WIFI_AP_INFO2 = UUID
                .fromString("00002abb-0000-1000-8000-00805f9b34fb");

        public static final UUID UUID_LECCP_P2P = UUID
                .fromString("00002ab3-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_P2P_2 = UUID
                .fromString("00002ab9-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_WIFI_AP = UUID
                .fromString("00002ab4-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_UPNP_UUID = UUID
                .fromString("00002ab5-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_LGP2P = UUID
                .fromString("00002ab6-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_WFDS_UUID = UUID
                .fromString("00002ab7-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_WIFI_AP_LIST = UUID
                .fromString("00002ac0-0000-1000-8000-00805f9b34fb");

        /**
         * Has the same value as UUID_LECCP_WIFI_AP_INFO2, so a comparison by UUID matches both
         * names.
         */
        public static final UUID UUID_LECCP_HAS_PRIVACY = UUID
                .fromString("00002abb-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_DEVICE_INFO = UUID
                .fromString("00002abc-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_PAIR_CODES = UUID
                .fromString("00002abd-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_PAIR_KEY_DATA = UUID
                .fromString("00002abe-0000-1000-8000-00805f9b34fb");
        public static final UUID UUID_LECCP_MODE = UUID
                .fromString("00002abf-0000-1000-8000-00805f9b34fb");

        public static final UUID UUID_LECCP_ACTION = UUID
                .fromString("00002ab8-0000-1000-8000-00805f9b34fb");

    }

    public static class BleDescriptor {
        /**
         * 0x2902 is the standard Client Characteristic Configuration descriptor, written to turn
         * notifications on or off.
         */
        public static final UUID UUID_CAV_CLIENT_CHARACTERISTIC_CONFIGURATION = UUID
                .fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    public static class LeccpRegistInfo {
        /**
         * Stored in the high nibble of the second advertising byte, so values must stay at or
         * below 15; TBD at 0x0a fits.
         */
        public static class LeccpDeviceType {
            public static final byte PHONE = 0x00;
            public static final byte TABLET = 0x01;
            public static final byte WATCH = 0x02;
            public static final byte TV = 0x03;
            public static final byte MONITOR = 0x04;
            public static final byte BT_HEADSET = 0x05;
            public static final byte GLASS = 0x06;
            public static final byte COMPUTER = 0x07;
            public static final byte PERSONAL_DISPLAY = 0x08;
            public static final byte HOME_APPLIANCES = 0x09;
            public static final byte TBD = 0x0a;
        }

        /**
         * Shifted left by one when advertised, which leaves 7 bits per id. SUPPORTED_IOS at 0x7e
         * still fits, since 0x7e << 1 = 0xFC.
         */
        public static class LeccpServiceModuleId {
            public static final byte DLNA = 0x00;
            public static final byte MIRACAST = 0x01;
            public static final byte SMARTSHAREBEAM = 0x02;
            public static final byte QPAIR = 0x03;
            public static final byte QREMOTE = 0x04;
            public static final byte WATCH_MANAGER = 0x05;
            public static final byte BT_OPP = 0x06;
            public static final byte MUSIC_SHARE = 0x07;
            public static final byte LGP2P = 0x08;
            public static final byte WAKEUP = 0x09;
            public static final byte WIFI_SYNC = 0x0a;
            public static final byte PAIRING = 0x0b;
            public static final byte TBD = 0x0c;
            public static final byte SUPPORTED_IOS = 0x7e;
        }

        /**
         * Stored in bit 0 of each module byte, next to the shifted id.
         */
        public static class LeccpServiceModuleState {
            public static final byte ENABLED_OFF = 0x0;
            public static final byte ENABLED_ON = 0x1;
        }
        
        /**
         * Control advertisement: a 6-byte target address followed by control entries, each with
         * its own length byte.
         */
        public static class LeccpControlAdvertisingInfo extends BleAdvertisingInfo {
            public static final byte CONTROL_WAKEUP = 0x00;

            public byte[] targetAddress = null;
            public ArrayList<ControlData> controlDatas = new ArrayList<ControlData>();

            /**
             * Reserves exactly 6 bytes for the address. A longer targetAddress overflows the
             * buffer in getBytes and returns null, and a null address also throws there.
             */
            private int getByteSize() {
                int size = 6;
                for (ControlData data : controlDatas) {
                    size += data.getByteSize();
                }
                return size;
            }

            /**
             * One control entry: a length byte, the id byte, then the optional data.
             */
            public static class ControlData {
                public byte controlId = -1;
                public byte[] controlData = null;
                
                public int getByteSize() {
                    int size = 0;
                    if (controlData == null) {
                        size += 2;
                    } else {
                        size += 2 + controlData.length;
                    }
                    return size;
                }

                public byte[] getBytes() {
                    try {
                        int size = getByteSize();
                        int pos = 0;
                        byte[] bytes = new byte[getByteSize()];
                        // The length byte counts the id and data but not itself. For id 0x00 with
                        // 3 data bytes, size is 5 and the entry is {4, 0x00, d0, d1, d2}. Data
                        // longer than 254 bytes wraps in this cast.
                        bytes[pos++] = (byte) (size - 1);
                        bytes[pos++] = controlId;
                        if (controlData != null) {
                            System.arraycopy(controlData, 0, bytes, pos, controlData.length);
                            pos += controlData.length;
                        }
                        return bytes;
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    return null;
                }
            }

            /**
             * The array is stored as given and read only when getBytes runs.
             */
            public LeccpControlAdvertisingInfo(byte[] targetAddress) {
                this.targetAddress = targetAddress;
            }

            /**
             * Entries are written in the order they are added.
             */
            public void addControlData(byte id, byte[] d) {
                ControlData data = new ControlData();
                data.controlId = id;
                data.controlData = d;
                controlDatas.add(data);
            }

            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    System.arraycopy(targetAddress, 0, bytes, pos, targetAddress.length);
                    pos += targetAddress.length;
                    for (ControlData data : controlDatas) {
                        byte[] d = data.getBytes();
                        System.arraycopy(d, 0, bytes, pos, d.length);
                        pos += d.length;
                    }
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }
        }

        /**
         * Advertised module summary: update id, a byte with the device type and module count, one
         * byte per module, and an optional allow-all byte.
         */
        public static class LeccpAdvertisingInfo extends BleAdvertisingInfo {
            /**
             * Receivers can compare this id to notice changed content. It runs from 1 to 126
             * through increaseUpdateId.
             */
            private byte mUpdateId = 1;
            public byte deviceType = LeccpDeviceType.TBD;
            public ArrayList<LeccpAdvertisingModuleInfo> serviceModuleInfos = new ArrayList<LeccpAdvertisingModuleInfo>();
            /**
             * -1 means the allow-all byte is neither sent nor received; 0 and 1 come from
             * setIsAllowAll or from parsing.
             */
            public int isAllowAll = -1;

            /**
             * Two header bytes, one per module, plus one when the allow-all byte is in use;
             * getBytes must write exactly these parts.
             */
            private int getByteSize() {
                int size = 2;
                size += serviceModuleInfos.size();
                if(isAllowAll >= 0) {
                    size += 1;
                }
                return size;
            }

            public void setUpdateId(byte updateId) {
                mUpdateId = updateId;
            }

            /**
             * From 126 the increment reaches 127 and resets to 1, so 0 and 127 are never produced
             * here.
             */
            public void increaseUpdateId() {
                mUpdateId++;
                if (mUpdateId >= 127) {
                    mUpdateId = 1;
                }
            }

            public byte getUpdateId() {
                return mUpdateId;
            }

            /**
             * Reads the build characteristics property; anything containing "tablet" gives TABLET,
             * and every other value, or null, gives PHONE.
             */
            public void setDeviceType() {
                String deviceFeature = SystemProperties.get("ro.build.characteristics");
                if(deviceFeature != null) {
                    if (deviceFeature.contains("tablet")) {
                        deviceType = LeccpDeviceType.TABLET;
                    } else {
                        deviceType = LeccpDeviceType.PHONE;
                    }
                } else {
                    deviceType = LeccpDeviceType.PHONE;
                }
            }
            
            public void setIsAllowAll(boolean isAllowAll) {
                this.isAllowAll = isAllowAll ? 1 : 0;
            }

            public boolean isAllowAll() {
                return isAllowAll == 1;
            }
            
            /**
             * Example {0x05, 0x11, 0x11, 0x80}: update id 5, device type 1 (TABLET), one module.
             * 0x11 >> 1 gives id 0x08 (LGP2P) with state 1 (on), and 0x80 sets allow-all to 1.
             * Fewer module bytes than the count promises throws and returns null.
             */
            public static LeccpAdvertisingInfo create(byte[] bytes) {
                if (bytes == null) {
                    return null;
                }

                try {
                    int pos = 0;
                    LeccpAdvertisingInfo info = new LeccpAdvertisingInfo();

                    info.mUpdateId = bytes[pos++];
                    // The mask after the shift discards sign-extended bits, so a high nibble of
                    // 0x8 or more still gives 8 to 15.
                    info.deviceType = (byte) ((bytes[pos] >> 4) & 0x0F);
                    byte size = (byte) (bytes[pos++] & 0x0F);

                    for (int i = 0; i < size; i++, pos++) {
                        LeccpAdvertisingModuleInfo module = new LeccpAdvertisingModuleInfo();
                        // Masking with 0xFF before shifting keeps the top bit as the id's bit 6
                        // instead of sign-extending it.
                        module.serviceModuleId = (byte) ((bytes[pos] & 0xFF) >> 1);
                        module.serviceModuleState = (byte) (bytes[pos] & 0x01);
                        info.serviceModuleInfos.add(module);
                    }

                    if(bytes.length > pos) {
                        // Only bit 7 is read; any trailing bytes after it are ignored.
                        info.isAllowAll = (byte) ((bytes[pos] >> 7) & 1);
                    }

                    return info;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * The example above re-encodes to the same bytes: (1 << 4) | 1 = 0x11, (8 << 1) | 1 =
             * 0x11, then 0x80.
             */
            public byte[] getBytes() {
                try {
                    int pos = 0;
                    byte[] bytes = new byte[getByteSize()];
                    bytes[pos++] = mUpdateId;
                    // The count shares its byte with the device type, so at most 15 modules can be
                    // encoded; a 16th would spill into the type nibble.
                    bytes[pos++] = (byte) (((deviceType << 4) & 0xF0) | (byte) serviceModuleInfos.size());

                    for (LeccpAdvertisingModuleInfo info : serviceModuleInfos) {
                        bytes[pos++] = (byte) (((info.serviceModuleId << 1) & 0xFE) | (info.serviceModuleState & (byte) 0x01));
                    }
                    if(isAllowAll >= 0) {
                        if(isAllowAll == 1) {
                            bytes[pos++] = (byte) 0x80;
                        } else {
                            bytes[pos++] = (byte) 0x00;
                        }
                    }
                    return bytes;
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return null;
            }

            /**
             * Returns the first entry with that id, or null when none matches; duplicates after it
             * are never seen.
             */
            public LeccpAdvertisingModuleInfo getModuleInfo(byte serviceModuleId) {
                if (serviceModuleInfos != null) {
                    for (LeccpAdvertisingModuleInfo info : serviceModuleInfos) {
                        if (info.serviceModuleId == serviceModuleId) {
                            return info;
                        }
                    }
                }
                return null;
            }

            /**
             * True only when an entry with that id has state ENABLED_ON; an id listed several
             * times counts if any of its entries is on.
             */
            public boolean isModuleOn(byte serviceModuleId) {
                if (serviceModuleInfos != null) {
                    for (LeccpAdvertisingModuleInfo info : serviceModuleInfos) {
                        if (info.serviceModuleId == serviceModuleId
                                && info.serviceModuleState == BleModel.LeccpRegistInfo.LeccpServiceModuleState.ENABLED_ON) {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Walks the advertising structures (length, type, data) and takes the
            // last 6 bytes of the type 0x1b structure as a reversed MAC address.
            public static String getAddress(byte[] bluetoothmac) {
                String mac = null;
                if (bluetoothmac == null)
                    return null;
                try {
                    // Each step jumps over one structure: a length byte, then that many bytes of
                    // type and data. A zero or negative length, which covers length bytes of 0x80
                    // and up, stops the walk.
                    for (int i = 0; i < bluetoothmac.length; i += (bluetoothmac[i] + 1)) {
                        if (bluetoothmac.length > (bluetoothmac[i] + 1) && bluetoothmac[i] > 0) {
                            if (bluetoothmac.length > (i + 2) && (bluetoothmac[i + 1] & 0xff) == 0x1b) {
                                byte[] macArray = new byte[6];
                                // The structure ends at index i + length, so its last 6 bytes
                                // start at i + 1 + length - 6. For a length of 8 at i = 0 they are
                                // indices 3 to 8.
                                int pos = (i + 1) + (bluetoothmac[i] - 6);
                                System.arraycopy(bluetoothmac, pos, macArray, 0, macArray.length);
                                // Bytes are reversed before formatting, so the last received byte
                                // becomes the first of the address.
                                mac = CUtil.getMacAddressFromByte(new byte[] { macArray[5], macArray[4], macArray[3],
                                        macArray[2], macArray[1], macArray[0] });
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                if (mac != null) {
                    // Lowercased with a fixed locale so the result does not depend on the device
                    // language.
                    mac = mac.toLowerCase(Locale.US);
                }
                return mac;
            }
        }

        /**
         * One advertised module: id and on/off state, packed into one byte by getBytes.
         */
        public static class LeccpAdvertisingModuleInfo {
            public byte serviceModuleId = LeccpServiceModuleId.TBD;
            public byte serviceModuleState = LeccpServiceModuleState.ENABLED_OFF;

            public void setServiceModuleState(boolean isEnabled) {
                if (isEnabled) {
                    serviceModuleState = LeccpServiceModuleState.ENABLED_ON;
                } else {
                    serviceModuleState = LeccpServiceModuleState.ENABLED_OFF;
                }
            }
        }

        /**
         * Plain holder; nothing in this file reads or writes its fields. serviceType holds a
         * LeccpServiceModuleId value, TBD by default.
         */
        public static class LeccpModuleInfo {
            public String packageName = null;
            public int serviceType = LeccpServiceModuleId.TBD;
            public String serviceId = null;
            public String deviceId = null;
            public boolean isInstalled = false;
            public boolean isEnabled = false;
            public boolean isOn = false;
        }
        
        /**
         * Empty common base type for the two advertising layouts above.
         */
        public static class BleAdvertisingInfo {
            
        }
    }

    public static class BleManufacture {
        /**
         * 16-bit manufacturer identifier used with manufacturer-specific advertising data.
         */
        public static final short LG = (short) 0x00C4;
    }
    
    /**
     * Advertising data type bytes, the second byte of each length-type-data structure such as
     * those walked in getAddress.
     */
    public static class BleGapAdType {
        public static final byte BLE_GAP_AD_TYPE_FLAGS =                                  0x01;
        public static final byte BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_MORE_AVAILABLE        = 0x02;
        public static final byte BLE_GAP_AD_TYPE_16BIT_SERVICE_UUID_COMPLETE              = 0x03;
        public static final byte BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_MORE_AVAILABLE        = 0x04;
        public static final byte BLE_GAP_AD_TYPE_32BIT_SERVICE_UUID_COMPLETE              = 0x05;
        public static final byte BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_MORE_AVAILABLE       = 0x06;
        public static final byte BLE_GAP_AD_TYPE_128BIT_SERVICE_UUID_COMPLETE             = 0x07;
        public static final byte BLE_GAP_AD_TYPE_SHORT_LOCAL_NAME                         = 0x08;
        public static final byte BLE_GAP_AD_TYPE_COMPLETE_LOCAL_NAME                      = 0x09;
        public static final byte BLE_GAP_AD_TYPE_TX_POWER_LEVEL                           = 0x0a;
        public static final byte BLE_GAP_AD_TYPE_CLASS_OF_DEVICE                          = 0x0d;
        public static final byte BLE_GAP_AD_TYPE_SIMPLE_PAIRING_HASH_C                    = 0x0e;
        public static final byte BLE_GAP_AD_TYPE_SIMPLE_PAIRING_RANDOMIZER_R              = 0x0f;
        public static final byte BLE_GAP_AD_TYPE_SECURITY_MANAGER_TK_VALUE                = 0x10;
        public static final byte BLE_GAP_AD_TYPE_SECURITY_MANAGER_OOB_FLAGS               = 0x11;
        public static final byte BLE_GAP_AD_TYPE_SLAVE_CONNECTION_INTERVAL_RANGE          = 0x12;
        public static final byte BLE_GAP_AD_TYPE_SOLICITED_SERVICE_UUIDS_16BIT            = 0x14;
        public static final byte BLE_GAP_AD_TYPE_SOLICITED_SERVICE_UUIDS_128BIT           = 0x15;
        public static final byte BLE_GAP_AD_TYPE_SERVICE_DATA                             = 0x16;
        public static final byte BLE_GAP_AD_TYPE_PUBLIC_TARGET_ADDRESS                    = 0x17;
        public static final byte BLE_GAP_AD_TYPE_RANDOM_TARGET_ADDRESS                    = 0x18;
        public static final byte BLE_GAP_AD_TYPE_APPEARANCE                               = 0x19;
        public static final byte BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA               = (byte) 0xFF;
        public static final byte BLE_GAP_AD_TYPE_DOT_SERVICE_DISCOVERY                    = 0x26;
    };

    public static class BleGapAdvFlag {
        public static final byte BLE_GAP_ADV_FLAG_LE_LIMITED_DISC_MODE =      0x01;
        public static final byte BLE_GAP_ADV_FLAG_LE_GENERAL_DISC_MODE =      0x02;
        public static final byte BLE_GAP_ADV_FLAG_BR_EDR_NOT_SUPPORTED =      0x04;
        public static final byte BLE_GAP_ADV_FLAG_LE_BR_EDR_CONTROLLER =      0x08;
        public static final byte BLE_GAP_ADV_FLAG_LE_BR_EDR_HOST =            0x10;
        
        /**
         * 0x04 | 0x01 = 0x05 for LE-only limited discovery; the general form below is 0x04 | 0x02
         * = 0x06.
         */
        public static final byte BLE_GAP_ADV_FLAGS_LE_ONLY_LIMITED_DISC_MODE = BLE_GAP_ADV_FLAG_BR_EDR_NOT_SUPPORTED
                                                                                | BLE_GAP_ADV_FLAG_LE_LIMITED_DISC_MODE;
        public static final byte BLE_GAP_ADV_FLAGS_LE_ONLY_GENERAL_DISC_MODE = BLE_GAP_ADV_FLAG_BR_EDR_NOT_SUPPORTED
                                                                                | BLE_GAP_ADV_FLAG_LE_GENERAL_DISC_MODE;
    };
    
    public static class BleGapAddrType {
        /**
         * Address type codes, from public through the three random kinds.
         */
        public static final byte BLE_GAP_ADDR_TYPE_PUBLIC = 0x00;
        public static final byte BLE_GAP_ADDR_TYPE_RANDOM_STATIC = 0x01;
        public static final byte BLE_GAP_ADDR_TYPE_RANDOM_PRIVATE_RESOLVABLE = 0x02;
        public static final byte BLE_GAP_ADDR_TYPE_RANDOM_PRIVATE_NON_RESOLVABLE = 0x03;
    }
}
