package com.connectsdk.discovery.provider;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class SSDPDiscoveryProvider {
}
