package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A supply of a device (filter, detergent ...) and how the app shows and edits its amounts. */
public class Disposables {
    @SerializedName("type")
    private String type;
    @SerializedName("partsNoIdList")
    private List<String> partsNoIdList;
    @SerializedName("disposalUxInfo")
    private DisposalUxInfo disposalUxInfo;

    public String getType() {
        return type;
    }

    /**
     * Writes the "type" field, the same key that getType reads.
     */
    public void setDisposableType(String type) {
        this.type = type;
    }

    public List<String> getPartsNoIdList() {
        return partsNoIdList;
    }

    public DisposalUxInfo getDisposalUxInfo() {
        return disposalUxInfo;
    }

    public static class DisposalUxInfo {
        @SerializedName("disposalUnit")
        public String disposalUnit;
        @SerializedName("thresholdInfo")
        public ThresholdInfo thresholdInfo;
        @SerializedName("remainingInfo")
        public RemainingInfo remainingInfo;

        /** The choices of the order threshold: defaultValue, defaultValue + step ... up to max. */
        public static class ThresholdInfo {
            /**
             * A primitive, so a missing key reads as false.
             */
            @SerializedName("isDecimal")
            public boolean isDecimal;
            @SerializedName("values")
            public Values values;
        }

        /** The range of the remaining amount. */
        public static class RemainingInfo {
            @SerializedName("values")
            public Values values;
        }

        /**
         * These are primitive floats, so a missing key reads as 0. Check step before stepping
         * through the range.
         */
        public static class Values {
            /**
             * Example: defaultValue 10, step 5 and max 25 give the choices 10, 15, 20 and 25.
             */
            @SerializedName("defaultValue")
            public float defaultValue;
            @SerializedName("step")
            public float step;
            @SerializedName("min")
            public float min;
            @SerializedName("max")
            public float max;
        }
    }
}
