package com.misalor.nuts.csscontents;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/** The notices of the CSS server are listed newest first and read; the newest counts as seen. */
@RunWith(RobolectricTestRunner.class)
public class CssContentsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the CSS server URL is stored below, so the URL this test sets is
        // the one the activity reads.
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        // Points the CSS server for the current backend mode at the local server, so the
        // activity's requests reach it. The server must be started first because its url() is used
        // here.
        serverMode.setServerUrl(ServerType.CSS_SERVER, serverMode.getServerMode().backendMode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one notice in the shape {"parentItem": {id, title, content}}. Only the inner object
     * carries the fields.
     */
    public static JsonObject notice(String id, String title, String content) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", title);
        item.addProperty("content", content);
        JsonObject wrapped = new JsonObject();
        wrapped.add("parentItem", item);
        return wrapped;
    }

    @Test
    public void noticesAreListedAndTheNewestIsSeen() throws InterruptedException {
        JsonArray notices = new JsonArray();
        // The server serves n2 before n1, and the list keeps that order. So n2 is both row 0 and
        // the notice stored as seen.
        notices.add(notice("n2", "Summer hours", "Service closes at 5."));
        notices.add(notice("n1", "Welcome", "Hello."));
        server.setCssContents(notices);

        CssContentsActivity activity = Robolectric.buildActivity(CssContentsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.css_contents_list);
        // The list fills only after the server replies, so this polls instead of asserting at
        // once.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Summer hours", list.getAdapter().getItem(0));
        assertEquals("Welcome", list.getAdapter().getItem(1));
        // The id of the first listed notice is saved under "show_notice_id".
        assertEquals("n2", PreferenceManager.getDefaultSharedPreferences(context).getString("show_notice_id", null));

        // Position 1 is "Welcome". Its content, not its title, becomes the dialog's message.
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
