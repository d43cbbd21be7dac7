// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * A marker on the stand-in map. It keeps what is set on it; equality is identity, as in the real
 * class.
 */
public final class Marker {
    private final Collection<Marker> owner;
    private final Runnable onChange;
    private final LatLng position;
    private final String title;
    private final float anchorU;
    private final float anchorV;
    private volatile BitmapDescriptor icon;
    private volatile float alpha;

    /**
     * Stand-in only: made by GoogleMap.addMarker. The marker removes itself from {@code owner}
     * and runs {@code onChange} after each change (the map redraws).
     */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
        this.alpha = options.alpha;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        onChange.run();
    }

    /**
     * Stand-in only (the real marker can't give its icon back): the icon as last set, for drawing
     * and for reading the map's state.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }

    /** Stand-in only: horizontal anchor, 0 (left) to 1 (right) of the icon. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only: vertical anchor, 0 (top) to 1 (bottom) of the icon. */
    public float getAnchorV() {
        return anchorV;
    }

    /**
     * Info windows are not drawn by the stand-in (the app's adapter gives an empty view anyway).
     */
    public void showInfoWindow() {
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
