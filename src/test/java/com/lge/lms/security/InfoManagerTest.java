package com.lge.lms.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lge.lms.database.LmsProvider;
import com.lge.lms.database.SettingsDb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The JVM has no AndroidKeyStore provider, so this class registers an in-memory one for
 * InfoManager and CertManager to use.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoManagerTest {

    /** The device's key store, which the JVM lacks: keys kept in memory. */
    public static class FakeAndroidKeyStore extends KeyStoreSpi {
        /**
         * The map is static, so every KeyStore the provider creates shares it. A second initialize
         * therefore finds the key the first one stored. Keys stay for the life of the class
         * loader, across tests.
         */
        static final Hashtable<String, Key> KEYS = new Hashtable<String, Key>();

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Only SecretKeyEntry is accepted. Any other entry type throws ClassCastException.
         */
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter p) {
            KEYS.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * Load ignores its arguments, so loading with a null stream succeeds.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
        /**
         * Certificates are never kept. Chain, certificate and date lookups always return null, and
         * the entries set below are dropped.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
    }

    @BeforeClass
    public static void addKeyStore() {
        // Provider's constructor is protected, hence the anonymous subclass. The
        // "KeyStore.AndroidKeyStore" entry makes KeyStore.getInstance("AndroidKeyStore") build
        // FakeAndroidKeyStore by class name, so the class must stay public and static.
        Provider provider = new Provider("AndroidKeyStore", 1.0, "in-memory key store") { };
        provider.put("KeyStore.AndroidKeyStore", FakeAndroidKeyStore.class.getName());
        Security.addProvider(provider);
    }

    @AfterClass
    public static void removeKeyStore() {
        // Removing the provider keeps other test classes from getting this key store.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void valuesAreReadBackButNotStoredInPlainText() {
        Context context = RuntimeEnvironment.getApplication();
        LmsProvider.initUri(context);
        InfoManager.getInstance().initialize(context);

        InfoManager.getInstance().setStringData("token", "secret-token-value");
        assertEquals("secret-token-value", InfoManager.getInstance().getStringData("token"));

        // The bytes are read straight from SettingsDb, under the same name as the InfoManager key.
        // This checks what is actually stored, not what InfoManager returns.
        byte[] stored = SettingsDb.getBytes(context, "token");
        assertNotNull(stored);
        // A store that kept the value in plain text would fail here.
        assertFalse(new String(stored).contains("secret-token-value"));

        // a second manager start reads what the first one wrote, with the same key
        InfoManager.getInstance().initialize(context);
        assertEquals("secret-token-value", InfoManager.getInstance().getStringData("token"));
    }

    @Test
    public void encryptHelperRoundTripsOnlyWithTheSamePassword() {
        byte[] data = "home ap password".getBytes();
        byte[] encrypted = EncryptHelper.encryptAES128("key one", data);
        assertFalse(new String(encrypted).contains("home ap password"));
        assertArrayEquals(data, EncryptHelper.decryptAES128("key one", encrypted));
        // With the other password, decryption may return null or other bytes. Either passes; only
        // the original text coming back fails.
        byte[] wrong = EncryptHelper.decryptAES128("key two", encrypted);
        assertFalse(wrong != null && new String(wrong).equals("home ap password"));
    }

    /** a self-signed test certificate (CN=lms-test) and its EC private key, made for this test */
    private static final String CERT_PEM = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBfDCCASOgAwIBAgIUTWZ8qyq1+0LVozMSnXDxfz7LZ0IwCgYIKoZIzj0EAwIw\n" +
            "EzERMA8GA1UEAwwIbG1zLXRlc3QwIBcNMjYxMjE0MDcxMDQ3WhgPMjEyNjExMjAw\n" +
            "NzEwNDdaMBMxETAPBgNVBAMMCGxtcy10ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0D\n" +
            "AQcDQgAE+9p5Ukg67LcUQGSHxN3HP26Gqnnb7OxYzsA8XpkFDvujhlARBg4z9CRS\n" +
            "lp41WnojZvPPNZ4Lrnz0iTSlI/UUoKNTMFEwHQYDVR0OBBYEFOQbebBmPnDPo/mB\n" +
            "W+NpBH0HY6uSMB8GA1UdIwQYMBaAFOQbebBmPnDPo/mBW+NpBH0HY6uSMA8GA1Ud\n" +
            "EwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgJBMg4bmnLm0ucjJWXdiyggZ6\n" +
            "hFH44oBo+Lf+cFcsW+ICIE/0lFfwdxcB++i2EQmQrL7eOqram1XcaoLiRbsQTcyh\n" +
            "-----END CERTIFICATE-----\n";
    /**
     * This is the private key in PKCS#8 form, base64 without PEM lines, as PKCS8EncodedKeySpec
     * expects.
     */
    private static final String KEY_PKCS8 = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgI16ZCaa7ayB7DCqxGnE2YHDOBAsEFafPS1oBPXamRBChRANCAAT72nlSSDrstxRAZIfE3cc/boaqedvs7FjOwDxemQUO+6OGUBEGDjP0JFKWnjVaeiNm8881nguufPSJNKUj9RSg";

    @Test
    public void certificatesAreStoredReadBackAndCleared() throws Exception {
        CertManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY_PKCS8)));
        assertNull(CertManager.getInstance().getCert("thing1"));

        // Only the private half is given. The public key is null.
        CertManager.getInstance().setCert("thing1", CERT_PEM, new KeyPair(null, key));
        KeyStore keyStore = CertManager.getInstance().getCert("thing1");
        assertNotNull(keyStore);
        // "key-alias" and "cert-alias" are the entry names in the KeyStore that getCert returns.
        assertTrue(keyStore.isKeyEntry("key-alias"));
        assertEquals("CN=lms-test", ((X509Certificate) keyStore.getCertificate("cert-alias")).getSubjectX500Principal().getName());

        // clear must remove the stored entry, so the next getCert is null as before setCert.
        CertManager.getInstance().clear("thing1");
        assertNull(CertManager.getInstance().getCert("thing1"));
    }
}
