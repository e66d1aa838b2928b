package com.misalor.nuts.ui.settings.appsettings;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.repository.ResponseParser;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The signed-in user's profile: the user of the database, kept in step with the backend's profile
 * (userNickName, userName, userPhoneNum, userImagePath), and the photo saved on the device. The
 * methods that return a value from the backend block: call them off the main thread.
 */
public class MyProfileViewModel extends AndroidViewModel {
    private static final String LOCAL_IMAGE_PATH = "myprofile_local_image_path";

    private final UserRepository userRepository;

    public MyProfileViewModel(@NonNull Application application) {
        super(application);
        userRepository = InjectorUtils.getUserRepository(application);
    }

    public LiveData<User> getUserLiveData() {
        return userRepository.getUserLiveData();
    }

    /** Takes the backend's profile into the database, in the background. */
    public void updateMyProfileInfo() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JsonObject profile = fetchProfile(getApplication());
            if (profile != null) {
                userRepository.updateUserProfile(profile);
            }
        });
    }

    /**
     * Saves profile fields (userNickName, userName, userPhoneNum) on the backend and then in the
     * database; false when either refused.
     */
    public boolean updateMyProfile(JsonObject profile) {
        return isOk(ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2().putUserProfile(profile)))
                && userRepository.updateUserProfile(profile);
    }

    /** The address of the user's photo on the backend; "" for none or when the backend can't be reached. */
    public String getUserImagePathFromServer(Context context) {
        JsonObject profile = fetchProfile(context);
        return profile != null && profile.has("userImagePath") ? profile.get("userImagePath").getAsString() : "";
    }

    public boolean deleteMyProfileImage() {
        boolean deleted = isOk(ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2().deleteUserImage()));
        if (deleted) {
            JsonObject profile = new JsonObject();
            profile.addProperty("userImagePath", "");
            userRepository.updateUserProfile(profile);
        }
        return deleted;
    }

    /** Sends the photo saved at the path to the backend as the user's photo. */
    public void updateMyProfileImage(String imagePath) {
        RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), new File(imagePath));
        String answer = ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2().putUserImage(image));
        JsonObject result = ResponseParser.result(answer);
        if (result != null && result.has("userImagePath")) {
            userRepository.updateUserProfile(result);
        }
    }

    /** Where the photo downloaded from the address is kept: one file per address under files/MyProfile/. */
    public String makeLocalPath(Context context, String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath() + "/MyProfile/" + name;
    }

    public String getLocalImageFilePath(Context context) {
        return InjectorUtils.getPrivateSharedPreference(context).getString(LOCAL_IMAGE_PATH, null);
    }

    public void saveLocalImageFilePath(Context context, String path) {
        InjectorUtils.getPrivateSharedPreference(context).edit().putString(LOCAL_IMAGE_PATH, path).apply();
    }

    /** The device's own number; null when it has none or may not be read. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getCurrentPhoneNum() {
        TelephonyManager telephony = (TelephonyManager) getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String number = telephony == null ? null : telephony.getLine1Number();
            return TextUtils.isEmpty(number) ? null : number;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** The file of a picked image: the path of a file: address, or the media store's file path; null when unknown. */
    public String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The photo bytes as downloaded. The backend hides its photos; decrypting hidden content is not
     * written here (as in ImageUtil.getDecryptBitmap), so the bytes are handed on as they came and
     * only a plain image shows.
     */
    public byte[] getDecryptData(byte[] data) {
        return data;
    }

    private static JsonObject fetchProfile(Context context) {
        return ResponseParser.result(ResponseParser.text(NetworkModule.getInstance(context).communicateSolnolia2().getUserProfile()));
    }

    private static boolean isOk(String text) {
        return "0000".equals(ResponseParser.resultCode(text));
    }
}
