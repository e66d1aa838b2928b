package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * The signed-in user and the tokens of the session.
 */
@Entity(tableName = "user")
public class User {
    @PrimaryKey
    @NonNull
    public String userNo = "";
    public String userId;
    public String userName;
    public String displayName;
    public String displayEmail;
    public String userImagePath;
    public String userPhoneNum;
    public String accountType;
    public String countryCode;
    public String accessToken;
    public String refreshToken;
    public long tokenExpiredAt;
    public String oAuthBackendUrl;
}
