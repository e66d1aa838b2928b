package com.lge.lms.connectivity.server;

/**
 * Listener for serving progress; calls are delivered on the manager's looper thread.
 */
public interface IHttpServerManager {
    /**
     * Message codes used as Message.what; each must be distinct.
     */
    final static int ON_TRANSITIONING = 0;
    final static int ON_TRANSITIONED = 1;
    final static int ON_TRANSITIONFAIL = 2;    

    public void onTransitioning(String id);
    public void onTransitionFail(String id);
    public void onTransitioned(String id, long position, long total);
}
