package com.misalor.nuts.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The dialog samples screen: each button shows its kind of SolnoLiaDialog. */
@RunWith(RobolectricTestRunner.class)
public class SolnoliaDialogTestActivityTest {
    private SolnoliaDialogTestActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SolnoliaDialogTestActivity.class).setup().get();
    }

    /**
     * Clicks a sample button, runs the work it posts, and returns the newest dialog, failing if it
     * is not showing.
     */
    private SolnoLiaDialog tap(int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (SolnoLiaDialog) dialog;
    }

    /**
     * Depth-first search in child order. It returns the view itself if it matches, otherwise the
     * first match below it, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void titleAndMessageDialogShowsAndConfirmCloses() {
        SolnoLiaDialog dialog = tap(R.id.btn_0);
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.CP_TERM_CANNOT_CHANGE_TIMEZONE_PRODUCT_REREGISTER_S),
                message.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkBoxDialogReportsTheTickOnlyWhenTicked() {
        SolnoLiaDialog dialog = tap(R.id.btn_5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // An unticked confirm shows no toast at all, so the latest toast is still null.
        assertNull(ShadowToast.getLatestToast());

        // The second tap opens a new dialog, and the box is ticked in that one.
        dialog = tap(R.id.btn_5);
        // Ticks the first CheckBox found anywhere in the dialog's window.
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The toast text is compared exactly, including its leading and trailing spaces.
        assertEquals(" CheckBoxStatus() ", ShadowToast.getTextOfLatestToast());
    }
}
