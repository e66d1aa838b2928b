/*
 * Stand-in for Google's Places SDK (com.google.android.libraries.places, not served by Maven
 * Central): told the place chosen in the search field, or why none was found.
 */
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
