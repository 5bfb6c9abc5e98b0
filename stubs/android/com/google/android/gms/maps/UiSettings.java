/* Stand-in for the Google Maps SDK. */
package com.google.android.gms.maps;

public class UiSettings {
    private boolean mTilt, mZoomControls, mMyLocationButton;

    public void setTiltGesturesEnabled(boolean enabled) {
        mTilt = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }
}
