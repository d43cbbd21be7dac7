// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * An image laid on the stand-in map, centred on its position, width in metres. It keeps what is
 * set on it.
 */
public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;
    private final Runnable onChange;
    private volatile float width;
    private volatile BitmapDescriptor image;
    private volatile LatLng position;
    private volatile float transparency;
    private volatile float zIndex;

    /**
     * Stand-in only: made by GoogleMap.addGroundOverlay. The overlay removes itself from
     * {@code owner} and runs {@code onChange} after each change (the map redraws).
     */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.image = options.image;
        this.position = options.location;
        this.width = options.width;
        this.transparency = options.transparency;
        this.zIndex = options.zIndex;
    }

    /**
     * Stand-in only (the real overlay can't give its image back): the image as last set, for
     * drawing and for reading the map's state.
     */
    public BitmapDescriptor getImage() {
        return image;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    /** In metres. */
    public float getWidth() {
        return width;
    }

    /** Width in metres; the height keeps the image's aspect ratio. */
    public void setDimensions(float width) {
        this.width = width;
        onChange.run();
    }

    public float getTransparency() {
        return transparency;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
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
