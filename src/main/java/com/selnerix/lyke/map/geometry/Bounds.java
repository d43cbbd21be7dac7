package com.selnerix.lyke.map.geometry;

/**
 * An axis-aligned box of the projected map plane; its edges count as inside.
 */
public class Bounds extends com.google.maps.android.geometry.Bounds {

    /**
     * The x range comes first: (minX, maxX, minY, maxY).
     */
    public Bounds(double minX, double maxX, double minY, double maxY) {
        super(minX, maxX, minY, maxY);
    }
}
