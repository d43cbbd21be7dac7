// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A circle on the stand-in map (radius in metres, stroke width in pixels). It keeps what is set on
 * it.
 */
public final class Circle {
    private final Collection<Circle> owner;
    private final Runnable onChange;
    private volatile double radius;
    private volatile LatLng center;
    private volatile float strokeWidth;
    private volatile int strokeColor;
    private volatile int fillColor;
    private volatile float zIndex;

    /**
     * Stand-in only: made by GoogleMap.addCircle. The circle removes itself from {@code owner}
     * and runs {@code onChange} after each change (the map redraws).
     */
    public Circle(CircleOptions options, Collection<Circle> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.zIndex = options.zIndex;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        onChange.run();
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        onChange.run();
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
        onChange.run();
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        onChange.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.run();
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
