package com.lge.lms.external.connectivity.network;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.lge.common.CLog;

import java.lang.reflect.Method;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers that reach vendor WifiManager methods through reflection. Each one returns null
 * or false when the method is absent or the call fails, so callers must treat that result as
 * "unavailable".
 */
public class WifiNetwork {
    public static final String TAG = WifiNetwork.class.getSimpleName();

    /**
     * Tri-state caches: -1 means not probed yet, 0 means absent and 1 means present. Each is
     * probed once per process and then reused.
     */
    private static int sHasPartialStartScanMethod = -1;
    private static int sHasTScanMethod = -1;

    public static HomeAPInfo getHomeAPInfo(Context context) {
        if (context == null) {
            return null;
        }

        HomeAPInfo info = new HomeAPInfo();
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The method is looked up by reflection because it is not part of the public
            // WifiManager API. NoSuchMethodException is swallowed, so devices without it simply
            // get null.
            Method method = WifiManager.class.getMethod("getHomeAPInfo");
            String infoStr = (String) method.invoke(wm);

            info.parseFromString(infoStr);

            // parseFromString may leave SSID null or set it to the literal text "null". Both cases
            // mean there is no home AP.
            if (info.SSID == null || info.SSID.equals("null")) {
                return null;
            }

            byte[] VOICE_AUTHENTICATION_KEY = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
            SecretKeySpec skeySpec = new SecretKeySpec(VOICE_AUTHENTICATION_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // The encrypted password may also be absent or the text "null" in any case. Then
            // password stays unset and info is still returned.
            if (info.pwEncrypted != null && !"null".equalsIgnoreCase(info.pwEncrypted)) {
                // ISO-8859-1 maps each char to exactly one byte from 0 to 255, so the string
                // carries the raw ciphertext bytes unchanged.
                byte[] srcBuf = info.pwEncrypted.getBytes("ISO-8859-1");
                int ctLen = srcBuf.length;

                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                // getOutputSize is an upper bound that includes padding, while ptLen after doFinal
                // is the real plaintext length. For example, 32 ciphertext bytes give a 32-byte
                // buffer but perhaps 27 plaintext bytes, so the tail is cut off below.
                byte[] dstBuf = new byte[cipher.getOutputSize(ctLen)];

                int ptLen = cipher.update(srcBuf, 0, ctLen, dstBuf, 0);
                ptLen += cipher.doFinal(dstBuf, ptLen);

                // Cutting by char count matches the byte count here because ISO-8859-1 is one byte
                // per char.
                info.password = new String(dstBuf, "ISO-8859-1").substring(0, ptLen);
            }

            return info;
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }

        return null;
    }

