// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

/**
 * Options for GoogleMap.addGroundOverlay: an image centred on a position, its width in metres
 * (the height follows the image's aspect ratio). Defaults: opaque, z-index 0.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng location;
    float width;
    float transparency;
    float zIndex;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        this.location = location;
        this.width = width;
        return this;
    }

    /** 0 opaque to 1 invisible. */
    public GroundOverlayOptions transparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
