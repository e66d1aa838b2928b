package com.misalor.nuts.feedback;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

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

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Client feedback reaches customer service as a question, and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class ClientFeedbackActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        // Feedback goes to the CSS server for the current backend mode.
        serverMode.setServerUrl(ServerType.CSS_SERVER, serverMode.getServerMode().backendMode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedbackIsSentAndTheScreenCloses() throws InterruptedException {
        ClientFeedbackActivity activity = Robolectric.buildActivity(ClientFeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.client_feedback_content)).setText("The drawer is slow.");
        activity.findViewById(R.id.client_feedback_send).performClick();

        // Polls up to 200 × 20 ms (about 4 s). The sleep comes first so the server's reply can
        // arrive; the idle then runs the posted callback that finishes the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Exactly one question was posted. Its title is the fixed feedback string, not anything
        // the user typed.
        assertEquals(1, server.getCssQuestions().size());
        JsonObject question = server.getCssQuestions().get(0).getAsJsonObject();
        assertEquals(context.getString(R.string.CP_CLIENT_FEEDBACK), question.get("title").getAsString());
        assertEquals("The drawer is slow.", question.get("content").getAsString());
    }
}
