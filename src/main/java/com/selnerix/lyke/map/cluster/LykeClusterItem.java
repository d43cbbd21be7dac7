package com.selnerix.lyke.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.geometry.Point;

/**
 * One rating as a cluster item of the older clustering. It keeps equals and hashCode of Object,
 * so two ratings at the same place stay two items.
 */
public class LykeClusterItem extends com.selnerix.lyke.map.clustering.LykeClusterItem implements ClusterItem {

    public LykeClusterItem(LatLng location, boolean like, int placeHashcode) {
        super(location, like, placeHashcode);
    }

    @Override
    public LatLng getPosition() {
        return getLocation();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    /**
     * The location projected by LykeApplication.MAP_PROJECTION when the item was made.
     */
    public Point getProjectedPosition() {
        return getProjectedLocation();
    }
}
