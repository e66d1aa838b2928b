package com.lge.lms.things.service.uplusstb.discover;

import android.content.Context;
import android.os.Handler;

/**
 * Local discovery of set-top boxes; initialize must be called before a scan can start, and
 * terminate releases the worker.
 */
public interface IDiscover
{
    public void initialize(Context context, IDiscoverListener listener);

    public boolean isLocalDiscovery();

    public void setMainHandler(Handler handler);

    /**
     * The timeout is in milliseconds.
     */
    public void startLocalDiscovery(long timeout);

    public void stopLocalDiscovery();

    public void terminate();
}
