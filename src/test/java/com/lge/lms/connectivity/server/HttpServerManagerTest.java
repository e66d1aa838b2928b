package com.lge.lms.connectivity.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.net.Uri;

import com.lge.common.CUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HttpServerManagerTest {

    @After
    public void tearDown() {
        HttpServerManager.getInstance().terminate();
    }

    private static HttpURLConnection open(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    @Test
    public void servesARegisteredFileWholeAndByRangeAndRefusesUnknownIds() throws Exception {
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }

        HttpServerManager manager = HttpServerManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        String url = manager.setData("127.0.0.1", "clip", Uri.fromFile(file), "video/mp4", "mp4", content.length);
        assertNotNull(url);
        assertEquals(url, manager.getUrl("clip"));

        HttpURLConnection whole = open(url, null);
        assertEquals(200, whole.getResponseCode());
        try (InputStream in = whole.getInputStream()) {
            assertArrayEquals(content, CUtil.inputStreamToByteArray(in));
        }

        HttpURLConnection part = open(url, "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(content, 100, 200), CUtil.inputStreamToByteArray(in));
        }

        HttpURLConnection unknown = open(url.replace("/clip.mp4", "/other.mp4"), null);
        assertEquals(404, unknown.getResponseCode());
    }

    @Test
    public void aFileWhoseNameHasASpaceIsServedWithItsOwnMimeType() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }

        HttpServerManager manager = HttpServerManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        String url = manager.setData("127.0.0.1", "photo", Uri.fromFile(file), "image/jpeg", "jpg", 3);

        HttpURLConnection connection = open(url, null);
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/jpeg", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, CUtil.inputStreamToByteArray(in));
        }
    }
}
