// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Moves the target, keeps the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG, latLng, null, 0, 0, 0);
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit into the map's view, less
     * the map padding and {@code padding} pixels on each side.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(CameraUpdate.NEW_LAT_LNG_BOUNDS, null, bounds, padding, 0, 0);
    }

    /** Moves the target by pixels on the screen (positive x right, positive y down). */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(CameraUpdate.SCROLL_BY, null, null, 0, xPixel, yPixel);
    }
}
