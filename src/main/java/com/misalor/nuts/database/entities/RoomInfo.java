package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A room of a home.
 */
@Entity(tableName = "room_info")
public class RoomInfo {
    @PrimaryKey
    @NonNull
    public String roomId = "";
    public String roomName;
    public String roomImgId;
    public String roomImgUrl;
    public String roomType;
    public String roomDesc;
    /**
     * RoomInfoDao's home queries return rooms sorted by this value, smallest first.
     */
    public int roomOrder;
    public int productCount;
    /**
     * No foreign key ties this to home_info, so deleting a home leaves its rooms in place.
     */
    public String homeId;

    public RoomInfo() {
    }

    @Ignore
    public RoomInfo(@NonNull String roomId, String roomName, String roomImgId, String roomImgUrl, String roomType,
                    String roomDesc, int roomOrder, int productCount, String homeId) {
        this.roomId = roomId;
        this.roomName = roomName;
        this.roomImgId = roomImgId;
        this.roomImgUrl = roomImgUrl;
        this.roomType = roomType;
        this.roomDesc = roomDesc;
        this.roomOrder = roomOrder;
        this.productCount = productCount;
        this.homeId = homeId;
    }

    @Override
    public String toString() {
        // Anything that prints the object shows the room name; this is null while no name is set.
        return roomName;
    }
}
