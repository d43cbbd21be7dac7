/*
 * Clustering contract: items are loaded one by one, in batches or from AreaData, cleared in one
 * call, and grouped into CentroidCluster sets for a given zoom level.
 */
package com.selnerix.lyke.map.algo;

import com.google.maps.android.clustering.ClusterItem;
import com.selnerix.lyke.data.AreaData;
import com.selnerix.lyke.map.cluster.CentroidCluster;

import java.util.Collection;
import java.util.Set;

public interface LykeAlgorithm<T extends ClusterItem> {
    void addData(AreaData areaData);

    void addItem(T item);

    void addItems(Collection<T> items);

    void clearItems();

    void removeItem(T item);

    Set<? extends CentroidCluster<T>> getClusters(double zoom);

    Collection<T> getItems();
}
