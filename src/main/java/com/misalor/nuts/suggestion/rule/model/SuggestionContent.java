package com.misalor.nuts.suggestion.rule.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Keep
public class SuggestionContent {
    @SerializedName("category")
    @Expose
    private String category;
    @SerializedName("category_order")
    @Expose
    private int categoryOrder;
    @SerializedName("country")
    @Expose
    private String country;
    @SerializedName("firebase_tag")
    @Expose
    private String firebaseTag;
    @SerializedName("home_id")
    @Expose
    private String homeId;
    @SerializedName("icon")
    @Expose
    private String icon;
    @SerializedName("icon_description")
    @Expose
    private String iconDescription;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("re_display_count")
    @Expose
    private String reDisplayCount;
    @SerializedName("scope")
    @Expose
    private String scope;
    @SerializedName("suggestion_order")
    @Expose
    private int suggestionOrder;
    @SerializedName("suggestion_tag")
    @Expose
    private String suggestionTag;
    @SerializedName("expired_time")
    @Expose
    private String expiredTime;
    @SerializedName("rule_action")
    @Expose
    private List<SuggestionRuleAction> ruleAction = null;
    @SerializedName("invalid_time")
    @Expose
    private long invalidTime = 0;
    @SerializedName("rule_when")
    @Expose
    private List<String> ruleWhen = null;
    @SerializedName("update_date")
    @Expose
    private long updateDate = 0;

    public String getCategory() {
        return category;
    }

    public int getCategoryOrder() {
        return categoryOrder;
    }

    public String getCountry() {
        return country;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public String getFirebaseTag() {
        return this.firebaseTag;
    }

    public String getHomeId() {
        return homeId;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconDescription() {
        return iconDescription;
    }

    public long getInvalidTime() {
        return invalidTime;
    }

    public String getLanguage() {
        return language;
    }

    public String getMessage() {
        return message;
    }

    public String getReDisplayCount() {
        return reDisplayCount;
    }

    /**
     * Never returns null; a missing list becomes a new empty mutable list, otherwise a read-only
     * view of the stored list.
     */
    public List<SuggestionRuleAction> getRuleAction() {
        List<SuggestionRuleAction> originList = this.ruleAction;
        if (originList == null)
            return new ArrayList<>();

        return Collections.unmodifiableList(originList);
    }

    /**
     * Never returns null; an absent rule_when yields an empty list, which RuleManager treats as
     * always matching.
     */
    public List<String> getRuleWhen() {
        List<String> originList = this.ruleWhen;
        if (originList == null) {
            return new ArrayList<>();
        } else {
            return Collections.unmodifiableList(originList);
        }
    }

    public String getScope() {
        return scope;
    }

    public int getSuggestionOrder() {
        return this.suggestionOrder;
    }

    public String getSuggestionTag() {
        return this.suggestionTag;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryOrder(int categoryOrder) {
        this.categoryOrder = categoryOrder;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFirebaseTag(String firebaseTag) {
        this.firebaseTag = firebaseTag;
    }

    public void setHomeId(String homeId) {
        this.homeId = homeId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIconDescription(String iconDescription) {
        this.iconDescription = iconDescription;
    }

    public void setInvalidTime(long invalidTime) {
        this.invalidTime = invalidTime;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReDisplayCount(String reDisplayCount) {
        this.reDisplayCount = reDisplayCount;
    }

    /**
     * A null argument is ignored and leaves the current list in place, so this cannot clear the
     * field.
     */
    public void setRuleAction(List<SuggestionRuleAction> ruleAction) {
        if (ruleAction == null)
            return;

        // The wrapper is a read-only view, not a copy; later changes to the caller's list still
        // show through.
        List<SuggestionRuleAction> copyList = Collections.unmodifiableList(ruleAction);
        this.ruleAction = copyList;
    }

    /**
     * Like setRuleAction, null is ignored and the stored list is a view over the caller's list.
     */
    public void setRuleWhen(List<String> ruleWhen) {
        if (ruleWhen == null)
            return;

        List<String> copyList = Collections.unmodifiableList(ruleWhen);
        this.ruleWhen = copyList;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setSuggestionOrder(int suggestionOrder) {
        this.suggestionOrder = suggestionOrder;
    }

    public void setSuggestionTag(String suggestionTag) {
        this.suggestionTag = suggestionTag;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Prints updateDate in quotes although it is a long; output is for logging only.
     */
    @Override
    public String toString() {
        return "SuggestionContent{" +
                "category='" + category + '\'' +
                ", categoryOrder=" + categoryOrder +
                ", suggestionOrder=" + suggestionOrder +
                ", message='" + message + '\'' +
                ", ruleAction=" + ruleAction +
                ", reDisplayCount='" + reDisplayCount + '\'' +
                ", expiredTime='" + expiredTime + '\'' +
                ", scope='" + scope + '\'' +
                ", ruleWhen=" + ruleWhen +
                ", firebaseTag='" + firebaseTag + '\'' +
                ", icon='" + icon + '\'' +
                ", iconDescription='" + iconDescription + '\'' +
                ", country='" + country + '\'' +
                ", language='" + language + '\'' +
                ", updateDate='" + updateDate + '\'' +
                ", invalidTime=" + invalidTime +
                '}';
    }
}
