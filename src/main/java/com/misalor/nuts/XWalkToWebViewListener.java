package com.misalor.nuts;

/**
 * Single callback invoked when the switch completes.
 */
public interface XWalkToWebViewListener {
    void onXWalkToWebViewComplete();
}
