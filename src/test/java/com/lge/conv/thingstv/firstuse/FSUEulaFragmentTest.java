package com.lge.conv.thingstv.firstuse;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lge.conv.thingstv.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-use terms list: general terms gate the optional ones, the agree button follows the checks. */
@RunWith(RobolectricTestRunner.class)
public class FSUEulaFragmentTest {
    private FragmentActivity activity;
    private RecyclerView list;
    private JSONArray agreed;

    @Before
    public void showTerms() throws Exception {
        // Two enabled general terms and one disabled optional term, all unaccepted; this order
        // fixes the row positions the tests read.
        JSONArray entries = new JSONArray()
                .put(term("terms", "Terms of use", "M", false, true))
                .put(term("privacy", "Privacy", "N", false, true))
                .put(term("ads", "Advertising", "O", false, false));
        String info = new JSONObject().put("eulaList", entries).toString();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        FSUEulaFragment fragment = FSUEulaFragment.newInstance(info, "[\"terms\",\"privacy\",\"ads\"]",
                "[\"terms\"]", "[\"ads\"]", "US");
        // The listener must be registered before the fragment is added, or the agree result would
        // not reach agreed.
        activity.getSupportFragmentManager().setFragmentResultListener(FSUEulaFragment.REQUEST_KEY, activity,
                (key, result) -> {
                    try {
                        agreed = new JSONObject(result.getString(FSUEulaFragment.ARG_EULA_INFO)).getJSONArray("eulaList");
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
        // commitNow attaches the fragment synchronously; idling the main looper then runs the work
        // it posted, so the list has its rows.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        list = findList(fragment.getView());
        // RecyclerView binds view holders only after measure and layout; without this, row() finds
        // no holder.
        layout();
    }

    private static JSONObject term(String id, String title, String type, boolean accepted, boolean enabled) throws Exception {
        return new JSONObject().put("id", id).put("title", title).put("type", type).put("accepted", accepted)
                .put("setEnable", enabled).put("fileLocation", "eula/").put("fileName", id + ".txt");
    }

    /**
     * Only the direct children of the fragment's root are searched; the first RecyclerView found
     * is used.
     */
    private static RecyclerView findList(View root) {
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RecyclerView) {
                return (RecyclerView) group.getChildAt(i);
            }
        }
        throw new AssertionError("no list");
    }

    /**
     * 480x800 is tall enough for all three rows to be bound, so every position has a view holder.
     */
    private void layout() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        // Returns a stale or missing row unless layout() ran after the last state change.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void acceptingTheGeneralTermsUnlocksTheOptionalOneAndTheAgreeButton() throws Exception {
        assertEquals("Terms of use", ((TextView) row(0).findViewById(R.id.tv_eulalist_title)).getText().toString());
        // The privacy row has no checkbox, and the optional row stays disabled until the general
        // terms are checked.
        assertEquals(View.GONE, row(1).findViewById(R.id.tv_eula_checkbox).getVisibility());
        assertFalse(row(2).findViewById(R.id.tv_eula_checkbox).isEnabled());

        ((CheckBox) row(0).findViewById(R.id.tv_eula_checkbox)).setChecked(true);
        // A check posts its updates; idle and lay out again so row(2) returns the rebound view.
        shadowOf(Looper.getMainLooper()).idle();
        layout();

        assertTrue(row(2).findViewById(R.id.tv_eula_checkbox).isEnabled());
        // The agree button is the third child of the list's parent, so the screen's layout order
        // matters here.
        Button agree = (Button) ((android.view.ViewGroup) list.getParent()).getChildAt(2);
        assertTrue(agree.isEnabled());
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result keeps the original order: index 0 is "terms", index 2 is "ads".
        assertTrue(agreed.getJSONObject(0).getBoolean("accepted"));
        assertFalse(agreed.getJSONObject(2).getBoolean("accepted"));
    }

    @Test
    public void withdrawingTheGeneralTermsClearsAndLocksTheOptionalOne() throws Exception {
        ((CheckBox) row(0).findViewById(R.id.tv_eula_checkbox)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        layout();
        ((CheckBox) row(2).findViewById(R.id.tv_eula_checkbox)).setChecked(true);

        ((CheckBox) row(0).findViewById(R.id.tv_eula_checkbox)).setChecked(false);
        // Unchecking the general terms must both clear and disable the optional box.
        shadowOf(Looper.getMainLooper()).idle();
        layout();

        assertFalse(((CheckBox) row(2).findViewById(R.id.tv_eula_checkbox)).isChecked());
        assertFalse(row(2).findViewById(R.id.tv_eula_checkbox).isEnabled());
        ((android.view.ViewGroup) list.getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agreed.getJSONObject(2).getBoolean("accepted"));
        // The disabled state is also written back to the result as setEnable false.
        assertFalse(agreed.getJSONObject(2).getBoolean("setEnable"));
    }
}
