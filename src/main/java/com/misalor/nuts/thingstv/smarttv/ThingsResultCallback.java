package com.misalor.nuts.thingstv.smarttv;

import com.lge.lms.things.Things;
import com.misalor.nuts.thingstv.utils.Utility;

/**
 * Adapter that maps the Things service's reason code through Utility.convertControlReason before
 * subclasses see it.
 */
public abstract class ThingsResultCallback implements Things.ThingsApi.IResultCallback
{
    @Override
    public void onResult(boolean success, int reason)
    {
        // An unknown reason reaches onThingsResult as -1.
        int internalReason = Utility.convertControlReason(reason);
        onThingsResult(success, internalReason);
    }

    public abstract void onThingsResult(boolean success, int reason);
}
