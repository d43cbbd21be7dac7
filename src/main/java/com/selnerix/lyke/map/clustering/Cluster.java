package com.selnerix.lyke.map.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * A collection of {@link Cluster} items that are nearby.
 */
public interface Cluster {
    /**
     * Gets the position location of this Cluster.
     */
    LatLng getLocation();

    /**
     * Gets the {@link Cluster} items that can render this cluster.
     */
    Collection<LykeClusterItem> getItems();

    /**
     * Get the number of items in a Cluster.
     */
    int getSize();

    /**
     * Whether a cluster groups places or covers an area.
     */
    enum Type{
        PLACE, AREA
    }
}
