// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

/**
 * Camera target and zoom (no tilt or bearing: the stand-in map is always flat and north-up).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.floatToIntBits(zoom) == Float.floatToIntBits(other.zoom);
    }

    @Override
    public int hashCode() {
        return 31 * target.hashCode() + Float.floatToIntBits(zoom);
    }
}