    public static String getEncryptedHomeAPInfoBase64withPKCS5(Context context) {
        // Returns null below Android O, the same version gate as the decoding variants.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (context == null) {
            return null;
        }

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = WifiManager.class.getMethod("getHomeAPInfoBase64withPKCS5");
            // The platform string is returned as-is, with no parsing or decryption.
            return (String) method.invoke(wm);
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }

        return null;
    }

    public static HomeAPInfo getHomeAPInfoBase64(Context context) {
        // java.util.Base64, used below, exists only from API 26 (Android O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (context == null) {
            return null;
        }

        HomeAPInfo info = new HomeAPInfo();
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = WifiManager.class.getMethod("getHomeAPInfoBase64");
            String infoStr = (String) method.invoke(wm);

            info.parseFromString(infoStr);

            if (info.SSID == null || info.SSID.equals("null")) {
                return null;
            }

            byte[] VOICE_AUTHENTICATION_KEY = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
            SecretKeySpec skeySpec = new SecretKeySpec(VOICE_AUTHENTICATION_KEY, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            if (info.pwEncrypted != null && !"null".equalsIgnoreCase(info.pwEncrypted)) {
                // Here the ciphertext arrives Base64-encoded. Malformed Base64 throws
                // IllegalArgumentException, which the catch below turns into a null result.
                byte[] srcBuf = Base64.getDecoder().decode(info.pwEncrypted);
                int ctLen = srcBuf.length;

                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] dstBuf = new byte[cipher.getOutputSize(ctLen)];

                int ptLen = cipher.update(srcBuf, 0, ctLen, dstBuf, 0);
                ptLen += cipher.doFinal(dstBuf, ptLen);

                info.password = new String(dstBuf).substring(0, ptLen);
            }

            return info;
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }

        return null;
    }

    public static HomeAPInfo getHomeAPInfoBase64withPKCS5(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        if (context == null) {
            return null;
        }

        HomeAPInfo info = new HomeAPInfo();
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method method = WifiManager.class.getMethod("getHomeAPInfoBase64withPKCS5");
            String infoStr = (String) method.invoke(wm);

            info.parseFromString(infoStr);

            if (info.SSID == null || info.SSID.equals("null")) {
                return null;
            }

            byte[] VOICE_AUTHENTICATION_KEY = {
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
            };
            SecretKeySpec skeySpec = new SecretKeySpec(VOICE_AUTHENTICATION_KEY, "AES");
            // This differs from getHomeAPInfoBase64 only in the padding name. For AES's 16-byte
            // blocks, PKCS5 and PKCS7 padding remove the same bytes.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            if (info.pwEncrypted != null && !"null".equalsIgnoreCase(info.pwEncrypted)) {
                byte[] srcBuf = Base64.getDecoder().decode(info.pwEncrypted);
                int ctLen = srcBuf.length;

                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                byte[] dstBuf = new byte[cipher.getOutputSize(ctLen)];

                int ptLen = cipher.update(srcBuf, 0, ctLen, dstBuf, 0);
                ptLen += cipher.doFinal(dstBuf, ptLen);

                info.password = new String(dstBuf).substring(0, ptLen);
            }

            return info;
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }

        return null;
    }

    private static boolean hasPartialStartScanMethod() {
        // The first call probes and later calls read the cache. Concurrent first calls would both
        // write the same value.
        if (sHasPartialStartScanMethod < 0) {
            sHasPartialStartScanMethod = 0;
            try {
                Class<?> cls = Class.forName("android.net.wifi.WifiManager");
                Method method = cls.getMethod("partialStartScan", int.class);
                // getMethod throws rather than returning null, so a missing method leaves the
                // cache at 0 through the catch path.
                if (method != null) {
                    sHasPartialStartScanMethod = 1;
                }
            } catch (Error e) {
                CLog.h(TAG, e);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "hasPartialStartScanMethod sHasPartialStartScanMethod: " + sHasPartialStartScanMethod);
        }

        return (sHasPartialStartScanMethod == 1);
    }

    private static boolean hasTScanMethod() {
        if (sHasTScanMethod < 0) {
            sHasTScanMethod = 0;
            try {
                Class<?> cls = Class.forName("android.net.wifi.WifiManager");
                Method method = cls.getMethod("TstartScan", int.class);
                if (method != null) {
                    sHasTScanMethod = 1;
                }
            } catch (Error e) {
                CLog.h(TAG, e);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "hasTScanMethod sHasTScanMethod: " + sHasTScanMethod);
        }

        return (sHasTScanMethod == 1);
    }

    private static boolean partialStartScan(WifiManager wm, int bandWidth) {
        try {
            Method method = WifiManager.class.getMethod("partialStartScan", Integer.TYPE);
            return (boolean) method.invoke(wm, bandWidth);
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (NoSuchMethodException e) {
            CLog.h(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * Tries TstartScan first, then partialStartScan, then the standard full scan. The band
     * argument is 2 here and 1 in startScan5Ghz.
     */
    public static boolean startScan2Ghz(Context context) {
        if (context == null) {
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startScan2Ghz");
        }

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (hasTScanMethod()) {
                return tStartScan(wm, 2);
            } else if(hasPartialStartScanMethod()) {
                return partialStartScan(wm, 2);
            } else {
                // The standard scan is not limited to one band.
                return wm.startScan();
            }
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }

    public static boolean startScan5Ghz(Context context) {
        if (context == null) {
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startScan5Ghz");
        }

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (hasTScanMethod()) {
                return tStartScan(wm, 1);
            } else if(hasPartialStartScanMethod()) {
                return partialStartScan(wm, 1);
            } else {
                return wm.startScan();
            }
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return false;
    }

    private static boolean tStartScan(WifiManager wm, int bandWidth) {
        try {
            // The method is looked up again on every call. hasTScanMethod has already confirmed
            // that it exists.
            Method method = WifiManager.class.getMethod("TstartScan", int.class);
            return (boolean) method.invoke(wm, bandWidth);
        } catch (Error e) {
            CLog.h(TAG, e);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }
}
