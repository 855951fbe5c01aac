// Stand-in for Google Play services (not served here): receives fused location updates, which the
// stand-in takes straight from Android's LocationManager.
package com.google.android.gms.location;

/**
 * This extends Android's listener, so implementers need its provider callbacks too; Play services'
 * interface has only onLocationChanged.
 */
public interface LocationListener extends android.location.LocationListener {
}
