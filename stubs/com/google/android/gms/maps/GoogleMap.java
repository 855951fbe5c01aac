// Stand-in for Google Play services' maps (not served here; a renderer is not rebuilt): keeps the
// camera position and the markers drawn in fields, so that a run can see what the app drew.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public final List<Marker> markers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 0);
    public boolean myLocationEnabled;
    private final UiSettings mUiSettings = new UiSettings();

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * This only sets a flag; Play services throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.position;
    }

    /**
     * The camera jumps at once here, while Play services animates the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public static class UiSettings {
        public boolean mapToolbarEnabled = true;

        public void setMapToolbarEnabled(boolean enabled) {
            mapToolbarEnabled = enabled;
        }
    }
}
