/*
 * Stand-in for the Google TV remote API (com.google.android.tv.support.remote, not served by any
 * registry). Discovery runs on Android's network service discovery for the service type of the TV remote
 * (setting androidtv.service.type, default _androidtvremote._tcp); each resolved service is reported as a
 * DeviceInfo on the caller's handler.
 */
package com.google.android.tv.support.remote.discovery;

import android.content.Context;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;

public class Discoverer {

    public abstract static class DiscoveryListener {
        public abstract void onDiscoveryStarted();

        public abstract void onDiscoveryStopped();

        public abstract void onStartDiscoveryFailed(int errorCode);

        public abstract void onDeviceFound(DeviceInfo deviceInfo);

        public abstract void onDeviceLost(DeviceInfo deviceInfo);
    }

    private final NsdManager nsdManager;
    private NsdManager.DiscoveryListener nsdListener;

    public Discoverer(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void startDiscovery(final DiscoveryListener listener, final Handler handler) {
        stopDiscovery();
        if (nsdManager == null) {
            handler.post(() -> listener.onStartDiscoveryFailed(NsdManager.FAILURE_INTERNAL_ERROR));
            return;
        }
        nsdListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                handler.post(() -> listener.onStartDiscoveryFailed(errorCode));
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                handler.post(listener::onDiscoveryStarted);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                handler.post(listener::onDiscoveryStopped);
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        final DeviceInfo device = new DeviceInfo(info.getServiceName(), Uri.parse("tcp://"
                                + info.getHost().getHostAddress() + ":" + info.getPort()));
                        handler.post(() -> listener.onDeviceFound(device));
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                final DeviceInfo device = new DeviceInfo(serviceInfo.getServiceName(), null);
                handler.post(() -> listener.onDeviceLost(device));
            }
        };
        nsdManager.discoverServices(System.getProperty("androidtv.service.type", "_androidtvremote._tcp"),
                NsdManager.PROTOCOL_DNS_SD, nsdListener);
    }

    public void stopDiscovery() {
        if (nsdManager != null && nsdListener != null) {
            try {
                nsdManager.stopServiceDiscovery(nsdListener);
            } catch (IllegalArgumentException e) {
                // not running
            }
        }
        nsdListener = null;
    }

    public void destroy() {
        stopDiscovery();
    }
}
