package com.misalor.nuts.dashboard.web.utils;

import java.util.Objects;

/**
 * A state change that the web app notifies (message 1000 of the bridge's handler): the name of the
 * state it went to.
 */
public class NotifyResultData {
    private final String stateName;

    public NotifyResultData(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }

    @Override
    public boolean equals(Object o) {
        // Two changes to the same state are equal, and so are two changes whose names are both
        // null.
        return o instanceof NotifyResultData && Objects.equals(stateName, ((NotifyResultData) o).stateName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(stateName);
    }
}
