package com.lge.lms.common.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.common.CLog;
import com.lge.lms.common.ApiAvailability;
import com.lge.lms.common.ConnectionResult;
import com.lge.lms.serviceapi.IThingsService;
import com.lge.lms.things.Things;

import java.util.Locale;
import java.util.UUID;

/**
 * A client's connection to the lms service (com.lge.lms.LmsService): connect binds to it and
 * gives the things service that the Things API calls. The status values are those of
 * getClientStatus.
 */
public class ApiClient {
    public static final String TAG = "ApiClient";
    public static final String SERVICE_CLASS = "com.lge.lms.LmsService";

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_SUSPENDED = 1;
    public static final int STATUS_CONNECTING = 2;
    public static final int STATUS_CONNECTED = 3;
    public static final int STATUS_FAILED = 4;

    public interface ConnectionCallbacks {
        void onConnected(ApiClient apiClient);

        void onConnectionSuspended(ApiClient apiClient, int cause);

        void onDisconnected(ApiClient apiClient);
    }

    public interface OnConnectionFailListener {
        void onConnectionFailed(ApiClient apiClient, ConnectionResult result);
    }

    private final Context mContext;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailListener mConnectionFailListener;
    private final Things.ApiOptions mThingsOptions;
    private volatile Locale mUserLanguage;
    /**
     * A new random id for each client instance.
     */
    private final String mId = UUID.randomUUID().toString();
    private volatile int mStatus = STATUS_DISCONNECTED;
    private volatile IThingsService mThingsService = null;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mThingsService = IThingsService.Stub.asInterface(service);
            // A null interface ends as BIND_FAILED, and onConnected is not sent.
            if (mThingsService == null) {
                fail(ConnectionResult.BIND_FAILED);
                return;
            }
            // The language goes out before the status turns CONNECTED, so the service already
            // answers in it for calls made inside onConnected.
            sendUserLanguage(mThingsService);
            // This is set before onConnected runs, so isConnected and getThingsService already
            // work inside that callback.
            mStatus = STATUS_CONNECTED;
            if (mConnectionCallbacks != null) mConnectionCallbacks.onConnected(ApiClient.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android keeps the binding after the service's process dies and may call
            // onServiceConnected again later. The cause passed is always 0.
            mThingsService = null;
            mStatus = STATUS_SUSPENDED;
            if (mConnectionCallbacks != null) mConnectionCallbacks.onConnectionSuspended(ApiClient.this, 0);
        }
    };

    private ApiClient(Builder builder) {
        mContext = builder.mContext;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailListener = builder.mConnectionFailListener;
        mThingsOptions = builder.mThingsOptions;
        mUserLanguage = builder.mUserLanguage;
    }

    public String getId() {
        return mId;
    }

    public int getClientStatus() {
        return mStatus;
    }

    public boolean isConnected() {
        // Both are checked because the status and the service reference are written separately.
        return mStatus == STATUS_CONNECTED && mThingsService != null;
    }

    /** The things service while connected, else null. */
    public IThingsService getThingsService() {
        return isConnected() ? mThingsService : null;
    }

    /** The language the service answers in; sent at once while connected, else on connect. */
    public void setUserLanguage(Locale locale) {
        mUserLanguage = locale;
        IThingsService service = getThingsService();
        if (service != null) sendUserLanguage(service);
    }

    private void sendUserLanguage(IThingsService service) {
        // The field is read once, so a concurrent setUserLanguage can't change the locale between
        // the check and the call. A null locale sends nothing.
        Locale locale = mUserLanguage;
        if (locale == null) return;
        try {
            service.setUserLanguage(locale.getLanguage(), locale.getCountry(), locale.getVariant());
        } catch (RemoteException e) {
            CLog.exception(TAG, e);
        }
    }

    public Things.ApiOptions getThingsOptions() {
        return mThingsOptions;
    }

    public void connect() {
        // A second connect while connecting or connected does nothing. From any other status a new
        // bind starts.
        if (mStatus == STATUS_CONNECTED || mStatus == STATUS_CONNECTING) {
            return;
        }
        int availability = ApiAvailability.getInstance().isServicesAvailable(mContext);
        // The availability code itself goes to the fail listener, and nothing is bound.
        if (availability != ConnectionResult.SUCCESS) {
            fail(availability);
            return;
        }
        mStatus = STATUS_CONNECTING;
        Intent intent = new Intent().setComponent(new ComponentName(mContext, SERVICE_CLASS));
        if (mThingsOptions != null) {
            intent.putExtra(Things.EXTRA_SERVICE_TYPES, mThingsOptions.getServices());
        }
        boolean bound = false;
        try {
            bound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            CLog.exception(TAG, e);
        }
        // A failed or refused bind can still leave the connection registered, so it is unbound
        // here. unbindService throws IllegalArgumentException when nothing is registered, which is
        // logged.
        if (!bound) {
            try {
                mContext.unbindService(mServiceConnection);
            } catch (IllegalArgumentException e) {
                CLog.exception(TAG, e);
            }
            fail(ConnectionResult.BIND_FAILED);
        }
    }

    public void disconnect() {
        // A second disconnect returns here, so onDisconnected is sent once.
        if (mStatus == STATUS_DISCONNECTED || mStatus == STATUS_FAILED) {
            return;
        }
        // unbindService does not call onServiceDisconnected, so the state is reset here.
        mContext.unbindService(mServiceConnection);
        mThingsService = null;
        mStatus = STATUS_DISCONNECTED;
        if (mConnectionCallbacks != null) mConnectionCallbacks.onDisconnected(this);
    }

    private void fail(int errorCode) {
        mStatus = STATUS_FAILED;
        if (mConnectionFailListener != null) {
            mConnectionFailListener.onConnectionFailed(this, new ConnectionResult(errorCode));
        }
    }

    public static class Builder {
        private final Context mContext;
        private final ConnectionCallbacks mConnectionCallbacks;
        private final OnConnectionFailListener mConnectionFailListener;
        private Things.ApiOptions mThingsOptions = null;
        private Locale mUserLanguage = null;

        public Builder(Context context, ConnectionCallbacks connectionCallbacks,
                OnConnectionFailListener connectionFailListener) {
            // The application context keeps an Activity from being held by the client. A null
            // context throws.
            mContext = context.getApplicationContext();
            mConnectionCallbacks = connectionCallbacks;
            mConnectionFailListener = connectionFailListener;
        }

        /** Things.API with the service types the client works with. */
        public Builder addApi(String api, Things.ApiOptions options) {
            // Other API names are ignored, and a later call for Things.API replaces the options.
            if (Things.API.equals(api)) mThingsOptions = options;
            return this;
        }

        public Builder setUserLanguage(Locale locale) {
            mUserLanguage = locale;
            return this;
        }

        public ApiClient build() {
            return new ApiClient(this);
        }
    }
}
