package com.selnerix.lyke.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.selnerix.lyke.map.clustering.MarkerManager;

/**
 * Holds the marker collection that the older renderer draws its clusters into, and the listener
 * types of the ClusterRendererModified setters. Clusters are CentroidClusters here, so listeners
 * can read their centroid, rating and place.
 */
public class ClusterManagerModified<T extends ClusterItem> {

    private final MarkerManager.Collection clusterMarkers;

    public ClusterManagerModified(Context context, GoogleMap map) {
        clusterMarkers = new MarkerManager(map).newCollection();
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(CentroidCluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(CentroidCluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
