package com.lge.lms.external.util;

/**
 * Stand-in for the feature flags of LG's framework (a device platform that no registry serves):
 * this build runs on no LG framework, so every feature reports unsupported.
 */
public class SystemFeature {

    private SystemFeature() {
    }

    /**
     * Wi-Fi Display (Miracast) source service of LG's framework.
     */
    public static boolean isSupportWfdService() {
        // Always false, so every caller's path that needs this feature is skipped.
        return false;
    }

    /**
     * LG's Wi-Fi P2P extension, which finds a peer by its fixed address and listen channel.
     */
    public static boolean isSupportLGP2P() {
        return false;
    }
}
