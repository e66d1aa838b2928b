package com.misalor.nuts.home;

import com.misalor.nuts.database.entities.HomeInfo;

/**
 * Result of a home job sent to the backend.
 */
public interface IHomeComplete {
    /**
     * Either field of the result may be null; check resultCode and homeInfo separately before
     * using them.
     */
    void homesComplete(boolean success, HomeInfoResult result);

    /** The backend's answer: its result code and the home it returned (null when none came). */
    class HomeInfoResult {
        public final String resultCode;
        public final HomeInfo homeInfo;

        public HomeInfoResult(String resultCode, HomeInfo homeInfo) {
            this.resultCode = resultCode;
            this.homeInfo = homeInfo;
        }
    }
}
