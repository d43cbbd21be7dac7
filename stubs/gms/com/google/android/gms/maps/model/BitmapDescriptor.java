// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Holds the image of a marker or ground overlay.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Stand-in only (the real descriptor is opaque): lets the stand-in map draw the image.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
