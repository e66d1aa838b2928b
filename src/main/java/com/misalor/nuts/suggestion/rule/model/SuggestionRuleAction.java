package com.misalor.nuts.suggestion.rule.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one action button of a suggestion; every field may be null when absent from JSON.
 */
@Keep
public class SuggestionRuleAction {
    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("action")
    private String action;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("action_firebase_tag")
    private String actionFirebaseTag;

    public String getAction() {
        return this.action;
    }

    public String getActionFirebaseTag() {
        return this.actionFirebaseTag;
    }

    public String getDescription() {
        return this.description;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionFirebaseTag(String actionFirebaseTag) {
        this.actionFirebaseTag = actionFirebaseTag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "SuggestionRuleAction{" +
                "title='" + title + '\'' +
                ", action='" + action + '\'' +
                ", description='" + description + '\'' +
                ", actionFirebaseTag='" + actionFirebaseTag + '\'' +
                '}';
    }
}
