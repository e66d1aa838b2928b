/*
 * Stand-in for the phone maker's DLNA media server library (com.lge.dlna.server, not served by any
 * registry): a renderer asking to browse the shared media.
 */
package com.lge.dlna.server;

public interface IAccessInfo {

    String getRemoteIpAddress();
}
