package com.selnerix.lyke.map.cluster;

import com.google.maps.android.clustering.ClusterItem;
import com.selnerix.lyke.data.AreaData;

import java.util.Set;

/**
 * Renderer contract for CentroidCluster sets, so implementations can read the centroid, radii,
 * colors and best flags rather than only the position and items of a plain Cluster.
 */
public interface ClusterRendererModified<T extends ClusterItem> {

    /**
     * Called when the view is added to the map.
     */
    void onAdd();

    /**
     * Called when the view is removed from the map.
     */
    void onRemove();

    /**
     * Called when the set of clusters changes.
     *
     * @param clusters The new set of clusters.
     */
    void onClustersChanged(Set<? extends CentroidCluster<T>> clusters);

    /**
     * Sets the listener for clicks on clusters.
     *
     * @param listener a click listener for any clusters that are rendered.
     */
    void setOnClusterClickListener(ClusterManagerModified.OnClusterClickListener<T> listener);

    /**
     *
     * @param listener an info window click listener for any clusters rendered
     */
    void setOnClusterInfoWindowClickListener(ClusterManagerModified.OnClusterInfoWindowClickListener<T> listener);

    /**
     *
     * @param listener an click listener for the cluster item on the map
     */
    void setOnClusterItemClickListener(ClusterManagerModified.OnClusterItemClickListener<T> listener);

    /**
     *
     * @param listener an info window click listener for the cluster items rendered
     */
    void setOnClusterItemInfoWindowClickListener(ClusterManagerModified.OnClusterItemInfoWindowClickListener<T> listener);


    /**
     * Hands area data to the renderer apart from the cluster set. The interface sets no order
     * between this call and onClustersChanged.
     */
    void onDataChanged(AreaData areaData);
}
