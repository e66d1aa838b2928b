package com.lge.lms.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LmsProviderTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        LmsProvider.initUri(mContext);
    }

    @Test
    public void dbClassesInsertQueryUpdateDeleteThroughTheProvider() {
        // settings: insert, then update the same row
        SettingsDb.setIntegerValue(mContext, "count", 3);
        SettingsDb.setIntegerValue(mContext, "count", 4);
        assertEquals(4, SettingsDb.getInteger(mContext, "count", 0));
        SettingsDb.deleteConfig(mContext, "count");
        assertEquals(-1, SettingsDb.getInteger(mContext, "count", -1));

        // matched devices
        MatchedDb.MatchedInfo info = new MatchedDb.MatchedInfo();
        info.btAddress = "aa:bb:cc:dd:ee:ff";
        info.p2pAddress = "12:34:56:78:9a:bc";
        info.pairCodes = new byte[] {1, 2, (byte) 0xF0};
        MatchedDb.setInfo(mContext, info);
        info.name = "TV";
        MatchedDb.setInfo(mContext, info);
        assertEquals(1, MatchedDb.getTotal(mContext));
        MatchedDb.MatchedInfo read = MatchedDb.getInfo(mContext, "aa:bb:cc:dd:ee:ff");
        assertEquals("TV", read.name);
        assertArrayEquals(info.pairCodes, read.pairCodes);
        MatchedDb.deleteInfo(mContext, "aa:bb:cc:dd:ee:ff");
        assertFalse(MatchedDb.exist(mContext, "aa:bb:cc:dd:ee:ff"));

        // ids matcher
        IdsMatcherDb.setValue(mContext, "primary", Arrays.asList("s1", "s2"));
        assertEquals(Arrays.asList("s1", "s2"), IdsMatcherDb.getValue(mContext, "primary").secondarys);
        IdsMatcherDb.deleteValue(mContext, "primary");
        assertNull(IdsMatcherDb.getValue(mContext, "primary"));
    }

    @Test
    public void unknownUriIsRefused() {
        try {
            mContext.getContentResolver().query(Uri.parse(LmsProvider.getUri() + "/unknown"), null, null, null, null);
            assertTrue("no exception", false);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void allIdsMatcherRowsAreRead() {
        IdsMatcherDb.setValue(mContext, "tv", Arrays.asList("s1"));
        IdsMatcherDb.setValue(mContext, "phone", Arrays.asList("s2"));
        assertEquals(2, IdsMatcherDb.getValues(mContext).size());
    }

    @Test
    public void anIdsMatcherRowIsFoundByItsPrimary() {
        IdsMatcherDb.setValue(mContext, "tv", Arrays.asList("s1"));
        Cursor cursor = mContext.getContentResolver().query(Uri.parse(LmsProvider.getUri() + "/idsmatcher/primary/tv"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }
}
