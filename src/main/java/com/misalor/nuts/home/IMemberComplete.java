package com.misalor.nuts.home;

/**
 * Result of a home member job sent to the backend.
 */
public interface IMemberComplete {
    /**
     * resultCode is null when no answer came, so compare it null-safely.
     */
    void memberComplete(boolean success, MemberResult result);

    /** The backend's result code (null when no answer came). */
    class MemberResult {
        public final String resultCode;

        public MemberResult(String resultCode) {
            this.resultCode = resultCode;
        }
    }
}
