/* Stand-in for the Google Maps SDK. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

/** Shows a plain view; a tap on it reports the LatLng under it, worked out from the camera. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mMap));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A blank view replaces the SDK's drawn map.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        // Only a lift counts as a tap, and drags never pan the camera, unlike the SDK.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CameraUpdate camera = mMap.getCameraPosition();
                // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level
                double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom) * v.getResources().getDisplayMetrics().density);
                double east = (event.getX() - v.getWidth() / 2f) * degreesPerPixel;
                double south = (event.getY() - v.getHeight() / 2f) * degreesPerPixel * Math.cos(Math.toRadians(camera.target.latitude));
                mMap.click(new LatLng(camera.target.latitude - south, camera.target.longitude + east));
            }
            return true;
        });
        return view;
    }
}
