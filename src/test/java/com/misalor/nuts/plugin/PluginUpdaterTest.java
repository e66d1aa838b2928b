package com.misalor.nuts.plugin;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A plugin downloaded into www/plugins_temp is installed into plugins when it is newer, its size
 * matches its info file and it was built for this app's plugin library.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdaterTest {
    private Context context;
    private File temp;
    private File installed;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        temp = new File(context.getFilesDir(), "www/plugins_temp");
        installed = new File(context.getFilesDir(), "plugins");
        // mkdirs returns true only if it created the directory, so each test must start without
        // www/plugins_temp.
        assertTrue(temp.mkdirs());
    }

    /**
     * Writes an apk of size zero bytes plus the fixed-name info file. That file states the size
     * expected and the plugin library version the apk was built for.
     */
    private void download(String apkName, int size, String libVersion) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(temp, apkName))) {
            out.write(new byte[size]);
        }
        String info = "{\"file_size\":" + size + ",\"lib_version\":\"" + libVersion + "\"}";
        try (FileOutputStream out = new FileOutputStream(new File(temp, "thingstv_info.json"))) {
            out.write(info.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void newerValidDownloadIsInstalled() throws IOException {
        // The file name carries the version: "thingstv_1_2.apk" must install as "1.2". The size
        // matches (64), and "1.0" is accepted.
        download("thingstv_1_2.apk", 64, "1.0");

        List<PluginInfo> result = PluginUpdater.getInstance(context).update(context, new String[]{"thingstv"});

        assertEquals("1.2", result.get(0).getPluginVersionString());
        assertEquals(64, new File(installed, "thingstv_1_2.apk").length());
        assertFalse(new File(temp, "thingstv_1_2.apk").exists());
    }

    @Test
    public void downloadForAnotherLibraryIsDropped() throws IOException {
        // A lib_version of "2.0" is rejected. The version stays "0.0", nothing is installed, and
        // the download is deleted from the temp directory too.
        download("thingstv_1_3.apk", 64, "2.0");

        List<PluginInfo> result = PluginUpdater.getInstance(context).update(context, new String[]{"thingstv"});

        assertEquals("0.0", result.get(0).getPluginVersionString());
        assertFalse(new File(installed, "thingstv_1_3.apk").exists());
        assertFalse(new File(temp, "thingstv_1_3.apk").exists());
    }
}
