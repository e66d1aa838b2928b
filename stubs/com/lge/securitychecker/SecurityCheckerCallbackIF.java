/*
 * Stand-in for the maker's integrity checker library (com.lge.securitychecker, served by no
 * registry): the outcome of a check of the app's web files. The check itself is the project's
 * SecurityModule.
 */
package com.lge.securitychecker;

public interface SecurityCheckerCallbackIF {
    enum Result {
        /** Every web file is present and unchanged. */
        SUCCESS,
        /** The web files are not installed. */
        NOT_INSTALLED,
        /** A web file is missing, changed or outside the app's web folder. */
        TAMPERED
    }
}
