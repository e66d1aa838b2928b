/*
 * Stand-in for VirtualAPK's com.didi.virtualapk.internal.LoadedPlugin (not served by Maven Central):
 * a loaded plugin APK and its file location.
 */
package com.didi.virtualapk.internal;

public class LoadedPlugin {
    private final String mLocation;

    public LoadedPlugin(String location) {
        mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }
}
