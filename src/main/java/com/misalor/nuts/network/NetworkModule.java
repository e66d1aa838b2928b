package com.misalor.nuts.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit clients of the backend. The server's address is read at each call from the server
 * setting (ServerModeRepository.getServerUrl); a call fails with an IOException while none is set.
 */
public class NetworkModule {
    /** Stands for the configured server in the clients; every request is re-pointed before it leaves. */
    private static final String PLACEHOLDER_URL = "http://server.invalid/";

    /**
     * There is one per process; getInstance creates it under the class lock.
     */
    private static NetworkModule instance;

    private final ServerModeRepository serverModeRepository;
    /**
     * All Solnolia interfaces share this client. Every other server type gets a fresh client on
     * each create call.
     */
    private final OkHttpClient solnoliaClient;
    private INetworkModule_1 solnolia1;
    private INetworkModule solnolia2;

    private NetworkModule(Context context) {
        // The address is read through the repository, so a changed server setting applies on the
        // next request without rebuilding any client.
        serverModeRepository = InjectorUtils.getServerModeRepository(context);
        solnoliaClient = client(ServerType.SOLNOLIA_SERVER);
    }

    public static synchronized NetworkModule getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so an Activity passed in is not held beyond
            // its lifetime.
            instance = new NetworkModule(context.getApplicationContext());
        }
        return instance;
    }

    /** A client whose requests go to the address set for the server type. */
    public OkHttpClient client(ServerType type) {
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            String url = serverModeRepository.getServerUrl(type);
            // HttpUrl.parse returns null for a malformed address, which then fails the same way as
            // an empty one.
            HttpUrl base = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
            if (base == null) {
                // An IOException reaches Retrofit's onFailure rather than crashing the calling
                // thread.
                throw new IOException("no address set for the " + type.getValue() + " server");
            }
            Request request = chain.request();
            // Only scheme, host and port come from the setting. The path and query stay as
            // Retrofit built them, so any path in the configured address is dropped.
            HttpUrl.Builder target = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port());
            return chain.proceed(request.newBuilder().url(target.build()).build());
        }).build();
    }

    /** Callbacks run on the main thread, as Retrofit hands them on Android (it can't tell so under Robolectric). */
    public <T> T create(Class<T> api, ServerType type) {
        // The placeholder only meets Retrofit's need for a base URL; the interceptor swaps its
        // host on every request.
        return new Retrofit.Builder().baseUrl(PLACEHOLDER_URL)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .client(type == ServerType.SOLNOLIA_SERVER ? solnoliaClient : client(type))
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(api);
    }

    /**
     * Made lazily once and then reused. Being synchronized, two threads always get the same
     * instance.
     */
    public synchronized INetworkModule_1 communicateSolnolia1() {
        if (solnolia1 == null) {
            solnolia1 = create(INetworkModule_1.class, ServerType.SOLNOLIA_SERVER);
        }
        return solnolia1;
    }

    public synchronized INetworkModule communicateSolnolia2() {
        if (solnolia2 == null) {
            solnolia2 = create(INetworkModule.class, ServerType.SOLNOLIA_SERVER);
        }
        return solnolia2;
    }
}
