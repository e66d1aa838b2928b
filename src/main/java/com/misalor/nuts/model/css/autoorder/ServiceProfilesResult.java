package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Auto-order profiles of the user's devices. */
public class ServiceProfilesResult {
    /**
     * There is no initializer, so a missing key leaves this null rather than empty.
     */
    @SerializedName("profiles")
    public List<Profiles> profiles;
}
