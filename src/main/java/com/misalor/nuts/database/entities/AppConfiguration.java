package com.misalor.nuts.database.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * The app's configuration as the backend hands it out: country, language, service end points and
 * which services are offered (the ...Yn flags). EMPTY stands for "not received yet".
 */
public final class AppConfiguration {
    /**
     * Every field keeps its default here: empty strings and all flags false, so isEmpty() is true.
     */
    public static final AppConfiguration EMPTY = new AppConfiguration();

    /**
     * Gson keeps this default when the key is missing from the JSON, but an explicit null
     * overwrites it.
     */
    @SerializedName("country") private String country = "";
    @SerializedName("language") private String language = "";
    @SerializedName("languageTag") private String languageTag = "";
    @SerializedName("empSpxUri") private String empSpxUri = "";
    /**
     * The flags default to false, so a service missing from the JSON counts as not offered.
     */
    @SerializedName("aiShoppingYn") private boolean aiShoppingYn;
    @SerializedName("amazonAlexaYn") private boolean amazonAlexaYn;
    @SerializedName("amazonDrsYn") private boolean amazonDrsYn;
    @SerializedName("autoOrderYn") private boolean autoOrderYn;
    @SerializedName("automationYn") private boolean automationYn;
    @SerializedName("careServiceYn") private boolean careServiceYn;
    @SerializedName("careSolutionYn") private boolean careSolutionYn;
    @SerializedName("chatBotYn") private boolean chatBotYn;
    @SerializedName("solnoliaAnnouncementYn") private boolean solnoliaAnnouncementYn;
    @SerializedName("solnoliaCssYn") private boolean solnoliaCssYn;
    @SerializedName("solnoliaMallYn") private boolean solnoliaMallYn;
    @SerializedName("takeATourYn") private boolean takeATourYn;
    @SerializedName("googleAssistantYn") private boolean googleAssistantYn;
    @SerializedName("qrRegisterYn") private boolean qrRegisterYn;

    public String country() { return country; }
    public String language() { return language; }
    public String languageTag() { return languageTag; }
    public String empSpxUri() { return empSpxUri; }
    public boolean aiShoppingYn() { return aiShoppingYn; }
    public boolean amazonAlexaYn() { return amazonAlexaYn; }
    public boolean amazonDrsYn() { return amazonDrsYn; }
    public boolean autoOrderYn() { return autoOrderYn; }
    public boolean automationYn() { return automationYn; }
    public boolean careServiceYn() { return careServiceYn; }
    public boolean careSolutionYn() { return careSolutionYn; }
    public boolean chatBotYn() { return chatBotYn; }
    public boolean solnoliaAnnouncementYn() { return solnoliaAnnouncementYn; }
    public boolean solnoliaCssYn() { return solnoliaCssYn; }
    public boolean solnoliaMallYn() { return solnoliaMallYn; }
    public boolean takeATourYn() { return takeATourYn; }
    public boolean googleAssistantYn() { return googleAssistantYn; }
    public boolean qrRegisterYn() { return qrRegisterYn; }

    /** True until a configuration with a country has been received. */
    public boolean isEmpty() {
        // TextUtils.isEmpty also treats a null country as empty, so a JSON null counts as not
        // received.
        return TextUtils.isEmpty(country);
    }

    /** The locale of this configuration; the device's own while it is empty. */
    public Locale getLocale() {
        if (isEmpty()) {
            return Locale.getDefault();
        }
        // language may be null after Gson reads an explicit null, and Locale's constructor throws
        // on null, so it becomes "". Example: "en" with "US" gives en_US.
        return new Locale(language == null ? "" : language, country);
    }
}
