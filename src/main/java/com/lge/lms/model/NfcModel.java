package com.lge.lms.model;

import com.lge.common.CLog;
import com.lge.common.CUtil;

import java.util.Arrays;

public class NfcModel {
    private static final String TAG = NfcModel.class.getSimpleName();

    public static class LmsNfcRecord {
        public static final String TYPE = "com.lge.lms:tvnfc";
    }

    public static class LmsNfcPayloadInfo {
        public static class Type {
            public static final byte WIFI = 1;
            public static final byte BT = 2;
            public static final byte P2P = 3;
        }

        private String mWifiAddress;
        private String mBtAddress;
        private String mP2pAddress;
        private int mListenChannel;

        public LmsNfcPayloadInfo(String wifiAddress, String btAddress, String p2pAddress, int listenChannel) {
            mWifiAddress = wifiAddress;
            mBtAddress = btAddress;
            mP2pAddress = p2pAddress;
            mListenChannel = listenChannel;
        }

        public String getBtAddress() {
            return mBtAddress;
        }

        public int getListenChannel() {
            return mListenChannel;
        }

        public String getP2pAddress() {
            return mP2pAddress;
        }

        public String getWifiAddress() {
            return mWifiAddress;
        }

        /**
         * Parses records made of one length byte followed by that many bytes, the first of which
         * is a Type. {7, 1, a..f} sets the Wi-Fi address from the six bytes a..f. Non-null input
         * always yields an object; addresses not found stay "" and listenChannel stays -1.
         */
        public static LmsNfcPayloadInfo create(byte[] data) {
            int pos = 0;
            int len;
            String wifiAddress = "", btAddress = "", p2pAddress = "";
            int listenChannel = -1;

            if (data == null) {
                return null;
            }

            try {
                while (data.length > pos) {
                    // len is a signed byte, so lengths 0x80 to 0xFF read as negative and, like 0,
                    // skip only the length byte itself.
                    len = data[pos++];
                    if (len <= 0) {
                        continue;
                    }
                    // copyOfRange zero-pads past the end of data, so a truncated record is parsed
                    // with trailing zeros.
                    byte[] info = Arrays.copyOfRange(data, pos, pos + len);
                    pos += len;

                    if (info[0] == Type.WIFI) {
                        wifiAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(info, 1, info.length));
                    } else if (info[0] == Type.BT) {
                        btAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(info, 1, info.length));
                    } else if (info[0] == Type.P2P) {
                        // A P2P record ends with the listen channel byte, read unsigned as 0 to
                        // 255.
                        p2pAddress = CUtil.getMacAddressFromByte(Arrays.copyOfRange(info, 1, info.length - 1));
                        listenChannel = info[info.length - 1] & 0xFF;
                    }
                }
            } catch (Exception e) {
                // A failure keeps whatever fields were parsed before it.
                CLog.exception(TAG, e);
            }
            return new LmsNfcPayloadInfo(wifiAddress, btAddress, p2pAddress, listenChannel);
        }
    }
}
