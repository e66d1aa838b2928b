/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A bridge found by a search: a() its id, b() its address (host or host:port), d() its user name.
 */
package com.philips.lighting.hue.sdk;

public class PHAccessPoint {

    private final String bridgeId;
    private final String ipAddress;
    private final String username;

    public PHAccessPoint(String bridgeId, String ipAddress, String username) {
        this.bridgeId = bridgeId;
        this.ipAddress = ipAddress;
        this.username = username;
    }

    public String a() {
        return bridgeId;
    }

    public String b() {
        return ipAddress;
    }

    public String d() {
        return username;
    }
}
