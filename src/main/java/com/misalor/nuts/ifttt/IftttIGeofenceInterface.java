package com.misalor.nuts.ifttt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.model.RuleResult;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * The geofences of the IFTTT rules (modes) marked "geofence": one around the current home's
 * location per rule, registered with Play services' geofencing client, whose transitions are
 * broadcast as ACTION_GEOFENCE_TRANSITION. The ids registered last are kept in the private
 * preferences, so that they can be listed and registered again (recoveryGeofence).
 */
public class IftttIGeofenceInterface {
    public static final String ACTION_GEOFENCE_TRANSITION = "com.misalor.nuts.ifttt.GEOFENCE_TRANSITION";
    static final String PREF_GEOFENCE_IDS = "IFTTT_GEOFENCE_IDS";
    static final float GEOFENCE_RADIUS_METERS = 200f;

    private final Context context;
    private RuleResult pendingRecovery;

    public IftttIGeofenceInterface(Context context, Activity activity) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return InjectorUtils.getPrivateSharedPreference(context);
    }

    /** The ids (rule ids) of the geofences registered last. */
    public List<String> getGeofenceDBList() {
        List<String> ids = new ArrayList<>(preferences().getStringSet(PREF_GEOFENCE_IDS, Collections.emptySet()));
        Timber.d("registered geofences: %s", ids);
        return ids;
    }

    /** The rules of the result that use a geofence. */
    public List<RuleResult.Rule> geofenceListForRuleContent(RuleResult result) {
        List<RuleResult.Rule> rules = new ArrayList<>();
        if (result != null && result.result != null && result.result.rules != null) {
            for (RuleResult.Rule rule : result.result.rules) {
                if (rule.geofence && !TextUtils.isEmpty(rule.ruleId)) {
                    rules.add(rule);
                }
            }
        }
        return rules;
    }

    /** Whether the location permissions are granted; when not and request is set, asks for them. */
    public boolean checkGeofencePermission(Activity activity, int requestCode, boolean request) {
        boolean granted = PermissionUtils.areAllPermissionsGranted(activity, PermissionUtils.LOCATION_PERMISSIONS);
        if (!granted && request) {
            PermissionUtils.requestPermission(activity, PermissionUtils.LOCATION_PERMISSIONS, requestCode);
        }
        return granted;
    }

    /**
     * Registers the geofences of the result's rules around the current home (its "lat,lng").
     * Without the location permissions the result is kept and registered once they are granted.
     * Reads the database: call it off the main thread.
     */
    @SuppressLint("MissingPermission")
    public void recoveryGeofence(RuleResult result) {
        List<RuleResult.Rule> rules = geofenceListForRuleContent(result);
        if (rules.isEmpty()) {
            List<String> registered = getGeofenceDBList();
            if (!registered.isEmpty()) {
                LocationServices.getGeofencingClient(context).removeGeofences(registered)
                        .addOnSuccessListener(unused -> preferences().edit().remove(PREF_GEOFENCE_IDS).apply())
                        .addOnFailureListener(e -> Timber.w(e, "geofences not removed"));
            }
            return;
        }
        if (!PermissionUtils.areAllPermissionsGranted(context, PermissionUtils.LOCATION_PERMISSIONS)) {
            pendingRecovery = result;
            return;
        }
        pendingRecovery = null;
        HomeInfo home = InjectorUtils.getHomeInfoRepository(context).getCurrentHomeInfo();
        String[] latLng = home == null || home.homeLatLng == null ? new String[0] : home.homeLatLng.split(",");
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(latLng[0]);
            longitude = Double.parseDouble(latLng[1]);
        } catch (RuntimeException e) {
            Timber.w("no home location for the geofences");
            return;
        }
        GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        Set<String> ids = new HashSet<>();
        for (RuleResult.Rule rule : rules) {
            request.addGeofence(new Geofence.Builder()
                    .setRequestId(rule.ruleId)
                    .setCircularRegion(latitude, longitude, GEOFENCE_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
            ids.add(rule.ruleId);
        }
        Intent transition = new Intent(ACTION_GEOFENCE_TRANSITION).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, transition,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        GeofencingClient client = LocationServices.getGeofencingClient(context);
        List<String> stale = getGeofenceDBList();
        stale.removeAll(ids);
        Task<Void> removal = stale.isEmpty() ? Tasks.forResult(null) : client.removeGeofences(stale);
        removal.addOnCompleteListener(done -> client.addGeofences(request.build(), pendingIntent)
                .addOnSuccessListener(unused -> {
                    Set<String> stored = new HashSet<>(ids);
                    if (!done.isSuccessful()) {
                        stored.addAll(stale);
                    }
                    preferences().edit().putStringSet(PREF_GEOFENCE_IDS, stored).apply();
                })
                .addOnFailureListener(e -> Timber.w(e, "geofences not registered")));
    }

    private void recoverPending() {
        RuleResult pending = pendingRecovery;
        if (pending != null && PermissionUtils.areAllPermissionsGranted(context, PermissionUtils.LOCATION_PERMISSIONS)) {
            AsyncTask.execute(() -> recoveryGeofence(pending));
        }
    }

    /** Back from the system settings: registers what waited for the permissions. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        recoverPending();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        recoverPending();
    }
}
