/*
 * Stand-in for Google's Places SDK (com.google.android.libraries.places, a Google service client
 * that Maven Central does not serve): the place search field. Instead of the Places service, the
 * text entered is looked up with the platform's android.location.Geocoder when the search key is
 * pressed; its first address becomes the chosen Place.
 */
package com.google.android.libraries.places.widget;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private EditText searchInput;
    private CharSequence hint;
    private CharSequence text;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        searchInput = new EditText(inflater.getContext());
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(hint);
        searchInput.setText(text);
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            search(view.getText().toString());
            return true;
        });
        return searchInput;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (searchInput != null) {
            searchInput.setText(text);
        }
    }

    /** The place chosen always carries its name and position, whatever fields are asked for. */
    public void setPlaceFields(List<Place.Field> placeFields) {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String query) {
        if (listener == null || TextUtils.isEmpty(query)) {
            return;
        }
        List<Address> addresses;
        try {
            // Only the first geocoder match is used; the Places widget instead lists predictions
            // for the user to pick from.
            addresses = new Geocoder(requireContext()).getFromLocationName(query, 1);
        } catch (IOException | IllegalArgumentException e) {
            listener.onError(new Status(CommonStatusCodes.NETWORK_ERROR, e.getMessage()));
            return;
        }
        if (addresses == null || addresses.isEmpty() || !addresses.get(0).hasLatitude()) {
            listener.onError(new Status(CommonStatusCodes.ERROR, "no place found for " + query));
            return;
        }
        Address address = addresses.get(0);
        // The typed text stands in when the address has no feature name.
        String name = address.getFeatureName() != null ? address.getFeatureName() : query;
        listener.onPlaceSelected(new Place(name, new LatLng(address.getLatitude(), address.getLongitude())));
    }
}
