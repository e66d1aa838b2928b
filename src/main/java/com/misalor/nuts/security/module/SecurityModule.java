package com.misalor.nuts.security.module;

import android.content.Context;

import com.lge.securitychecker.SecurityCheckerCallbackIF;
import com.misalor.nuts.security.MainLoaderInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * The gate in front of the app's web content (the web app and the product card pages, in
 * files/www): the content loads only when every file named in its integrity list
 * (www/integrity.sha256, lines of "sha256-hex  relative/path") is there, inside the folder, and
 * unchanged. The entry page must be on the list.
 */
public class SecurityModule {
    static final String WEB_DIRECTORY = "www";
    static final String INTEGRITY_LIST = "integrity.sha256";
    static final String ENTRY_POINT = "index.html";

    /** Gets the outcome of a check, and where the checked web app is. */
    public interface Callback {
        void onChecked(SecurityCheckerCallbackIF.Result result, MainLoaderInterface mainLoader);
    }

    private static SecurityModule instance;
    private final File webDirectory;

    private SecurityModule(Context context) {
        webDirectory = new File(context.getApplicationContext().getFilesDir(), WEB_DIRECTORY);
    }

    public static synchronized SecurityModule getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityModule(context);
        }
        return instance;
    }

    /** Checks the web files now and tells the outcome. */
    public void apply(Callback callback) {
        SecurityCheckerCallbackIF.Result result = check();
        Timber.d("web content check: %s", result);
        // The loader info is passed with every outcome; callers must load it only on SUCCESS.
        callback.onChecked(result, new MainLoaderInterface(webDirectory, ENTRY_POINT));
    }

    SecurityCheckerCallbackIF.Result check() {
        File list = new File(webDirectory, INTEGRITY_LIST);
        if (!list.isFile()) {
            // No list at all means the content was never installed, which is told apart from
            // TAMPERED.
            return SecurityCheckerCallbackIF.Result.NOT_INSTALLED;
        }
        boolean entryListed = false;
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            // The trailing separator keeps a sibling such as "www2" from passing the prefix test.
            String root = webDirectory.getCanonicalPath() + File.separator;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Split at the first run of whitespace only, so a path may contain spaces; a line
                // with one token is TAMPERED.
                String[] parts = line.split("\\s+", 2);
                if (parts.length != 2) {
                    return SecurityCheckerCallbackIF.Result.TAMPERED;
                }
                File file = new File(webDirectory, parts[1]);
                // The canonical path resolves ".." and links, so a listed path must end up inside
                // the folder. The hex is compared without case.
                if (!file.getCanonicalPath().startsWith(root) || !file.isFile()
                        || !parts[0].equalsIgnoreCase(sha256(file))) {
                    return SecurityCheckerCallbackIF.Result.TAMPERED;
                }
                // The entry counts only when listed exactly as "index.html".
                entryListed |= ENTRY_POINT.equals(parts[1]);
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            Timber.e(e, "web content not checked");
            // A list or file that cannot be read or hashed counts as TAMPERED.
            return SecurityCheckerCallbackIF.Result.TAMPERED;
        }
        // An empty list, or one without the entry page, is TAMPERED.
        return entryListed ? SecurityCheckerCallbackIF.Result.SUCCESS : SecurityCheckerCallbackIF.Result.TAMPERED;
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte: 64 characters for SHA-256.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
