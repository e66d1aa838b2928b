package com.lge.conv.thingstv.smarttv;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the TV service hands over (as its WwwManager and UiUtils send it) opens the matching screen. */
@RunWith(RobolectricTestRunner.class)
public class IntentReceiverActivityTest {

    /**
     * Delivers the intent as if the TV service sent it. The activity only forwards it and must
     * finish at once; the forwarded intent is returned.
     */
    private Intent open(Intent received) {
        received.setComponent(new ComponentName("com.misalor.nuts", IntentReceiverActivity.class.getName()));
        IntentReceiverActivity activity = Robolectric.buildActivity(IntentReceiverActivity.class, received).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachActionOpensItsScreen() {
        // WWW_DEVICE_ID is passed on as the deviceId extra of the magic-link screen.
        Intent magicLink = open(new Intent("com.misalor.nuts.action.NFC_MAGICLINK").putExtra("WWW_DEVICE_ID", "tv-1"));
        assertEquals(IntentReceiverActivity.MAGIC_LINK_ACTIVITY, magicLink.getComponent().getClassName());
        assertEquals("tv-1", magicLink.getStringExtra("deviceId"));

        // A shared item opens as ACTION_VIEW on its URL instead of an app screen.
        Intent item = open(new Intent("com.misalor.nuts.action.WWW_SHARE_ITEM")
                .putExtra("WWW_ITEM_URL", "http://127.0.0.1/item").putExtra("WWW_DEVICE_ID", "tv-1"));
        assertEquals(Intent.ACTION_VIEW, item.getAction());
        assertEquals("http://127.0.0.1/item", item.getDataString());

        // Here the id arrives in DEVICE_ID and is passed on as productId.
        Intent screenShare = open(new Intent("com.misalor.nuts.action.NFC_SCREEN_SHARE_REVERSED").putExtra("DEVICE_ID", "tv-2"));
        assertEquals(IntentReceiverActivity.REMOTE_ACTIVITY, screenShare.getComponent().getClassName());
        assertEquals("tv-2", screenShare.getStringExtra("productId"));
    }
}
