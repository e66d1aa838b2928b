package com.misalor.nuts.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The card page's "WebViewResizer" bridge: the card takes the height that its page asks for, in dp. */
@RunWith(RobolectricTestRunner.class)
public class CustomJavascriptTest {

    @Test
    public void cardTakesTheHeightItsPageAsksFor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout container = new LinearLayout(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
        activity.setContentView(root);
        float density = activity.getResources().getDisplayMetrics().density;
        CustomJavascript bridge = new CustomJavascript(activity, "SolnoLiaCard", container, null);

        bridge.changeSize("", "120");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) (120 * density), container.getLayoutParams().height);

        // a page that only reports its width leaves the height
        bridge.changeSize("300", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) (120 * density), container.getLayoutParams().height);

        bridge.changeSize(null, "40");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) (40 * density), container.getLayoutParams().height);

        // the page calls the bridge from a thread of its own
        Thread page = new Thread(() -> bridge.changeSize(null, "80"));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals((int) (80 * density), container.getLayoutParams().height);
    }
}
