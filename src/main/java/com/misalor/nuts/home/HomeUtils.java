package com.misalor.nuts.home;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.ActionBar;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.misalor.nuts.R;
import com.misalor.nuts.database.dao.HomeInfoDao;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Helpers of the home screens.
 */
public final class HomeUtils {
    private HomeUtils() {
    }

    /** Tells that a home job failed; the user closes it. */
    public static SolnoLiaDialog showFailDialog(Activity activity) {
        // Returned so the caller can dismiss it when its activity is destroyed.
        return new SolnoLiaDialog.Builder(activity)
                .setType("common_notitle")
                .setMessage(R.string.data_network_error)
                .setPositiveButton(R.string.data_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void dismissFailDialog(SolnoLiaDialog dialog) {
        // Accepts null, or a dialog already closed, without error.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void setActionBarTitle(ActionBar actionBar, String title) {
        // The title is not shown unless displaying it is turned on first.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    /**
     * Sets the home's "new" badge ("Y" or "N") at the backend and, once it took it, on the device;
     * runs in the calling thread (not the main one). False when the backend did not take it.
     */
    public static boolean inquiryHideHomeNewBadge(Context context, String homeId, String newHomeYn) {
        // The body is {"newHomeYn": value}, with the value passed through unchecked.
        JsonObject body = new JsonObject();
        body.addProperty("newHomeYn", newHomeYn);
        try {
            Response<ResponseBody> response = NetworkModule.getInstance(context).communicateSolnolia2()
                    .putHomeNewBadge(homeId, body).execute();
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // A body that is not a JSON object throws here and is counted as refused by the catch
            // below.
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Only the result code "0000" counts as taken.
            if (!answer.has("resultCode") || !"0000".equals(answer.get("resultCode").getAsString())) {
                return false;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        // The device copy changes only after the backend took the value; a home not stored on the
        // device still returns true.
        HomeInfoDao homeInfoDao = InjectorUtils.getDatabase(context).homeInfoDao();
        HomeInfo home = homeInfoDao.getHomeInfo(homeId);
        if (home != null) {
            home.newHomeYn = newHomeYn;
            homeInfoDao.update(home);
        }
        return true;
    }
}
