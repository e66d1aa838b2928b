package com.misalor.nuts.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.dialog.SolnoLiaDialog;
import com.misalor.nuts.utils.functional.Consumer;

/**
 * The device's connection and the user's access to the backend.
 */
public final class NetworkUtils {
    /** Result of authorizeTokenMustCalledAsync. */
    public interface AuthorizeCallback {
        void onResult(boolean success, String accessToken);
    }

    private NetworkUtils() {
    }

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork needs API 23. A missing manager or no active network gives null, which
        // both connection checks report as not connected.
        Network network = manager == null ? null : manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        // NET_CAPABILITY_INTERNET only says the network claims internet access. Whether that was
        // validated is not checked.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** Connected through Wi-Fi to a network that reaches the internet. */
    public static boolean isWiFiConnectedInternet(Context context) {
        NetworkCapabilities capabilities = capabilities(context);
        // A Wi-Fi link without internet capability gives false, and so does mobile data.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static void showNoInternetToast(Context context) {
        Toast.makeText(context, R.string.data_network_error, Toast.LENGTH_SHORT).show();
    }

    public static SolnoLiaDialog showNetworkErrorDialog(Activity activity) {
        return showNetworkErrorDialog(activity, null);
    }

    /** Shows the network error; onConfirm gets the activity once the user has read it. */
    public static SolnoLiaDialog showNetworkErrorDialog(Activity activity, Consumer<Activity> onConfirm) {
        return new SolnoLiaDialog.Builder(activity)
                .setType("common_notitle")
                .setMessage(R.string.data_network_error)
                .setCancelable(false)
                .setPositiveButton(R.string.data_ok, (d, which) -> {
                    d.dismiss();
                    if (onConfirm != null) {
                        onConfirm.accept(activity);
                    }
                })
                .show();
    }

    /**
     * Hands the signed-in user's access token to the callback, in the background: success is false
     * without a user, a token or once the token has expired.
     */
    public static void authorizeTokenMustCalledAsync(Context context, AuthorizeCallback callback) {
        // The callback runs on a pool thread, not the main thread, so UI work inside it must be
        // posted.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            User user = InjectorUtils.getUserRepository(context).getUser();
            boolean valid = user != null && !TextUtils.isEmpty(user.accessToken)
                    && (user.tokenExpiredAt == 0 || user.tokenExpiredAt > System.currentTimeMillis());
            // The token is passed only when valid. Otherwise the callback gets null.
            callback.onResult(valid, valid ? user.accessToken : null);
        });
    }
}
