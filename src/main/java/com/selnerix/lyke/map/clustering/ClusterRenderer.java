package com.selnerix.lyke.map.clustering;

import com.selnerix.lyke.data.area_data.AreaData;

import java.util.Set;

/**
 * Draws clusters from a ClusterManager on a Google map. Area and place clusters arrive through
 * separate callbacks, while onDataChanged passes the whole AreaData.
 */
public interface ClusterRenderer {

    /**
     * this callback is called when the renderer is added to a google map
     */
    void onAdd();

    /**
     * Called when the area clusters from a {@link ClusterManager} have changed.
     */
    void onAreasClustersChanged(Set<LykeCluster> clusters);

    /**
     * Called when the place clusters from a {@link ClusterManager} have changed.
     */
    void  onPlacesClustersChanged(Set<LykeCluster> clusters);

    /**
     * this callback is called when the renderer is removed from a google map
     */
    void onRemove();

    /**
     * set a callback for the event 'cluster was clicked'
     */
    void setOnClusterClickListener(ClusterManager.OnClusterClickListener listener);


    /**
     * set a callback for the event 'cluster info window was clicked'
     */
    void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener listener);

    /**
     * Called when the area data has changed
     */

    void onDataChanged(AreaData areaData);
}
