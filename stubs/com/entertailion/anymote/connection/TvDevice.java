/*
 * Stand-in for the Anymote library's TvDevice (com.entertailion.anymote, not served by any registry):
 * a box found on the LAN, its name, address and Anymote port.
 */
package com.entertailion.anymote.connection;

import java.net.InetAddress;

public class TvDevice {

    private final String name;
    private final InetAddress address;
    private final int port;

    public TvDevice(String name, InetAddress address, int port) {
        this.name = name;
        this.address = address;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
