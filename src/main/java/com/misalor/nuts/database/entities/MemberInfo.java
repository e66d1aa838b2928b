package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.support.annotation.NonNull;

/**
 * A member of a home.
 */
@Entity(tableName = "member_info", primaryKeys = {"userNo", "homeId"})
public class MemberInfo {
    // The key is userNo together with homeId, so one user can be a member of several homes, with
    // one row per home.
    @NonNull
    public String userNo = "";
    public String userImagePath;
    public String userName;
    public String displayEmail;
    public boolean master;
    public long joinedAt;
    @NonNull
    public String homeId = "";

    public MemberInfo() {
    }

    // Room ignores this constructor and builds rows through the empty one.
    @Ignore
    public MemberInfo(@NonNull String userNo, String userImagePath, String userName, String displayEmail,
                      boolean master, long joinedAt, @NonNull String homeId) {
        this.userNo = userNo;
        this.userImagePath = userImagePath;
        this.userName = userName;
        this.displayEmail = displayEmail;
        this.master = master;
        this.joinedAt = joinedAt;
        this.homeId = homeId;
    }
}
