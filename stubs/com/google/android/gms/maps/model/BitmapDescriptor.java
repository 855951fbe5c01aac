// Stand-in for Google Play services' maps (not served here): a marker's image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The bitmap is public here, while Play services keeps a BitmapDescriptor opaque.
 */
public class BitmapDescriptor {

    public final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
