/*
 * Stand-in for the phone maker's DLNA media server library (com.lge.dlna.server, not served by any
 * registry): the server's callbacks.
 */
package com.lge.dlna.server;

import android.graphics.Bitmap;

import com.lge.dlna.server.util.DlnaServerData;

public interface DlnaServerListener {

    void onStartCompleted(DlnaServerData.DlnaError err);

    void onStopCompleted(DlnaServerData.DlnaError err);

    void onRefreshCompleted(DlnaServerData.DlnaError err);

    void onAccessRequested(IAccessInfo accessInfo);

    void onThumbnailReceived(boolean isThumbNailReceived, int orientation, Bitmap bitmap);
}
