package com.misalor.nuts.cssqna;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The customer service Q&A on the backend stand-in: a question asked is posted and listed, its
 * thread takes a follow-up, and deleting it takes it off the list.
 */
@RunWith(RobolectricTestRunner.class)
public class CssMenuActivityTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        Context context = RuntimeEnvironment.getApplication();
        ServerModeRepository serverMode = InjectorUtils.getServerModeRepository(context);
        serverMode.setServerUrl(ServerType.CSS_SERVER, serverMode.getServerMode().backendMode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search that returns the first view of the given type, counting the view itself,
     * or null if none matches. The search follows child order, so the earliest match in the layout
     * wins.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aQuestionIsAskedFollowedUpAndDeleted() throws InterruptedException {
        CssMenuActivity activity = Robolectric.buildActivity(CssMenuActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.css_qna_list);

        ((EditText) activity.findViewById(R.id.css_qna_title)).setText("Dryer smell");
        ((EditText) activity.findViewById(R.id.css_qna_content)).setText("It smells burnt.");
        // Sending posts the question and refreshes the list asynchronously. The count is polled
        // until the question appears.
        activity.findViewById(R.id.css_qna_send).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Dryer smell", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        AlertDialog thread = (AlertDialog) ShadowDialog.getLatestDialog();
        // This is the container that holds a dialog's custom view.
        View body = thread.findViewById(androidx.appcompat.R.id.custom);
        // An EditText is also a TextView. This finds the thread text only because it comes before
        // the input in the layout.
        TextView text = find(body, TextView.class);
        find(body, EditText.class).setText("Still there.");
        // The positive button posts the follow-up. The thread text then shows both contents joined
        // by a blank line.
        thread.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text.getText().toString().equals("It smells burnt.\n\nStill there."));

        // The thread is opened again, and its negative button deletes the question.
        list.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The question must be gone from the server too, not only from the list.
        assertEquals(0, server.getCssQuestions().size());
    }
}
