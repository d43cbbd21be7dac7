// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator snapshot of the camera and view: the world is 256 dp wide at zoom 0 and doubles
 * with each zoom level; the camera target sits at the centre of the view less the map padding.
 * World coordinates run 0..1 from longitude -180 eastwards and from the north edge southwards.
 */
public final class Projection {
    private static final double EARTH_RADIUS = 6378137;
    private static final double MAX_SIN_LATITUDE = Math.sin(Math.toRadians(85.05112878));

    private final double targetX;
    private final double targetY;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    Projection(CameraPosition camera, int width, int height,
               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, float density) {
        targetX = worldX(camera.target);
        targetY = worldY(camera.target);
        worldSize = worldSize(camera.zoom, density);
        left = paddingLeft;
        top = paddingTop;
        right = width - paddingRight;
        bottom = height - paddingBottom;
        centerX = (left + right) / 2.0;
        centerY = (top + bottom) / 2.0;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - targetX;
        // The nearer copy of the world, so points across the 180th meridian stay close.
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location) - targetY;
        return new Point((int) Math.round(centerX + dx * worldSize), (int) Math.round(centerY + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(double x, double y) {
        return fromTargetOffset(x - centerX, y - centerY);
    }

    /** The point {@code dx}, {@code dy} pixels from the camera target on the screen. */
    LatLng fromTargetOffset(double dx, double dy) {
        return toLatLng(targetX + dx / worldSize, targetY + dy / worldSize);
    }

    /** The view less the map padding. */
    public VisibleRegion getVisibleRegion() {
        LatLng northWest = fromScreen(left, top);
        LatLng southEast = fromScreen(right, bottom);
        return new VisibleRegion(new LatLngBounds(new LatLng(southEast.latitude, northWest.longitude),
                new LatLng(northWest.latitude, southEast.longitude)));
    }

    /** Ground metres that one screen pixel spans at the given latitude. */
    double metresPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize;
    }

    static double worldSize(float zoom, float density) {
        return 256 * density * Math.pow(2, zoom);
    }

    static double worldX(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    static double worldY(LatLng location) {
        double sin = Math.max(-MAX_SIN_LATITUDE, Math.min(MAX_SIN_LATITUDE, Math.sin(Math.toRadians(location.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Latitude is clamped to the Mercator square, longitude wraps (LatLng does it). */
    static LatLng toLatLng(double x, double y) {
        double clampedY = Math.max(0, Math.min(1, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(2 * Math.PI * (0.5 - clampedY))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
