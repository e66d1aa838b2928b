package com.misalor.nuts;

/**
 * Receives splash lifecycle events; start always comes before complete.
 */
public interface SplashListener {
    void onSplashStart();
    void onSplashComplete();
}
