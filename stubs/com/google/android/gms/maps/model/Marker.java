// Stand-in for Google Play services' maps (not served here): a marker drawn on the map.
package com.google.android.gms.maps.model;

public class Marker {

    public final BitmapDescriptor icon;
    public final LatLng position;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        icon = options.icon;
        position = options.position;
    }

    public void showInfoWindow() {
        // This only records the call; Play services opens the info window on the map.
        infoWindowShown = true;
    }
}
