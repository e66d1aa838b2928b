package com.lge.PosClustering;

import android.content.Context;

/**
 * Stand-in for LG's on-device position clustering engine (com.lge.PosClustering), which learns the
 * user's places from location history. The engine is not served by any registry; this stand-in has
 * learnt no place, so it knows no home position.
 */
public class API {

    public API(Context context) {
    }

    /** The learnt home position, or null while none is known. */
    public String getHomePosInfo() {
        return null;
    }
}
