package com.selnerix.lyke.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.geometry.Point;
import com.parse.ParseGeoPoint;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.cluster.LykeClusterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry, conversion and drawing helpers.
 */
public class Utils {

    /**
     * Metres in one degree of latitude, and of longitude at the equator, used for the first guess.
     */
    private static final double METERS_PER_DEGREE = 111195;
    private static final int MAX_OFFSET_ITERATIONS = 100;
    private static final float BOUNDS_TOLERANCE = 0.01f;

    private Utils() {
    }

    /**
     * Degrees to add to the latitude (latitude true) or the longitude of origin so that the moved
     * point lies meters away from it, within tolerance metres, as measured by
     * getDistanceBetweenLatLng. At (52.5, 13.4) 1 m gives about 9.0e-6 degrees of latitude or
     * 1.48e-5 of longitude.
     * @param step the first upper bracket in degrees; it is doubled until it reaches meters.
     */
    public static double calculateLatLngOffset(LatLng origin, boolean latitude, double meters, double step, float tolerance) {
        if (meters <= 0) {
            return 0;
        }
        double low = 0;
        double high = step;
        while (offsetDistance(origin, latitude, high) < meters) {
            low = high;
            high *= 2;
        }
        double offset = latitude ? meters / METERS_PER_DEGREE
                : meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(origin.latitude)));
        for (int i = 0; i < MAX_OFFSET_ITERATIONS; i++) {
            if (!(offset > low && offset < high)) {
                offset = (low + high) / 2;
            }
            double distance = offsetDistance(origin, latitude, offset);
            if (Math.abs(distance - meters) <= tolerance) {
                break;
            }
            if (distance < meters) {
                low = offset;
            } else {
                high = offset;
            }
            // Distance grows almost linearly with a small offset, so scaling converges fast; the
            // bracket catches a step that overshoots.
            offset = distance > 0 ? offset * meters / distance : (low + high) / 2;
        }
        return offset;
    }

    private static float offsetDistance(LatLng origin, boolean latitude, double offset) {
        LatLng moved = latitude ? new LatLng(origin.latitude + offset, origin.longitude)
                : new LatLng(origin.latitude, origin.longitude + offset);
        return getDistanceBetweenLatLng(origin, moved);
    }

    /**
     * A square around center whose edges lie radius metres north, south, east and west of it.
     */
    public static LatLngBounds calculateBoundsWithCenter(LatLng center, float radius) {
        double latOffset = calculateLatLngOffset(center, true, radius, 1, BOUNDS_TOLERANCE);
        double lngOffset = calculateLatLngOffset(center, false, radius, 1, BOUNDS_TOLERANCE);
        return new LatLngBounds(
                new LatLng(center.latitude - latOffset, center.longitude - lngOffset),
                new LatLng(center.latitude + latOffset, center.longitude + lngOffset));
    }

    /**
     * The smallest bounds holding every point; the list must hold at least one.
     */
    public static LatLngBounds calculateLatLngBoundsFromPoints(List<LatLng> points) {
        double minLat = Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        for (LatLng point : points) {
            minLat = Math.min(minLat, point.latitude);
            minLng = Math.min(minLng, point.longitude);
            maxLat = Math.max(maxLat, point.latitude);
            maxLng = Math.max(maxLng, point.longitude);
        }
        return new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
    }

    public static double distanceSquared(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    public static BitmapDescriptor getCircleBitmapDescriptor(int size, int color) {
        return getCircleBitmapDescriptor(size, color, 0, color);
    }

    /**
     * A size x size disc in fillColor touching the edges, with a ring borderWidth pixels wide in
     * borderColor (none for 0); the corners stay transparent.
     */
    public static BitmapDescriptor getCircleBitmapDescriptor(int size, int fillColor, int borderWidth, int borderColor) {
        size = Math.max(size, 1);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawCircle(center, center, center, paint);

        if (borderWidth > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawCircle(center, center, center - borderWidth / 2f, paint);
        }
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Distance in metres on the WGS84 ellipsoid.
     */
    public static float getDistanceBetweenLatLng(LatLng from, LatLng to) {
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }

    public static LatLng getLatLngFromLocation(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static Location getLocationFromLatLng(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    public static LatLng getLatLngFromParseGeoPoint(ParseGeoPoint geoPoint) {
        if (geoPoint == null) {
            return null;
        }
        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }

    public static ParseGeoPoint getParseGeoPointFromLatLng(LatLng latLng) {
        if (latLng == null) {
            return null;
        }
        return new ParseGeoPoint(latLng.latitude, latLng.longitude);
    }

    /**
     * One item per like and one per dislike of each place, at the place's location, tagged with
     * the place's hash code.
     */
    public static List<LykeClusterItem> getLykeClusterItemsFromPlaces(List<? extends Place> places) {
        List<LykeClusterItem> items = new ArrayList<>();
        for (Place place : places) {
            for (int i = 0; i < place.getLikes(); i++) {
                items.add(new LykeClusterItem(place.getLocation(), true, place.hashCode()));
            }
            for (int i = 0; i < place.getDislikes(); i++) {
                items.add(new LykeClusterItem(place.getLocation(), false, place.hashCode()));
            }
        }
        return items;
    }

    /**
     * The view drawn into a bitmap of its size, or null while it has no size.
     */
    public static Bitmap getViewScreenShot(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
