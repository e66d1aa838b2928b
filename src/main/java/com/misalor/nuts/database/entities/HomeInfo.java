package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A home of the user. homeLatLng is "latitude,longitude".
 */
@Entity(tableName = "home_info")
public class HomeInfo {
    @PrimaryKey
    @NonNull
    public String homeId = "";
    public String homeName;
    public String homeImgId;
    public String homeLatLng;
    public String homeLocation;
    public String homeCityCode;
    public boolean homeShared;
    public int homeOrder;

    @Override
    public String toString() {
        return homeName;
    }
}
