package com.lge.lms.things.service.solnolia.t20.common;

/**
 * Mutable global tunables shared by every caller; sSleepMs is a delay in milliseconds, 200 by
 * default.
 */
public class SolnoliaConfig {
    public static boolean sUseRegSocketContinue = false;
    public static long    sSleepMs             = 200;
}
