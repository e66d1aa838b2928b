package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A home of the user. homeLatLng is "latitude,longitude".
 */
@Entity(tableName = "home_info")
public class HomeInfo implements Serializable {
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
    /** "Y" while the home is new to the user (shown with a badge). */
    public String newHomeYn;

    @Override
    public String toString() {
        // Anything that prints the object shows the home name alone; this is null while no name is
        // set.
        return homeName;
    }
}
