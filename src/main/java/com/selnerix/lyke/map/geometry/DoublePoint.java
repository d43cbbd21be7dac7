package com.selnerix.lyke.map.geometry;

import com.google.maps.android.geometry.Point;

/**
 * A point of the projected map plane, where SphericalMercatorProjection(1) spans 0 to 1 on both
 * axes. It is a maps-utils Point, so code that keeps projections in Points takes it as well.
 */
public class DoublePoint extends Point {

    public DoublePoint(double x, double y) {
        super(x, y);
    }
}
