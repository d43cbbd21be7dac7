/*
 * Declares what a map clustering engine offers: callers load area data or single items, clear
 * them, and ask for the set of clusters at a zoom level.
 */
package com.selnerix.lyke.map.clustering.algo;

import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterItem;

import java.util.Collection;
import java.util.Set;

/**
 * Logic for computing clusters
 */
public interface ClusteringAlgorithm {
  
  void addData(AreaData areaData);
  
  void addItem(LykeClusterItem item);
  
  void addItems(Collection<LykeClusterItem> items);
  
  void clearItems();
  
  void removeItem(LykeClusterItem item);
  
  Set<LykeCluster> getClusters(double zoom);
  
  Collection<GeoPlace> getItems();
}
