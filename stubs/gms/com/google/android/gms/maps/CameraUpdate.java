// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory. GoogleMap works out the new camera when the move is
 * applied, from the camera and view size at that time.
 */
public final class CameraUpdate {
    static final int NEW_LAT_LNG = 0;
    static final int NEW_LAT_LNG_BOUNDS = 1;
    static final int SCROLL_BY = 2;

    final int kind;
    final LatLng latLng;
    final LatLngBounds bounds;
    final int padding;
    final float xPixel;
    final float yPixel;

    CameraUpdate(int kind, LatLng latLng, LatLngBounds bounds, int padding, float xPixel, float yPixel) {
        this.kind = kind;
        this.latLng = latLng;
        this.bounds = bounds;
        this.padding = padding;
        this.xPixel = xPixel;
        this.yPixel = yPixel;
    }
}
