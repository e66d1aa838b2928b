/*
 * Stand-in for the phone maker's system service access (com.lge.systemservice.core, part of the maker's
 * firmware, not served by any registry). No such system service runs here, so every lookup answers null,
 * as on a phone without them.
 */
package com.lge.systemservice.core;

import android.content.Context;

public class LGContext {

    private final Context context;

    public LGContext(Context context) {
        this.context = context;
    }

    public Object getLGSystemService(String name) {
        return null;
    }
}
