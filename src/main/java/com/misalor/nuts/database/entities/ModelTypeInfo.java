package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A model type that can be registered (from the server's model-type list).
 */
@Entity(tableName = "model_type_info")
public class ModelTypeInfo {
    /**
     * typeCode is both the primary key and the JSON key, so server entries are stored under their
     * own codes.
     */
    @PrimaryKey
    @NonNull
    @SerializedName("typeCode")
    public String typeCode = "";
    @SerializedName("title")
    public String title;
    @SerializedName("deviceType")
    public String deviceType;
    @SerializedName("modelName")
    public String modelName;
    @SerializedName("iconUrl")
    public String iconUrl;

    public ModelTypeInfo() {
    }

    /**
     * Room ignores this constructor; every field but typeCode stays null.
     */
    @Ignore
    public ModelTypeInfo(@NonNull String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** False for the placeholder entry (no type code) that heads a list. */
    public boolean isRealData() {
        return !typeCode.isEmpty();
    }
}
