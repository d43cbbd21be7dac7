// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Options for GoogleMap.addCircle, with the real defaults: 10 px black stroke, no fill, z-index 0.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth = 10f;
    int strokeColor = Color.BLACK;
    int fillColor = Color.TRANSPARENT;
    float zIndex;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** In metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }
}
