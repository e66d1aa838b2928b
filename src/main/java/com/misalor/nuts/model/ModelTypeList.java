package com.misalor.nuts.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's model-type list: "category" holds the list as a JSON array text.
 */
public class ModelTypeList {
    @SerializedName("resultCode")
    private String resultCode;
    @SerializedName("result")
    private Result result;

    public String getResultCode() {
        return resultCode;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        /**
         * This is a string, not an array: the JSON array arrives as text and must be parsed again
         * before use.
         */
        @SerializedName("category")
        private String category;

        public String getCategory() {
            return category;
        }
    }
}
