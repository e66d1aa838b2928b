package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Cached pair of a country and the language the app uses there.
 */
@Entity(tableName = "country_and_lang")
public class CountryAndLang {
    /**
     * Keyed by country, so each country has at most one language.
     */
    @PrimaryKey
    @NonNull
    public String countryCode = "";
    public String languageCode;
}
