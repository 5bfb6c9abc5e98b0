/* Stand-in for the Google Maps SDK: the app only sets these, so nothing is kept. */
package com.google.android.gms.maps;

public class UiSettings {
    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
