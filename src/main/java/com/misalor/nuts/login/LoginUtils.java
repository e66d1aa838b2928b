package com.misalor.nuts.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.misalor.nuts.MainActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.IntentUtils;

import java.util.concurrent.TimeUnit;

/**
 * Sign-in state of the app and signing out.
 */
public final class LoginUtils {
    /** Marked when a user signs in (UserRepository.setUser), cleared when they sign out. */
    public static final String LOGIN_COMPLETED = "loginCompleted";
    /** How long before its end a token is renewed (hidden menu), in ms. */
    public static final String TOKEN_EXPIRED_CHECK_TIME = "tokenExpiredCheckTime";
    /**
     * Default lead time: 5 minutes = 300000 ms.
     */
    static final long DEFAULT_TOKEN_EXPIRED_CHECK_TIME = TimeUnit.MINUTES.toMillis(5);

    public interface LogoutCallback {
        void logoutStart();

        void logoutEnd();
    }

    private LoginUtils() {
    }

    public static boolean loginCompleted(Context context) {
        return InjectorUtils.getPrivateSharedPreference(context).getBoolean(LOGIN_COMPLETED, false);
    }

    public static long getTokenExpiredCheckTime(Context context) {
        // Read from the public preferences, so signing out, which clears only the private ones,
        // keeps this setting.
        return InjectorUtils.getPublicSharedPreference(context).getLong(TOKEN_EXPIRED_CHECK_TIME, DEFAULT_TOKEN_EXPIRED_CHECK_TIME);
    }

    /** Asks before signing out. */
    public static void showLogoutDialog(Activity activity, LogoutCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.data_logout_message)
                .setPositiveButton(R.string.data_logout, (dialog, which) -> nativeLogout(activity, true, callback))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Signs out: the user's data (database, current home and room, configuration) goes, the device
     * layer is told, then logoutEnd runs (in the background).
     */
    public static void nativeLogout(Activity activity, boolean byUser, LogoutCallback callback) {
        // The application context keeps the background work from holding the activity.
        Context context = activity.getApplicationContext();
        callback.logoutStart();
        // logoutEnd runs on this pool thread too, so callers must switch to the UI thread before
        // touching views.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Room does not allow clearAllTables on the main thread, hence the executor.
            InjectorUtils.getDatabase(context).clearAllTables();
            // Clears the whole private file, including LOGIN_COMPLETED and the registered geofence
            // ids.
            InjectorUtils.getPrivateSharedPreference(context).edit().clear().apply();
            // The device layer is told only after the local data is gone.
            for (Intent intent : AccountIF.createStatusIntent(null)) {
                IntentUtils.sendBrodcast(context, intent);
            }
            callback.logoutEnd();
        });
    }

    /** Back to the start screen (sign-in), closing this one. */
    public static void startLoginActivityWithFinish(Activity activity, boolean isEMPLoginActivity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Clears the back stack so Back cannot return to signed-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
