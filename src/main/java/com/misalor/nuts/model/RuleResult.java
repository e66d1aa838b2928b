package com.misalor.nuts.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The backend's list of a home's automation rules (modes). Results compare by when the backend
 * made them (timestamp), so an older answer sorts before a newer one.
 */
public class RuleResult implements Comparable<RuleResult> {
    @SerializedName("resultCode")
    public String resultCode;
    /**
     * A missing timestamp reads as 0, so such an answer sorts before any stamped one.
     */
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("rules")
        public List<Rule> rules;
    }

    /** A rule; shortcut above 0 pins it as a quick mode, in that order. */
    public static class Rule {
        @SerializedName("ruleId")
        public String ruleId;
        @SerializedName("ruleAlias")
        public String ruleAlias;
        /**
         * A value of 0 or below leaves the rule unpinned. A missing key reads as 0 and does the
         * same.
         */
        @SerializedName("shortcut")
        public int shortcut;
        @SerializedName("geofence")
        public boolean geofence;
    }

    @Override
    public int compareTo(RuleResult other) {
        // Two answers with the same timestamp compare as equal, though equals still tells them
        // apart.
        return Long.compare(timestamp, other.timestamp);
    }
}
