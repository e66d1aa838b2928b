package com.misalor.nuts.utils.applog;

/**
 * Kinds of app logs.
 */
public enum AppLogType {
    /** A product registration started from the manual product list. */
    REGISTRATION_FROM_SEL_MANUALLY("registration_from_sel_manually");

    /**
     * The event name that AppLogUtils passes to FirebaseUtils.logEvent.
     */
    private final String name;

    AppLogType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
