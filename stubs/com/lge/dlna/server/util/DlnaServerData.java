/*
 * Stand-in for the phone maker's DLNA media server library (com.lge.dlna.server, not served by any
 * registry): its result codes.
 */
package com.lge.dlna.server.util;

public class DlnaServerData {

    public enum DlnaError {
        ERR_SUCCESS,
        ERR_FAIL
    }
}
