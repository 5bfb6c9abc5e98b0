/* Stand-in for the Google Maps SDK. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions mOptions;
    private final List<Marker> mMapMarkers;

    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        mOptions = options;
        mMapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        // Options are read live; SDK markers ignore later option changes.
        return mOptions.position;
    }

    public String getTitle() {
        return mOptions.title;
    }

    public String getSnippet() {
        return mOptions.snippet;
    }

    public void remove() {
        mMapMarkers.remove(this);
    }
}
