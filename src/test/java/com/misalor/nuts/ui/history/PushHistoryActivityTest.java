package com.misalor.nuts.ui.history;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.npm.push.Push;
import com.misalor.nuts.repository.ProductsJobTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The push history shows the push messages that the app stored, newest first. */
@RunWith(RobolectricTestRunner.class)
public class PushHistoryActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Starts from fresh process-wide state, so no messages are stored yet.
        ProductsJobTest.freshProcess();
    }

    private static String payload(String title, String message) throws Exception {
        return new JSONObject().put("title", title).put("message", message).toString();
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredMessagesNewestFirst() throws Exception {
        PushHistoryActivity empty = Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
        // With nothing stored, the empty-history text shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_history_text_view).getVisibility());

        // messages that arrive while the app is in the background are stored
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        // Cached importance marks the app as in the background, where arriving messages get
        // stored.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        Push.uploadPushMessage(context, payload("Washer", "Washing done"));
        // The short pause keeps the two stores apart in time, so their order is unambiguous.
        Thread.sleep(5);
        Push.uploadPushMessage(context, payload("Dryer", "Filter low"));

        PushHistoryActivity history = Robolectric.buildActivity(PushHistoryActivity.class).setup().visible().get();
        assertEquals(View.GONE, history.findViewById(R.id.no_history_text_view).getVisibility());
        RecyclerView list = history.findViewById(R.id.recyclerView);
        // The list is laid out by hand. The 1600 px height leaves room for both rows, so the child
        // count covers both messages.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        assertEquals(2, list.getChildCount());
        // Row 0 is the message stored last.
        assertEquals("Dryer", text(list, 0, android.R.id.text1));
        assertEquals("Filter low", text(list, 0, android.R.id.text2));
        assertEquals("Washing done", text(list, 1, android.R.id.text2));
    }
}
