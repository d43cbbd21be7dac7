/*
 * Checks the geodesy helpers in Utils against known distances around a point at 52.5° N, 13.4° E:
 * ellipsoid distance, a metre offset turned into degrees, square bounds around a centre, and the
 * bounds of a list of points.
 */
package com.selnerix.lyke.utils;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static final LatLng BERLIN = new LatLng(52.5, 13.4);

    @Test
    public void distanceIsOnTheEllipsoid() {
        // One degree of longitude on the equator of WGS84.
        assertEquals(111319.49, Utils.getDistanceBetweenLatLng(new LatLng(0, 0), new LatLng(0, 1)), 0.5);
        assertEquals(0, Utils.getDistanceBetweenLatLng(BERLIN, BERLIN), 0);
    }

    @Test
    public void offsetMovesThePointTheGivenDistance() {
        // The longitude step exceeds the latitude step because a degree of longitude shrinks with
        // cos(latitude): 7.19e-4 / cos 52.5° ≈ 7.19e-4 / 0.609 ≈ 1.18e-3.
        double lat = Utils.calculateLatLngOffset(BERLIN, true, 80, 1, 0.01f);
        double lng = Utils.calculateLatLngOffset(BERLIN, false, 80, 1, 0.01f);
        assertEquals(7.19e-4, lat, 0.01e-4);
        assertEquals(1.18e-3, lng, 0.01e-3);
        // Moving by each offset alone lands 80 m from the start, to within 1 cm.
        assertEquals(80, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(52.5 + lat, 13.4)), 0.01);
        assertEquals(80, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(52.5, 13.4 + lng)), 0.01);
        assertEquals(320, Utils.getDistanceBetweenLatLng(BERLIN,
                new LatLng(52.5, 13.4 + Utils.calculateLatLngOffset(BERLIN, false, 320, 1, 0.1f))), 0.1);
    }

    @Test
    public void boundsWithCenterHaveEdgesTheRadiusAway() {
        // Each edge is measured along the centre's own meridian or parallel, so it must lie 500 m
        // away to within 5 cm.
        LatLngBounds bounds = Utils.calculateBoundsWithCenter(BERLIN, 500f);
        assertEquals(500, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(bounds.northeast.latitude, 13.4)), 0.05);
        assertEquals(500, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(bounds.southwest.latitude, 13.4)), 0.05);
        assertEquals(500, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(52.5, bounds.northeast.longitude)), 0.05);
        assertEquals(500, Utils.getDistanceBetweenLatLng(BERLIN, new LatLng(52.5, bounds.southwest.longitude)), 0.05);
    }

    @Test
    public void boundsFromPointsAreTheSmallestHoldingAll() {
        // Southwest and northeast take their latitude and longitude from different points; a
        // single point gives bounds with both corners on it.
        LatLngBounds bounds = Utils.calculateLatLngBoundsFromPoints(Arrays.asList(
                new LatLng(52.51, 13.39), new LatLng(52.49, 13.42), new LatLng(52.50, 13.40)));
        assertEquals(new LatLng(52.49, 13.39), bounds.southwest);
        assertEquals(new LatLng(52.51, 13.42), bounds.northeast);
        LatLngBounds single = Utils.calculateLatLngBoundsFromPoints(Arrays.asList(BERLIN));
        assertEquals(BERLIN, single.southwest);
        assertEquals(BERLIN, single.northeast);
    }
}
