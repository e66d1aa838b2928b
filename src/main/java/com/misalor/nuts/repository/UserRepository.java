package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.dao.UserDao;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

/**
 * The signed-in user. Calls that return no LiveData touch the database and must run off the main
 * thread.
 */
public class UserRepository {
    private final UserDao userDao;
    private final SharedPreferences preferences;

    public UserRepository(Context context) {
        userDao = InjectorUtils.getDatabase(context).userDao();
        preferences = InjectorUtils.getPrivateSharedPreference(context);
    }

    public User getUser() {
        return userDao.getUser();
    }

    public LiveData<User> getUserLiveData() {
        return new ArchToXLiveData<>(userDao.getUserLiveData());
    }

    /** Saves the signed-in user, replacing the one before; the app counts as signed in from now on. */
    public void setUser(User user) {
        // Clearing the table first leaves only the user saved here, so getUser cannot return an
        // earlier account.
        userDao.deleteAll();
        userDao.insert(user);
        // The signed-in flag is written only after the user row, so whoever sees the flag also
        // finds the user.
        preferences.edit().putBoolean(LoginUtils.LOGIN_COMPLETED, true).apply();
    }

    /**
     * Takes over the profile fields given (userNickName, userName, userPhoneNum, userImagePath);
     * false when no user is signed in.
     */
    public boolean updateUserProfile(JsonObject profile) {
        // Fields missing from profile keep their stored values; with no user nothing is written.
        User user = userDao.getUser();
        if (user == null) {
            return false;
        }
        if (profile.has("userNickName")) {
            user.displayName = profile.get("userNickName").getAsString();
        }
        if (profile.has("userName")) {
            user.userName = profile.get("userName").getAsString();
        }
        if (profile.has("userPhoneNum")) {
            user.userPhoneNum = profile.get("userPhoneNum").getAsString();
        }
        if (profile.has("userImagePath")) {
            user.userImagePath = profile.get("userImagePath").getAsString();
        }
        userDao.update(user);
        return true;
    }

    /** Keeps a new access token of the signed-in user (in the calling thread). */
    public void updateTokenSync(String accessToken, long tokenExpiredAt) {
        User user = userDao.getUser();
        // With no user signed in, the token is dropped and nothing reports it.
        if (user != null) {
            user.accessToken = accessToken;
            user.tokenExpiredAt = tokenExpiredAt;
            userDao.update(user);
        }
    }

    /** Sets the user's name in the background. */
    public void updateProfileAsync(String userName) {
        JsonObject profile = new JsonObject();
        profile.addProperty("userName", userName);
        // Runs on the shared pool because updateUserProfile reads and writes the database; its
        // false result is not looked at.
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> updateUserProfile(profile));
    }
}
