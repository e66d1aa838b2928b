package com.misalor.nuts.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.misalor.nuts.R;

/**
 * Runtime permissions. A permission the user turned down for good (asked before, and Android no
 * longer shows the request) can only be turned on in the app's settings.
 */
public final class PermissionUtils {
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] READ_PHONE_STATE_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE};

    /**
     * One flag per permission: the key is this prefix plus the permission name, e.g.
     * "permissionAsked.android.permission.ACCESS_FINE_LOCATION".
     */
    private static final String ASKED = "permissionAsked.";
    private static final String DISPLAYED_AT_APP = "permissionDisplayedAtApp";

    private PermissionUtils() {
    }

    /**
     * An empty array gives true.
     */
    public static boolean areAllPermissionsGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks for the permissions and remembers that they were asked for. */
    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        // The asked flags are saved before the request. This lets isPermanentlyRejected tell a
        // permission never asked for from one turned down for good. In both cases Android shows no
        // rationale.
        SharedPreferences.Editor editor = InjectorUtils.getPrivateSharedPreference(activity).edit();
        for (String permission : permissions) {
            editor.putBoolean(ASKED + permission, true);
        }
        editor.apply();
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static boolean isPermanentlyRejectedLocationPermission(Activity activity) {
        return isPermanentlyRejected(activity, LOCATION_PERMISSIONS);
    }

    static boolean isPermanentlyRejected(Activity activity, String[] permissions) {
        SharedPreferences preferences = InjectorUtils.getPrivateSharedPreference(activity);
        for (String permission : permissions) {
            // All three must hold: not granted, asked before, and no rationale from Android.
            // Without the asked flag, a permission never requested would count as rejected. One
            // such permission in the array is enough for true.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                    && preferences.getBoolean(ASKED + permission, false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the app has shown its own permission request once. */
    public static boolean getDisplayedPermissionAtApp(Context context) {
        return InjectorUtils.getPrivateSharedPreference(context).getBoolean(DISPLAYED_AT_APP, false);
    }

    public static void setDisplayedPermissionAtApp(Context context) {
        InjectorUtils.getPrivateSharedPreference(context).edit().putBoolean(DISPLAYED_AT_APP, true).apply();
    }

    /** Explains that the permissions are off and offers the app's settings (result to the activity). */
    public static AlertDialog getPermanentlyRejectedPermissionString(Activity activity, String[] permissions, int requestCode,
                                                                     DialogInterface.OnClickListener onCancel) {
        return showSettingsDialog(activity, intent -> activity.startActivityForResult(intent, requestCode), onCancel);
    }

    /** As above, with the result going to the fragment. */
    public static AlertDialog getPermanentlyRejectedPermissionString(Activity activity, Fragment fragment, String[] permissions,
                                                                     int requestCode, DialogInterface.OnClickListener onCancel) {
        return showSettingsDialog(activity, intent -> fragment.startActivityForResult(intent, requestCode), onCancel);
    }

    /**
     * The two public overloads differ only in who starts the settings screen. That decides whether
     * onActivityResult with requestCode reaches the activity or the fragment.
     */
    private static AlertDialog showSettingsDialog(Activity activity, com.misalor.nuts.utils.functional.Consumer<Intent> start,
                                                  DialogInterface.OnClickListener onCancel) {
        // The positive button opens the details page of this app's own package, where the user can
        // turn the permission on.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.data_permission_rejected)
                .setPositiveButton(R.string.data_settings, (d, which) -> start.accept(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, onCancel)
                .create();
        // Shown here and also returned, so the caller can dismiss it.
        dialog.show();
        return dialog;
    }
}
