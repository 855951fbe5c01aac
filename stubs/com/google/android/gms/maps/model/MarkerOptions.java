// Stand-in for Google Play services' maps (not served here): what a marker is drawn with.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    BitmapDescriptor icon;
    LatLng position;
    /**
     * The anchor defaults to 0,0 here, not to Play services' 0.5,1.
     */
    float anchorU;
    float anchorV;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }
}
