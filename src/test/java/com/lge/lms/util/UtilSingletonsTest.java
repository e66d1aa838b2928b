package com.lge.lms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.server.HttpServerManager;
import com.lge.lms.database.LmsProvider;
import com.lge.lms.database.MatchedDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class UtilSingletonsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        LmsProvider.initUri(mContext);
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    private static byte[] read(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return CUtil.inputStreamToByteArray(in);
        }
    }

    @Test
    public void matchersKeepTheirIdsAcrossARestart() {
        IdsMatcher.getInstance().initialize(mContext);
        IdsMatcher.getInstance().set("tv", "ble:1");
        IdsMatcher.getInstance().set("tv", "wifi:1");
        IdsMatcher.getInstance().initialize(mContext);
        assertTrue(IdsMatcher.getInstance().isMatched("tv", "wifi:1"));
        assertFalse(IdsMatcher.getInstance().isMatched("tv", "other"));
        IdsMatcher.getInstance().clear("tv");
        IdsMatcher.getInstance().initialize(mContext);
        assertFalse(IdsMatcher.getInstance().isMatched("tv", "ble:1"));

        MatchedDb.MatchedInfo info = new MatchedDb.MatchedInfo();
        info.btAddress = "aa:bb:cc:dd:ee:ff";
        info.uuid = "uuid-1";
        MatchDataManager.getInstance().initialize(mContext);
        MatchDataManager.getInstance().addInfo(info);
        MatchDataManager.getInstance().terminate();
        MatchDataManager.getInstance().initialize(mContext);
        assertEquals("aa:bb:cc:dd:ee:ff", MatchDataManager.getInstance().getGroupAddress("uuid-1"));
    }

    @Test
    public void aNewlyMatchedDeviceIsKeptWhenTheCacheIsFull() throws Exception {
        MatchDataManager.getInstance().initialize(mContext);
        MatchDataManager.getInstance().clearDeviceInfo();
        for (int i = 0; i < 500; i++) {
            MatchedDb.MatchedInfo old = new MatchedDb.MatchedInfo();
            old.btAddress = "old-" + i;
            MatchDataManager.getInstance().addInfo(old);
        }
        Thread.sleep(10);
        MatchedDb.MatchedInfo info = new MatchedDb.MatchedInfo();
        info.btAddress = "new";
        MatchDataManager.getInstance().addInfo(info);
        MatchDataManager.getInstance().terminate();
        MatchDataManager.getInstance().initialize(mContext);
        assertNotNull(MatchDataManager.getInstance().getInfo("new"));
        MatchDataManager.getInstance().clearDeviceInfo();
        MatchDataManager.getInstance().terminate();
    }

    @Test
    public void voiceUnlockSetRightAfterStartIsKept() throws Exception {
        LmsSettings.getInstance().initialize(mContext);
        assertTrue(LmsSettings.getInstance().setUseVoiceUnlockByTv(true));
        Thread.sleep(300);
        assertTrue(LmsSettings.getInstance().isUseVoiceUnlockByTv());
        LmsSettings.getInstance().terminate();
    }

    @Test
    public void disabledNotificationDevicesAreKeptAcrossARestart() throws Exception {
        NotificationSettings settings = NotificationSettings.getInstance();
        settings.initialize(mContext);
        assertTrue(settings.setDisableDevices(Arrays.asList("a", "b")));
        assertTrue(settings.setDisableDevices(Arrays.asList("b", "c")));
        assertFalse(settings.setDisableDevices(Arrays.asList("c", "b")));
        settings.terminate();

        settings.initialize(mContext);
        for (int i = 0; i < 100 && settings.getDisabledDevices().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(settings.isDisableDevice("c"));
        assertTrue(settings.isDisableDevice("b"));
        assertFalse(settings.isDisableDevice("a"));
        settings.terminate();
    }

    @Test
    public void zipThenUnzipGivesTheFilesBack() throws Exception {
        File a = write("a.txt", "first".getBytes());
        File b = write("b.bin", new byte[] {1, 2, 3});
        File zip = new File(mContext.getCacheDir(), "pack.zip");
        ZipManager.zip(new String[] {a.getPath(), b.getPath()}, zip.getPath());
        File out = new File(mContext.getCacheDir(), "out");
        ZipManager.unzip(zip.getPath(), out.getPath());
        assertArrayEquals("first".getBytes(), read(new File(out, "a.txt")));
        assertArrayEquals(new byte[] {1, 2, 3}, read(new File(out, "b.bin")));
    }

    @Test
    public void unzipMakesTheFoldersOfNestedEntries() throws Exception {
        File zip = new File(mContext.getCacheDir(), "nested.zip");
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip))) {
            zipOut.putNextEntry(new ZipEntry("epg/day1.xml"));
            zipOut.write("day".getBytes());
            zipOut.closeEntry();
        }
        File out = new File(mContext.getCacheDir(), "nested");
        ZipManager.unzip(zip.getPath(), out.getPath());
        assertArrayEquals("day".getBytes(), read(new File(out, "epg/day1.xml")));
    }

    @Test
    public void jsonAndDomHelpersReadMembers() throws Exception {
        JsonObject json = JsonHelper.parse("{\"Data\":{\"name\":\"tv\",\"ids\":[\"a\",\"b\"],\"on\":true}}");
        JsonObject data = JsonHelper.getJsonObject(json, "Data");
        assertEquals("tv", JsonHelper.getString(data, "name"));
        assertEquals(Arrays.asList("a", "b"), JsonHelper.getStringList(data, "ids"));
        assertTrue(JsonHelper.getBoolean(data, "on"));
        assertTrue(JsonHelper.isNull(data, "missing"));

        Element body = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<root><friendlyName>TV</friendlyName></root>".getBytes())).getDocumentElement();
        assertEquals("TV", DomHelper.getText(body, "friendlyName"));
        assertNull(DomHelper.getText(body, "modelName"));
    }

    @Test
    public void downloadHelperFetchesFromAServer() throws Exception {
        File json = write("info.json", "{\"version\":3}".getBytes());
        HttpServerManager.getInstance().initialize(mContext);
        String url = HttpServerManager.getInstance().setData("127.0.0.1", "info", Uri.fromFile(json), "application/json", "json", json.length());

        DownloadHelper.getInstance().initialize(mContext);
        Thread.sleep(200);
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] result = new Object[1];
        DownloadHelper.getInstance().getJsonObject(url, new DownloadHelper.IResult() {
            @Override
            public void onResult(boolean ok, Object data) {
                result[0] = ok ? data : null;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(3, ((JsonObject) result[0]).get("version").getAsInt());

        File dest = new File(mContext.getCacheDir(), "copy.json");
        assertEquals(dest.getPath(), DownloadHelper.getInstance().getFile(url, dest.getPath()));
        assertArrayEquals(read(json), read(dest));

        DownloadHelper.getInstance().terminate();
        HttpServerManager.getInstance().terminate();
    }
}
