package com.misalor.nuts.suggestion.rule.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model pairing a rule id with its content; content may be null, and makeRules skips such
 * entries.
 */
@Keep
public class SuggestionRule {
    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("content")
    @Expose
    private SuggestionContent content;

    public SuggestionContent getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public void setContent(SuggestionContent content) {
        this.content = content;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SuggestionRule{" +
                "id=" + id +
                ", content=" + content +
                '}';
    }
}
