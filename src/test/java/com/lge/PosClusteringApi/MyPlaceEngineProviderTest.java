package com.lge.PosClusteringApi;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPlaceEngineProviderTest {
    @Test
    public void homePositionRequestAnswersWithTheEnginesHome() {
        MyPlaceEngineProvider provider = Robolectric.setupContentProvider(MyPlaceEngineProvider.class);

        // Only id 8 is answered with the engine's home data URI; with null values the URI ends in
        // the literal segment "null".
        Uri home = provider.insert(Uri.parse("content://com.lge.myplace.engine/8"), null);
        assertEquals("content://com.lge.myplace.engine.app.data/8/null", home.toString());

        // Any other id comes back unchanged.
        Uri other = Uri.parse("content://com.lge.myplace.engine/3");
        assertEquals(other, provider.insert(other, null));
    }
}
