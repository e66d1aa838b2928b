package com.misalor.nuts.home;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a home from its screen: the backend registers it and it becomes the current home. */
@RunWith(RobolectricTestRunner.class)
public class HomeAddActivityTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        // Called before anything reads the server-mode repository or the database, so every
        // repository the test uses is built from here on.
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        // Reads the mode already in effect and registers the URL under that same mode, so only the
        // address changes to the local test server.
        String mode = InjectorUtils.getServerModeRepository(RuntimeEnvironment.getApplication()).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(RuntimeEnvironment.getApplication())
                .setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void namedHomeIsCreatedAndBecomesCurrent() throws Exception {
        HomeAddActivity activity = Robolectric.buildActivity(HomeAddActivity.class).setup().get();
        Button save = activity.findViewById(R.id.home_add_save);
        assertFalse("nothing to save without a name", save.isEnabled());

        ((EditText) activity.findViewById(R.id.home_add_name)).setText("Cabin");
        assertTrue(save.isEnabled());
        save.performClick();

        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(activity);
        // The save finishes asynchronously. Polling up to 200 × 20 ms (4 s) and idling the main
        // looper each pass lets its result post back and finish the screen.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails here if the loop timed out, rather than reading a current home that was never set.
        assertTrue(activity.isFinishing());
        String current = homes.getCurrentHomeId();
        // The database read runs through background, not on this thread.
        HomeInfo saved = ProductsJobTest.background(() -> homes.getHomeInfo(current));
        assertEquals("Cabin", saved.homeName);
    }
}
