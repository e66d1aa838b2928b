package com.misalor.nuts.thingstv.smarttv;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lge.lms.common.ApiAvailability;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.Things;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsStatus;

import java.util.List;
import java.util.Locale;

/**
 * This class is Wrapper of the smart TV service.
 */
@SuppressWarnings("unused")
public class SmartTvServiceWrapper
{
    private static final String logTag = "SmartTvServiceWrapper";

    /**
     * Lazily created on the first getInstance call and kept for the life of the process.
     */
    private static SmartTvServiceWrapper instance;

    private Context context;

    /**
     * Only the context passed on the first call is kept; later calls return the same instance and
     * ignore their argument. Passing an Activity here keeps it referenced for as long as the
     * singleton lives.
     */
    public static synchronized SmartTvServiceWrapper getInstance(Context context)
    {
        if (instance == null) {
            instance = new SmartTvServiceWrapper();
            instance.setContext(context);
        }

        return instance;
    }

    private void setContext(Context context)
    {
        this.context = context;
    }

    /**
     * 서비스가 가능한지를 판단한다.
     *
     * @return {@code true} 서비스가 가능함
     */
    public boolean isServiceAvailable()
    {
        // 7 is the availability code reported when the services can be used
        int availability = ApiAvailability.getInstance().isServicesAvailable(context);
        // Any code other than 7 is logged together with its error string before false is returned.
        if (availability != 7) {
            String msg = ApiAvailability.getInstance().getErrorString(availability);
            Log.d(logTag, "Error message : " + msg);
        }
        return availability == 7;
    }

    /**
     * Each service type is added to the API options before the client is built. The built client
     * is handed to clientHandler, not returned.
     */
    protected void buildApiClient(ApiClientHandler clientHandler, String site, String language, int... serviceTypes)
    {
        Things.ApiOptions apiOptions = new Things.ApiOptions();
        for (int serviceType : serviceTypes) {
            Log.d(logTag, "service type : " + serviceType);
            apiOptions.addService(serviceType);
        }

        ApiClient.Builder builder = new ApiClient.Builder(context, clientHandler.connectionCallbacks, clientHandler.connectionFailListener);
        builder.addApi(Things.API, apiOptions);
        // Locale takes language first and country second, so here site becomes the language part
        // and language becomes the country part.
        builder.setUserLanguage(new Locale(site, language));
        clientHandler.setApiClient(builder.build());
    }

    /**
     * Returns null when there is no client, so callers must handle null as well as whatever the
     * Things API returns.
     */
    protected List<ThingsDevice> getDevices(ApiClient apiClient)
    {
        if (apiClient != null) {
            return Things.ThingsApi.getDevices(apiClient);
        }

        return null;
    }

    protected ThingsDevice getDevice(ApiClient apiClient, String uuid)
    {
        if (apiClient != null) {
            return Things.ThingsApi.getDevice(apiClient, uuid);
        }

        return null;
    }

    protected void startLocalDiscovery(ApiClient apiClient)
    {
        if (apiClient != null) {
            Things.ThingsApi.startLocalDiscovery(apiClient);
        }
    }

    protected void stopLocalDiscovery(ApiClient apiClient)
    {
        if (apiClient != null) {
            Things.ThingsApi.stopLocalDiscovery(apiClient);
        }
    }

    /**
     * True only when the API reports a non-null, non-empty array. A missing client or a null array
     * both count as not discovering.
     */
    protected boolean isLocalDiscovery(ApiClient apiClient)
    {
        if (apiClient != null) {
            int[] discovery = Things.ThingsApi.isLocalDiscovery(apiClient);
            return discovery != null && discovery.length != 0;
        }
        return false;
    }

    /**
     * With a null client nothing is called, so the callback is never invoked.
     */
    protected void registerDevice(Activity activity, ApiClient apiClient, String uuid, Things.ThingsApi.IResultCallback callback)
    {
        if (apiClient != null) {
            Things.ThingsApi.registerDevice(activity, apiClient, uuid, callback);
        }
    }

    protected void unregisterDevice(ApiClient apiClient, String uuid, Things.ThingsApi.IResultCallback callback)
    {
        if (apiClient != null) {
            Things.ThingsApi.unregisterDevice(apiClient, uuid, callback);
        }
    }

    /**
     * Throws NullPointerException on a null device, unlike the client-based methods, which
     * tolerate null.
     */
    protected boolean isRegisteredDevice(ThingsDevice device)
    {
        return device.isRegistered();
    }

    protected void control(ApiClient apiClient, String uuid, ThingsFeature.Feature feature, Things.ThingsApi.IResultCallback callback)
    {
        if (apiClient != null) {
            Things.ThingsApi.control(apiClient, uuid, feature, callback);
        }
    }

    protected ThingsStatus getThingsStatus(ApiClient apiClient)
    {
        if (apiClient != null) {
            return Things.ThingsApi.getStatus(apiClient);
        }

        return null;
    }

    protected void renameDevice(ApiClient apiClient, String uuid, String newName, Things.ThingsApi.IResultCallback callback)
    {
        if (apiClient != null) {
            Things.ThingsApi.renameDevice(apiClient, uuid, newName, callback);
        }
    }
}
