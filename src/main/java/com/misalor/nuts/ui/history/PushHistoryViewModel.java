package com.misalor.nuts.ui.history;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.google.gson.Gson;
import com.misalor.nuts.npm.push.Push;
import com.misalor.nuts.npm.push.PushInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The model of the push history screen (activity_push_history's variable "viewModel"): the push
 * messages that the push plugin has stored ({payload, time} entries), newest first.
 */
public class PushHistoryViewModel extends ViewModel {

    public List<PushInfo> getMessages(Context context) {
        // The stored value is a JSON array of {payload, time} objects. A missing preference reads
        // as "[]" and gives an empty list.
        String saved = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(Push.PREF_KEY_SAVED_PUSH_MESSAGE, "[]");
        List<JSONObject> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            // One entry that is not a JSON object empties the whole history, not just that entry.
            return Collections.emptyList();
        }
        // The newest comes first because b is compared before a. An entry without a time counts as
        // 0 and sorts last.
        entries.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        Gson gson = new Gson();
        List<PushInfo> messages = new ArrayList<>();
        for (JSONObject entry : entries) {
            // A missing payload parses as "{}", a PushInfo with no fields set, so the entry is
            // still listed.
            messages.add(gson.fromJson(entry.optString("payload", "{}"), PushInfo.class));
        }
        return messages;
    }
}
