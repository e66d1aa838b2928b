package com.lge.lms.things.service.solnolia.t20.common;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;

public class SolnoliaUtils {

    /* sha256WithRSAEncryption, 1.2.840.113549.1.1.11 */
    private static final byte[] OID_SHA256_RSA = {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b};
    /* commonName, 2.5.4.3 */
    private static final byte[] OID_COMMON_NAME = {0x55, 0x04, 0x03};

    /**
     * Builds a PKCS#10 certificate signing request for the RSA key pair, signed with SHA256withRSA,
     * its subject the client id, and returns it PEM encoded.
     */
    public static String generateCsrPemString(KeyPair keyPair) throws Exception {
        // The X.520 bound for commonName is 64, counted here in UTF-16 chars, not bytes.
        String commonName = SolnoliaServerInfo.CLIENT_ID.length() > 64
                ? SolnoliaServerInfo.CLIENT_ID.substring(0, 64) : SolnoliaServerInfo.CLIENT_ID;
        // Name: SEQUENCE of SET of SEQUENCE {OID, value}. Tag 0x0c is UTF8String.
        byte[] subject = der(0x30, der(0x31, der(0x30, der(0x06, OID_COMMON_NAME),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        // CertificationRequestInfo: version INTEGER 0, the subject, the key's X.509
        // SubjectPublicKeyInfo encoding, and an empty [0] attribute set.
        byte[] info = der(0x30, der(0x02, new byte[]{0}), subject, keyPair.getPublic().getEncoded(), der(0xa0));

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(info);
        byte[] signed = signature.sign();
        // A BIT STRING begins with its count of unused bits; the leading zero says none.
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);

        // AlgorithmIdentifier with NULL parameters (tag 0x05, length 0).
        byte[] csr = der(0x30, info, der(0x30, der(0x06, OID_SHA256_RSA), der(0x05)), der(0x03, bits));
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line starts on its own
        // line.
        return "-----BEGIN CERTIFICATE REQUEST-----\n"
                + Base64.encodeToString(csr, Base64.DEFAULT)
                + "-----END CERTIFICATE REQUEST-----\n";
    }

    /* One DER element: tag, length, then the parts one after another. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form below 128. 0x81 covers lengths up to 255 and 0x82 up to 65535. Example: 300
        // bytes gives 82 01 2C.
        if (length < 0x80) {
            out.write(length);
        } else if (length < 0x100) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        }
        byte[] bytes = content.toByteArray();
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }
}
