package com.misalor.nuts.share.compiler;

import android.content.Context;
import android.util.Base64;

import com.misalor.nuts.sharedlib.SharedLibrary;
import com.misalor.nuts.sharedlib.secureValue.SecurityStringEnum;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

/**
 * Encrypts the ids carried in share links with AES (CBC, a random IV in front of the data), under
 * a key made from the app's secure value, so that the app on another phone can read them back.
 * The result is Base64 text; null when the data cannot be encrypted or read back.
 */
public class AesCompiler {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;

    private final SecretKeySpec key;

    public AesCompiler(Context context) {
        String secret = SharedLibrary.getInstance(context).get(SecurityStringEnum.STQ_Native_PW);
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The key is the first 16 bytes of the SHA-256 digest of the secret, so this is AES-128. A
        // 32-byte digest gives a 16-byte key, and another phone with the same secret makes the
        // same key.
        key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    public String getEncryptData(String data) {
        try {
            byte[] iv = new byte[IV_SIZE];
            // A new random IV is made on every call, so the same id encrypts to different text
            // each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The layout is a 16-byte IV followed by the ciphertext. For example, a 10-byte id
            // pads to 16 bytes, giving 32 bytes in all, which is 44 Base64 characters.
            byte[] out = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, out, IV_SIZE, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | RuntimeException e) {
            Timber.e(e, "getEncryptData");
            return null;
        }
    }

    public String getDecryptData(String data) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are read as the IV. Shorter or non-Base64 input throws here, and
            // the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_SIZE));
            return new String(cipher.doFinal(in, IV_SIZE, in.length - IV_SIZE), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            Timber.e(e, "getDecryptData");
            return null;
        }
    }
}
