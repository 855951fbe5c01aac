// Stand-in for Google Play services' maps (not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // This works at any time, while Play services fails until the maps library is initialized.
        return new BitmapDescriptor(bitmap);
    }
}
