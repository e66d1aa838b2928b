package com.lge.lms.security;

import com.lge.common.CLog;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static AES helpers whose key is the 16-byte MD5 digest of the password, which matches AES-128's
 * key length.
 */
public class EncryptHelper {
    public static final String TAG = EncryptHelper.class.getSimpleName();

    /**
     * Returns null for null input, or if the key or padding is wrong and doFinal throws.
     */
    public static byte[] decryptAES128(String password, byte[] byteEncryptedData) {
        if (password == null || byteEncryptedData == null) {
            return null;
        }

        byte[] byteDecryptedData = null;

        try {
            // The key generator is initialized but never used; the key always comes from the
            // digest.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);

            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same password must encode
            // identically on both sides.
            md.update(password.getBytes());

            byte[] key = md.digest();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);

            byteDecryptedData = cipher.doFinal(byteEncryptedData);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return byteDecryptedData;
    }

    /**
     * ECB with PKCS5 padding: output is the input length rounded up to the next 16-byte block,
     * e.g. 20 bytes -> 32.
     */
    public static byte[] encryptAES128(String password, byte[] byteData) {
        if (password == null || byteData == null) {
            return null;
        }

        byte[] byteEncryptedData = null;

        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128);

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());

            byte[] key = md.digest();
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);

            byteEncryptedData = cipher.doFinal(byteData);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return byteEncryptedData;
    }
}
