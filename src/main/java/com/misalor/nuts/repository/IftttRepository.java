package com.misalor.nuts.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.model.RuleResult;
import com.misalor.nuts.network.NetworkModule;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A home's automation rules (modes) from the backend.
 */
public class IftttRepository {
    private final Context context;

    public IftttRepository(Context context) {
        this.context = context;
    }

    /** The rules of the home of that kind ("all" ...) and state ("true": enabled); no value when the call fails. */
    public LiveData<RuleResult> getRuleList(String homeId, String type, String enabled) {
        // Each call makes a new LiveData, which gets at most one value.
        MutableLiveData<RuleResult> rules = new MutableLiveData<>();
        NetworkModule.getInstance(context).communicateSolnolia2().getRuleList(homeId, type, enabled)
                .enqueue(new Callback<RuleResult>() {
                    @Override
                    public void onResponse(Call<RuleResult> call, Response<RuleResult> response) {
                        // An HTTP error or an empty body posts nothing, as a failure does, so
                        // observers see no value in either case.
                        if (response.isSuccessful() && response.body() != null) {
                            rules.postValue(response.body());
                        }
                    }

                    @Override
                    public void onFailure(Call<RuleResult> call, Throwable t) {
                        // no rules to show
                    }
                });
        return rules;
    }
}
