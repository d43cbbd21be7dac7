// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle. When southwest.longitude > northeast.longitude the bounds cross
 * the 180th meridian. Equality is by value.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unlike the real LatLngBounds, which throws IllegalArgumentException when the southwest
     * latitude exceeds the northeast latitude, this stub accepts any pair of corners without
     * checking.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(point.longitude);
    }

    private boolean containsLongitude(double longitude) {
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= longitude && longitude <= northeast.longitude;
        }
        return southwest.longitude <= longitude || longitude <= northeast.longitude;
    }

    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        if (southwest.longitude > east) {
            east += 360;
        }
        return new LatLng(latitude, (southwest.longitude + east) / 2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLngBounds)) {
            return false;
        }
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }
}
