package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's configuration from the backend, kept in the private preferences.
 */
public class AppConfigurationRepository {
    private static final String KEY = "appConfiguration";

    private final Context context;
    private final SharedPreferences preferences;
    private final Gson gson = new Gson();
    private final MutableLiveData<AppConfiguration> configuration;

    public AppConfigurationRepository(Context context) {
        this.context = context;
        preferences = InjectorUtils.getPrivateSharedPreference(context);
        // It starts with the stored configuration, so observers have a value before any refresh
        // answers.
        configuration = new MutableLiveData<>(getAppConfigurationOrDefault());
    }

    /** The configuration received last; AppConfiguration.EMPTY before the first. */
    public AppConfiguration getAppConfigurationOrDefault() {
        String json = preferences.getString(KEY, null);
        // The whole object is stored as Gson JSON. A stored "null" also gives null here and falls
        // back to EMPTY.
        AppConfiguration stored = json == null ? null : gson.fromJson(json, AppConfiguration.class);
        return stored == null ? AppConfiguration.EMPTY : stored;
    }

    public LiveData<AppConfiguration> getConfigurationLiveData() {
        return configuration;
    }

    /** Asks the backend for the configuration and keeps what it answers. */
    public void refresh() {
        NetworkModule.getInstance(context).communicateSolnolia2().getAppConfiguration().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
                    // A null result keeps the configuration as it was.
                    if (result != null) {
                        save(gson.fromJson(result, AppConfiguration.class));
                    }
                } catch (IOException e) {
                    // keeps the configuration it has
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // keeps the configuration it has
            }
        });
    }

    void save(AppConfiguration appConfiguration) {
        // apply updates the preferences in memory at once, so getAppConfigurationOrDefault returns
        // the new value even before observers are told.
        preferences.edit().putString(KEY, gson.toJson(appConfiguration)).apply();
        // postValue works from any thread, so save does not depend on the thread it is called on.
        configuration.postValue(appConfiguration);
    }
}
