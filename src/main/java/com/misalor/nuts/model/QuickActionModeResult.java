package com.misalor.nuts.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The rules pinned as quick modes of a home.
 */
public class QuickActionModeResult {
    @SerializedName("resultCode")
    public String resultCode;
    /**
     * Here the rules sit at the top level, not under "result" as in RuleResult.
     */
    @SerializedName("rules")
    public List<RuleResult.Rule> rules;
}
