package com.lge.PosClusteringApi;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;

public class MyPlaceEngineAPI {

    /**
     * Data Type Definition
     *
     */
    // Location Information
    public class LocationInfo {
        /**
         * Ordinal of this location sample.
         */
        int sequence;
        Location location;

        /**
         * Formats the location as "sequence,lat,lon,accuracy", or "sequence,null" when there is no
         * location.
         */
        @Override
        public String toString() {
            return "" + sequence + ","
                    + (location == null ? "null" :
                    (
                            location.getLatitude() + ","
                                    + location.getLongitude() + ","
                                    + location.getAccuracy()
                    )
            );
        }


    };

    // ContentResolver
    private ContentResolver cr;

    // Default Constructor
    public MyPlaceEngineAPI (Context context)
    {
        // Only the resolver is kept, not the context.
        cr = context.getContentResolver();
    }

}
