package com.lge.lms.connectivity.server;

import android.net.Uri;

/**
 * One served entry; the stream callback is set only for entries registered with a stream source.
 */
public class HttpServerManagerData {
    String mId = null;
    boolean mIsDocument = false;
    boolean mIsRelay = false;

    String mIpAddress = null;
    String mUri = null;
    String mSourceId = null;
    Uri mSourceUrl = null;
    String mSourceMime = null;
    String mSourceExtension = null;
    long mSize = 0L;

    IHttpServerManagerData mIHttpServerManagerData = null;

    /**
     * Supplies the body for a stream entry, keyed by the entry id.
     */
    public interface IHttpServerManagerData {
        // read
        public int onRead(String id, byte[] buffer);

        public void onStart(String id);

        public void onStop(String id);
    }
}
