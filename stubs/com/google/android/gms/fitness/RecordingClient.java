/*
 * Stand-in for com.google.android.gms:play-services-fitness (Google Fit, not served by Maven
 * Central): recording subscriptions; nothing records on this machine, so each succeeds at once.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
    RecordingClient() {
    }

    public Task<Void> subscribe(DataType type) {
        // Succeeds without recording anything; in Google Fit, subscribing starts recording the
        // type.
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(DataType type) {
        return Tasks.forResult(null);
    }
}
