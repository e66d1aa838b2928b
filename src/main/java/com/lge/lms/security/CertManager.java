package com.lge.lms.security;

import android.content.Context;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.lge.common.CFile;
import com.lge.common.CLog;

import java.security.KeyPair;
import java.security.KeyStore;

/**
 * Singleton that stores per-id keystores under the app files directory; initialize must run before
 * any other method, since mPath and mContext start null.
 */
public class CertManager {
    public static final String TAG = CertManager.class.getSimpleName();

    private Context mContext = null;
    private String mPath = null;

    private static final String CERT_ID = TAG;
    private static CertManager sInstance = new CertManager();

    private CertManager() {
    }

    public static CertManager getInstance() {
        return sInstance;
    }

    /**
     * The keystore password is package name + CERT_ID + id, so it changes if the package name or
     * id changes; returns null when initialize has not run.
     */
    private String getPassword(String id) {
        String password = null;

        try {
            password = mContext.getPackageName() + CERT_ID + id;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return password;
    }

    // Delete and remove certificate file from app's specified storage
    public void clear(String id) {
        // If the keystore file is present but the alias delete throws, the whole file at mPath/id
        // is deleted instead.
        try {
            if(AWSIotKeystoreHelper.isKeystorePresent(mPath, id)){
                AWSIotKeystoreHelper.deleteKeystoreAlias(CERT_ID, mPath,
                        id, getPassword(id));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            CFile.delete(mPath + "/" + id);
        }
    }

    // Get certificate key store from specified storage (by id)
    public KeyStore getCert(String id) {
        // Returns null when the file is absent, lacks the CERT_ID alias, or loading throws.
        KeyStore keyStore = null;

        try {
            if (AWSIotKeystoreHelper.isKeystorePresent(mPath, id)) {
                if (AWSIotKeystoreHelper.keystoreContainsAlias(
                        CERT_ID, mPath, id, getPassword(id))) {

                    keyStore = AWSIotKeystoreHelper.getIotKeystore(
                            CERT_ID, mPath, id, getPassword(id));
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return keyStore;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mPath = mContext.getFilesDir().getPath();
    }

    // Create new keystore with certificate and private key and save
    public void setCert(String id, String certificatePem, KeyPair keyPair) {
        // Only the private half of keyPair is stored; a failure is logged and nothing is returned
        // to the caller.
        try {
            AWSIotKeystoreHelper.saveCertificateAndPrivateKey(
                    CERT_ID, certificatePem, keyPair.getPrivate(),
                    mPath, id, getPassword(id));
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // After this, every call fails inside its catch until initialize runs again.
        mContext = null;
        mPath = null;
    }
}
