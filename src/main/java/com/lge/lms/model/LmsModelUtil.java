package com.lge.lms.model;

import com.lge.common.CLog;

import java.util.UUID;

public class LmsModelUtil {
    private static final String TAG = LmsModelUtil.class.getSimpleName();

    /**
     * Parses the third and fourth bytes of the UUID text, chars 4 to 8 of the first group:
     * "12345678-..." gives {0x56, 0x78}. Values above 0x7F wrap to negative bytes. Returns null
     * for a null UUID or on a parse failure.
     */
    private static byte[] getMostBytesFromUuid(UUID uuid) {
        byte[] temp = null;

        if (uuid == null) {
            return null;
        }

        try {
            temp = new byte[2];
            String u = uuid.toString();
            String b0 = u.substring(4, 6);
            String b1 = u.substring(6, 8);

            temp[0] = (byte) Integer.parseInt(b0, 16);
            temp[1] = (byte) Integer.parseInt(b1, 16);
        } catch (Exception e) {
            return null;
        }
        return temp;
    }

    public static boolean isWakeupOffService(BleModel.LeccpRegistInfo.LeccpAdvertisingInfo leccpAdvertisingInfo) {
        if (leccpAdvertisingInfo == null) {
            CLog.w(TAG, "isWakeupOffService leccpAdvertisingInfo is null");
            return false;
        }

        for (BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo : leccpAdvertisingInfo.serviceModuleInfos) {
            // module 9 in state 0 marks the wakeup-off service
            if (moduleInfo.serviceModuleState == 0 &&
                    moduleInfo.serviceModuleId == 9) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the upper-cased pattern with every other byte XORed. It starts at index 0 when the
     * second UUID byte is even and at 1 when odd, and the XOR key alternates uuidBytes[1],
     * uuidBytes[0]. Pattern "AB" with bytes {0x56, 0x78} gives {0x39, 0x42}.
     */
    public static byte[] makeKey(String startPattern, UUID uuid) {
        if (startPattern == null || uuid == null) {
            CLog.e(TAG, "makeKey invalid parameter");
            return null;
        }
        // getBytes() uses the platform default charset, so the key length follows that encoding.
        byte[] startPatternBytes = startPattern.toUpperCase().getBytes();
        byte[] uuidBytes = getMostBytesFromUuid(uuid);

        if (uuidBytes == null) {
            CLog.w(TAG, "makeKey invalid uuid: " + uuid);
            return null;
        }
        byte[] newBytes = new byte[startPatternBytes.length];
        System.arraycopy(startPatternBytes, 0, newBytes, 0, startPatternBytes.length);

        int startOddEven = ((uuidBytes[1] & 0x01) == 0x01 ? 1 : 0);
        int idx = 0;

        for (int i=0; i<startPatternBytes.length; i++) {

            if (i%2 == startOddEven) {
                newBytes[i] = (byte)(startPatternBytes[i] ^ uuidBytes[(++idx)%2]);
            }
        }
        return newBytes;
    }
}
