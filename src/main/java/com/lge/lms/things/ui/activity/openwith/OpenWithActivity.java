package com.lge.lms.things.ui.activity.openwith;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.lge.common.CLog;
import com.lge.lms.R;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Lets the user pick which app opens what the TV sent, when more than one app can: openApplication
 * keeps the choices under an id and shows them; a pick starts that app's launch intent.
 */
public class OpenWithActivity extends Activity {
    private static final String TAG = "OpenWithActivity";
    private static final String EXTRA_ID = "id";

    /**
     * A list waits here under its id until the started activity takes it. Hashtable's methods are
     * synchronized, so the caller's thread and the UI thread can both use it.
     */
    private static final Map<String, List<OpenWithItem>> sChoices = new Hashtable<>();

    public static void openApplication(Context context, String id, List<OpenWithItem> items) {
        if (context == null || id == null || items == null) {
            CLog.w(TAG, "openApplication invalid parameter");
            return;
        }
        // A second call with the same id before onCreate replaces the earlier list.
        sChoices.put(id, items);
        Intent intent = new Intent(context, OpenWithActivity.class);
        // The context may not be an activity, and starting an activity from one needs NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_ID);
        // remove: each list is shown only once. A recreated or repeated launch with the same id
        // finds nothing and closes.
        final List<OpenWithItem> items = id == null ? null : sChoices.remove(id);
        if (items == null) {
            finish();
            return;
        }
        setContentView(R.layout.open_with_activity);
        ListView listView = findViewById(R.id.owa_lv_apps);
        listView.setAdapter(new OpenWithAdapter(items));
        listView.setOnItemClickListener((parent, view, position, itemId) -> {
            Intent launchIntent = items.get(position).getLaunchIntent();
            // A launch that fails is only logged, and the screen closes either way.
            try {
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            finish();
        });
    }
}
