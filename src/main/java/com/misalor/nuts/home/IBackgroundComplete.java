package com.misalor.nuts.home;

import com.misalor.nuts.model.BackgroundList;

/**
 * Result of asking the backend for the home wallpapers.
 */
public interface IBackgroundComplete {
    void backgroundComplete(boolean success, BackgroundResult result);

    /** The backend's answer (null when none came). */
    class BackgroundResult {
        /**
         * Null when no answer came, so callers must check it before reading its items.
         */
        private final BackgroundList backgroundList;

        public BackgroundResult(BackgroundList backgroundList) {
            this.backgroundList = backgroundList;
        }

        public BackgroundList getBackgroundList() {
            return backgroundList;
        }
    }
}
