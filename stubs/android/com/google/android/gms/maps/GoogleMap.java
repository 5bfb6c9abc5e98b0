/* Stand-in for the Google Maps SDK. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the camera, the markers, the click listener and the my-location flag. */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCamera = CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 2);
    private OnMapClickListener mClickListener;
    private boolean mMyLocationEnabled;

    public UiSettings getUiSettings() {
        return new UiSettings();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    void click(LatLng latLng) {
        if (mClickListener != null) {
            mClickListener.onMapClick(latLng);
        }
    }

    /**
     * Moves the camera at once, whereas the SDK animates over time.
     */
    public void animateCamera(CameraUpdate update) {
        mCamera = update;
    }

    /** The camera's target and zoom (the stand-in has no separate CameraPosition). */
    public CameraUpdate getCameraPosition() {
        return mCamera;
    }

    /**
     * Does no permission check, unlike the SDK, which throws SecurityException without location
     * permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }
}
