package com.misalor.nuts.download;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Records named split times of one piece of work and logs them with the total.
 */
public class ElapsedTimeLogger {
    private final String tag;
    private final String label;
    private final List<Long> splits = new ArrayList<>();
    private final List<String> splitLabels = new ArrayList<>();

    public ElapsedTimeLogger(String tag, String label) {
        this.tag = tag;
        this.label = label;
        // The start time is split 0, with no label. Each later split is timed from the one before
        // it.
        addSplit(null);
    }

    public void addSplit(String splitLabel) {
        splits.add(SystemClock.elapsedRealtime());
        splitLabels.add(splitLabel);
    }

    public void dumpToLog() {
        Timber.tag(tag).d("%s: begin", label);
        // With only the start split, the loop is skipped and the total is 0 ms.
        long first = splits.get(0);
        long now = first;
        for (int i = 1; i < splits.size(); i++) {
            now = splits.get(i);
            // Example: splits at 100, 250 and 400 ms log 150 ms and 150 ms, then end with 300 ms.
            Timber.tag(tag).d("%s:      %d ms, %s", label, now - splits.get(i - 1), splitLabels.get(i));
        }
        Timber.tag(tag).d("%s: end, %d ms", label, now - first);
    }
}
