package com.misalor.nuts.security.module;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lge.securitychecker.SecurityCheckerCallbackIF.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The gate in front of the web content: it opens only for the listed, unchanged files. */
@RunWith(RobolectricTestRunner.class)
public class SecurityModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File www;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so an instance built in an earlier test is not reused.
        Field instance = SecurityModule.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        www = new File(context.getFilesDir(), "www");
        www.mkdirs();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Lower-case hex, two digits per byte, in the same form the integrity file uses.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Result check() {
        Result[] result = new Result[1];
        // result[0] is read as soon as apply returns, so a callback that had not run by then would
        // make check return null.
        SecurityModule.getInstance(context).apply((r, mainLoader) -> {
            result[0] = r;
            assertEquals("file://" + new File(www, "index.html").getAbsolutePath(), mainLoader.getLaunchEntryPointPath());
        });
        return result[0];
    }

    @Test
    public void opensOnlyForListedUnchangedFilesInsideTheFolder() throws Exception {
        // An empty folder counts as not installed.
        assertEquals(Result.NOT_INSTALLED, check());

        write(new File(www, "index.html"), "<html>app</html>");
        write(new File(www, "base_card.html"), "<html>card</html>");
        // One line per file: the hash, two spaces, then the name.
        write(new File(www, "integrity.sha256"), sha256("<html>app</html>") + "  index.html\n"
                + sha256("<html>card</html>") + "  base_card.html\n");
        assertEquals(Result.SUCCESS, check());

        write(new File(www, "base_card.html"), "<html>changed</html>");
        assertEquals(Result.TAMPERED, check());

        write(new File(www, "integrity.sha256"), sha256("<html>app</html>") + "  index.html\n"
                + sha256("<html>changed</html>") + "  ../www/../base_card.html\n");
        assertEquals(Result.TAMPERED, check());

        write(new File(www, "integrity.sha256"), sha256("<html>changed</html>") + "  base_card.html\n");
        // The one listed file matches, yet a list without index.html fails.
        assertEquals("the entry page must be listed", Result.TAMPERED, check());
    }
}
