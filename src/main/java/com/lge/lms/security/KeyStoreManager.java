package com.lge.lms.security;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;

import androidx.annotation.RequiresApi;

import com.lge.common.CLog;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Keeps one AES-GCM secret key under SECRET_KEY_NAME in the Android keystore and creates it on
 * first use.
 */
public final class KeyStoreManager {
    private static final String TAG = KeyStoreManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String SECRET_KEY_NAME = "lms-secret";

    private final Context mContext;
    private final KeyStore mKeyStore;

    @RequiresApi(Build.VERSION_CODES.M)
    public KeyStoreManager(Context context) {
        mContext = context;
        mKeyStore = load();
    }

    /**
     * Returns null on any failure; getSecretKey then throws inside its own catch and returns null.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private KeyStore load() {
        KeyStore keyStore = null;
        try {
            SecretKey secretKey;
            keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The Android keystore takes no stream or password; load(null) just opens it.
            keyStore.load(null);
            secretKey = (SecretKey) keyStore.getKey(SECRET_KEY_NAME, null);
            if (CLog.sIsEnabled)
                CLog.d(TAG, "load keyStore " + keyStore + ", secretKey " + secretKey);
            // The key is generated once and reused, so data encrypted earlier stays readable.
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
                keyGenerator.init(new SecureRandom());
                secretKey = keyGenerator.generateKey();

                // GCM with no padding only, which matches the "AES/GCM/NoPadding" transformation
                // in InfoManager.
                KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
                keyStore.setEntry(
                        SECRET_KEY_NAME,
                        new KeyStore.SecretKeyEntry(secretKey),
                        builder.build());
                if (CLog.sIsEnabled)
                    CLog.d(TAG, "load new keyStore " + keyStore + ", secretKey " + secretKey);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            keyStore = null;
        }
        return keyStore;
    }

    public KeyStore getKeyStore() {
        return mKeyStore;
    }

    /**
     * Looks the key up again on each call instead of caching it; returns null if the lookup
     * throws.
     */
    public SecretKey getSecretKey() {
        SecretKey secretKey = null;
        try {
            secretKey = (SecretKey) mKeyStore.getKey(SECRET_KEY_NAME, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return secretKey;
    }
}
