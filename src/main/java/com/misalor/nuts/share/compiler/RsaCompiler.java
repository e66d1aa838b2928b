package com.misalor.nuts.share.compiler;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.Cipher;

import timber.log.Timber;

/**
 * Seals a shared device's one-time password and id with the server's RSA public key, so that only
 * the server can check which device an accepted share is for.
 */
public class RsaCompiler {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public RsaCompiler(Context context) {
    }

    /** Base64 of the sealed {"otp":..,"deviceId":..}; null when it cannot be sealed. */
    public String getCiphertext(String otp, String deviceId, PublicKey publicKey) {
        JsonObject plain = new JsonObject();
        plain.addProperty("otp", otp);
        plain.addProperty("deviceId", deviceId);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // PKCS#1 padding limits the input to the key size minus 11 bytes (245 for a 2048-bit
            // key). Longer JSON fails here and the method returns null.
            byte[] sealed = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 output on one line, with no line breaks.
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Timber.e(e, "getCiphertext");
            return null;
        }
    }
}
