/*
 * Groups map items into area clusters for a zoom level and prepares each cluster to be drawn as a
 * colored circle overlay. Items are held twice under one lock: in a list for ordered iteration and
 * in a point quadtree over projected coordinates for box searches. getClusters runs two passes.
 * getCentroids seeds clusters at the area's places and then at leftover items, and the centroids
 * it finds seed a second round of searches. Where several seeds reach an item, the nearest one
 * keeps it. Emptied clusters are then dropped, and the rest get ratings, rank, size ratio, bounds
 * and overlay options.
 */
package com.selnerix.lyke.map.clustering.algo;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterItem;
import com.selnerix.lyke.map.geometry.Bounds;
import com.selnerix.lyke.map.geometry.DoublePoint;
import com.selnerix.lyke.map.geometry.PointQuadTree;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LykeClusteringAlgorithm implements ClusteringAlgorithm {
  
  /**
   * Every added item in insertion order; this order decides which items seed clusters first in
   * both passes.
   */
  private final Collection<QuadItem> mItems = new ArrayList<>();
  /**
   * Spatial index over the same QuadItems by projected point, with bounds 0 to 1 on each axis; it
   * must always hold exactly the items in mItems.
   */
  private final PointQuadTree<QuadItem> mQuadTree = new PointQuadTree<>(0, 1, 0, 1);
  
  /**
   * Guards mItems, mQuadTree and areaData together, so readers never see the list and tree out of
   * step.
   */
  private final Object lock = new Object();
  
  /**
   * Source of the seed places and pixel scales; getClusters needs it non-null, so addData must run
   * first and again after clearItems.
   */
  private AreaData areaData;
  
  public LykeClusteringAlgorithm() {
  }
  
  /**
   * Add data from storage to clusters
   * @param areaData the data fetched from storage
   */
  @Override
  public void addData(AreaData areaData) {
    // The outer lock makes the whole batch and the areaData swap one step for other lock holders;
    // addItem's nested lock on the same monitor is allowed because Java monitors are reentrant.
    synchronized (lock) {
      addItems(areaData.getClusterData());
      this.areaData = areaData;
    }
  }
  
  /**
   * Adds an item so that it is available for clustering
   * @param item the item to add for clustering
   */
  @Override
  public void addItem(final LykeClusterItem item) {
    // The projection runs in the QuadItem constructor, outside the lock, so only the two
    // collection updates are serialized.
    final QuadItem quadItem = new QuadItem(item);
    synchronized (lock) {
      mItems.add(quadItem);
      mQuadTree.add(quadItem);
    }
  }
  
  /**
   * Adds some items so that they are available for clustering
   * @param items the items to add for clustering
   */
  @Override
  public void addItems(Collection<LykeClusterItem> items) {
    // Not locked as a whole: each item is added on its own, so another thread may see part of the
    // batch.
    for (LykeClusterItem item : items) addItem(item);
  }
  
  /**
   * Clears all clustering data
   */
  @Override
  public void clearItems() {
    // Also drops areaData, so getClusters will fail until addData supplies new data.
    synchronized (lock) {
      mItems.clear();
      mQuadTree.clear();
      this.areaData = null;
    }
  }
  
  @Override
  public void removeItem(LykeClusterItem item) {
    // Always throws; items can only be removed all at once through clearItems.
    throw new UnsupportedOperationException(
        "NonHierarchicalDistanceBasedAlgorithm.remove not implemented");
  }
  
  /**
   * Gets the clusters
   * @param zoomDouble the zoom level
   * @return the clusters
   */
  @Override
  public Set<LykeCluster> getClusters(double zoomDouble) {
    // Truncates the zoom, so 14.7 is treated as 14 for the merge radius, the span and the cluster
    // zoom level.
    final int zoom = (int) zoomDouble;
    float zoomSpecificRadius = LykeCluster.getMergeRadiusInMetersAtZoomLevel(zoom);
  
    double spanX = 0.0;
    double spanY = 0.0;
    boolean needToInitSpan = true;
  
    final Set<QuadItem> visitedCandidates = new HashSet<>();
    final Set<LykeCluster> results = new HashSet<>();
    final Map<QuadItem, Double> distanceToCluster = new HashMap<>();
    final Map<QuadItem, LykeCluster> itemToCluster = new HashMap<>();
  
    synchronized (lock) {
      // First pass: maps each item to the cluster it ended in, with centroids already computed;
      // those centroids seed the second pass below.
      Map<QuadItem, LykeCluster> itemCentroids = getCentroids(zoomDouble);
      
      for (QuadItem candidate : mItems) {
        if (visitedCandidates.contains(candidate)) {
          // Candidate is already part of another cluster.
          continue;
        }
  
        // Items that share a first-pass cluster get the same centroid; only the first unvisited
        // one seeds here, since the search below marks the rest visited.
        LykeCluster centroid = itemCentroids.get(candidate);
  
        // The span is measured only once, at the first centroid, and reused for every search in
        // this call.
        if (needToInitSpan) {
          LatLng l = centroid.getCentroid();
          DoublePoint p1 = centroid.getProjectedCentroid();
  
          // The offsets derived from the merge radius are added to the centroid and projected, so
          // spanX and spanY are that radius in projected units.
          double difLat = Utils.calculateLatLngOffset(l, true, zoomSpecificRadius, 1, 0.1f);
          double difLng = Utils.calculateLatLngOffset(l, false, zoomSpecificRadius, 1, 0.1f);
          DoublePoint p2 = LykeApplication.MAP_PROJECTION.
              toPoint(new LatLng(l.latitude + difLat, l.longitude + difLng));
  
          spanX = Math.abs(p1.x - p2.x);
          spanY = Math.abs(p1.y - p2.y);
  
          needToInitSpan = false;
        }
  
        Bounds searchBounds = createBoundsFromSpan(centroid.getProjectedCentroid(), spanX, spanY);
        Collection<QuadItem> clusterItems;
        clusterItems = mQuadTree.search(searchBounds);

        // An empty search makes no cluster, and the candidate stays unvisited for later candidates
        // to reach.
        if (clusterItems.size() > 0) {
          LykeCluster cluster = new LykeCluster(centroid.getCentroid(), Cluster.Type.AREA);
          results.add(cluster);

          // Nearest seed wins: an item moves to this cluster unless an earlier cluster's seed is
          // strictly closer, so on an equal distance the newer cluster takes it.
          for (QuadItem clusterItem : clusterItems) {
            Double existingDistance = distanceToCluster.get(clusterItem);
            double distance = distanceSquared(clusterItem.getPoint(), centroid.getProjectedCentroid());
            if (existingDistance != null) {
              // Item already belongs to another cluster. Check if it's closer to this cluster.
              if (existingDistance < distance) {
                continue;
              }
              LykeCluster oldCluster = itemToCluster.get(clusterItem);
              // The old cluster may be left with no items; doClustersAdditionalCalculations
              // removes such clusters.
              oldCluster.remove(clusterItem.mClusterItem);
            }
            distanceToCluster.put(clusterItem, distance);
            cluster.add(clusterItem.mClusterItem);
            itemToCluster.put(clusterItem, cluster);
          }
        
          // All found items are marked visited, including those a closer older cluster kept, so
          // none of them seeds a later cluster.
          visitedCandidates.addAll(clusterItems);
        }
      }
      
      // The same span is passed on so each cluster's projected bounds match the search box used
      // here.
      doClustersAdditionalCalculations(results, zoom, spanX, spanY);
      
    }
    return results;
  }
  
  private Map<QuadItem, LykeCluster> getCentroids(double zoomDouble) {
    int zoom = (int) zoomDouble;
    float zoomSpecificRadius = LykeCluster.getMergeRadiusInMetersAtZoomLevel(zoom);

    double spanX = 0.0;
    double spanY = 0.0;
    boolean needToInitSpan = true;
  
    final Set<QuadItem> visitedCandidates = new HashSet<>();
    final Set<LykeCluster> results = new HashSet<>();
    final Map<QuadItem, Double> distanceToCluster = new HashMap<>();
    final Map<QuadItem, LykeCluster> itemToCluster = new HashMap<>();
    
    // Places seed first, so clusters form around them before any leftover item can seed its own.
    for (Place place : areaData.getPlaces()) {
      // With no places, the span is measured at the first unvisited item in the loop below
      // instead.
      if (needToInitSpan) {
        LatLng l = place.getLocation();
        DoublePoint p1 = place.getProjectedLocation();
  
        double difLat = Utils.calculateLatLngOffset(l, true, zoomSpecificRadius, 1, 0.1f);
        double difLng = Utils.calculateLatLngOffset(l, false, zoomSpecificRadius, 1, 0.1f);
        DoublePoint p2 = LykeApplication.MAP_PROJECTION.
            toPoint(new LatLng(l.latitude + difLat, l.longitude + difLng));
  
        spanX = Math.abs(p1.x - p2.x);
        spanY = Math.abs(p1.y - p2.y);
  
        needToInitSpan = false;
      }
      Bounds searchBounds = createBoundsFromSpan(place.getProjectedLocation(), spanX, spanY);
      Collection<QuadItem> clusterItems = mQuadTree.search(searchBounds);
  
      LykeCluster cluster;
      if (clusterItems.size() > 0) {
  
        cluster = new LykeCluster(place.getLocation(), Cluster.Type.AREA);
        results.add(cluster);

        for (QuadItem clusterItem : clusterItems) {
          Double existingDistance = distanceToCluster.get(clusterItem);
          double distance = distanceSquared(clusterItem.getPoint(), place.getProjectedLocation());
          if (existingDistance != null) {
            // Item already belongs to another cluster. Check if it's closer to this cluster.
            if (existingDistance < distance) {
              continue;
            }
            LykeCluster oldCluster = itemToCluster.get(clusterItem);
            oldCluster.remove(clusterItem.mClusterItem);
          }
          distanceToCluster.put(clusterItem, distance);
          cluster.add(clusterItem.mClusterItem);
          itemToCluster.put(clusterItem, cluster);
        }
  
        visitedCandidates.addAll(clusterItems);
      }
    }
    
    // Second phase: each item no place reached seeds its own cluster at its location.
    for (QuadItem candidate : mItems) {
      if (visitedCandidates.contains(candidate)) {
        // Candidate is already part of another cluster.
        continue;
      }
  
      if (needToInitSpan) {
        LatLng l = candidate.getLocation();
        DoublePoint p1 = candidate.getPoint();
  
        double difLat = Utils.calculateLatLngOffset(l, true, zoomSpecificRadius, 1, 0.1f);
        double difLng = Utils.calculateLatLngOffset(l, false, zoomSpecificRadius, 1, 0.1f);
        DoublePoint p2 = LykeApplication.MAP_PROJECTION.
            toPoint(new LatLng(l.latitude + difLat, l.longitude + difLng));
  
        spanX = Math.abs(p1.x - p2.x);
        spanY = Math.abs(p1.y - p2.y);
  
        needToInitSpan = false;
      }
  
      Bounds searchBounds = createBoundsFromSpan(candidate.getPoint(), spanX, spanY);
      Collection<QuadItem> clusterItems = mQuadTree.search(searchBounds);
      LykeCluster cluster;
  
      // A lone result is taken to be the candidate itself; distance 0 means it stays unless
      // another seed lies exactly on its point.
      if (clusterItems.size() == 1) {
        cluster = new LykeCluster(candidate.mClusterItem.getLocation(), Cluster.Type.AREA);
        results.add(cluster);
        visitedCandidates.add(candidate);
        distanceToCluster.put(candidate, 0d);
        itemToCluster.put(candidate, cluster);

        cluster.add(candidate.mClusterItem);
        continue;
      }
  
      // Several items nearby: the candidate becomes the seed and claims them by the same
      // nearest-seed rule.
      cluster = new LykeCluster(candidate.mClusterItem.getLocation(), Cluster.Type.AREA);
      results.add(cluster);
  
      for (QuadItem clusterItem : clusterItems) {
        Double existingDistance = distanceToCluster.get(clusterItem);
        double distance = distanceSquared(clusterItem.getPoint(), candidate.getPoint());
        if (existingDistance != null) {
          // Item already belongs to another cluster. Check if it's closer to this cluster.
          if (existingDistance < distance) {
            continue;
          }
          LykeCluster oldCluster = itemToCluster.get(clusterItem);
          oldCluster.remove(clusterItem.mClusterItem);
        }
        distanceToCluster.put(clusterItem, distance);
        cluster.add(clusterItem.mClusterItem);
        itemToCluster.put(clusterItem, cluster);
      }
      visitedCandidates.addAll(clusterItems);
    }
    
    // Centroids are computed from each cluster's final members, after all reassignments are done.
    for (LykeCluster cluster : results) {
      cluster.initCentroid();
    }
    
    // The returned map covers every item that was placed in a cluster, and each cluster carries
    // its computed centroid for getClusters.
    return itemToCluster;
  }
  
  private void doClustersAdditionalCalculations(Set<LykeCluster> clusters, int zoom, double spanX, double spanY) {
    // Empty clusters are collected and removed after the loop, because removing from a HashSet
    // while iterating it throws ConcurrentModificationException.
    ArrayList<LykeCluster> emptyClusters = new ArrayList<>();
    for (LykeCluster cluster : clusters) {

      if (cluster.getSize() == 0) {
        emptyClusters.add(cluster);
        continue;
      }
      cluster.initCentroid();
      cluster.initRadius(zoom);
      cluster.setLatLngBounds(Utils.calculateBoundsWithCenter(cluster.getCentroid(), cluster.getRadius()));
      cluster.setProjectedBounds(createBoundsFromSpan(cluster.getProjectedCentroid(), spanX, spanY));
      cluster.setZoomLevel(zoom);
    }
    clusters.removeAll(emptyClusters);

    // The largest size has to be known before the next loop divides by it, which is why size
    // ratios are set in a separate pass.
    int maxClusterSize = 0;
    for (LykeCluster cluster : clusters) {
      if (cluster.getSize() > maxClusterSize) {
        maxClusterSize = cluster.getSize();
      }

      int likes = 0;
      int dislikes = 0;
      for (LykeClusterItem lykeClusterItem : cluster.getItems()) {
        // Any item whose getLike is false counts as a dislike, so likes plus dislikes equals the
        // cluster size.
        if (lykeClusterItem.getLike()) {
          likes++;
        } else {
          dislikes++;
        }

      }
      cluster.setLikes(likes);
      cluster.setDislikes(dislikes);

      float simpleRating = Rating.getRating(likes, cluster.getSize());
      cluster.setSimpleRating(simpleRating);
      double advancedRating = Rating.getLowerBoundOfWilsonScore(likes, cluster.getSize());
      cluster.setAdvancedRating(advancedRating);
    }

    for (LykeCluster cluster1 : clusters) {
      // Rank is 1 plus the number of clusters with a strictly higher advanced rating, so ties
      // share a rank: ratings 0.9, 0.5 and 0.5 give ranks 1, 2 and 2.
      int rank = 1;
      for (LykeCluster cluster2 : clusters) {
        if (cluster1.getAdvancedRating() < cluster2.getAdvancedRating()) {
          rank++;
        }
      }
      cluster1.setRank(rank);
      // For example, a cluster of 3 items where the largest has 12 gets a ratio of 0.25.
      float ratio = (float) cluster1.getSize() / maxClusterSize;
      cluster1.setSizeRatio(ratio);
      int color = Rating.getRatingColor(cluster1.getSimpleRating());
      cluster1.setColor(color);
      cluster1.setAlpha(0.8f);

      GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
      // The overlay's width is in meters, so it is the cluster's diameter.
      groundOverlayOptions.position(cluster1.getCentroid(), 2 * cluster1.getRadiusOnMap());
      // Clusters with a higher advanced rating get a higher z-index and are drawn above
      // lower-rated ones.
      groundOverlayOptions.zIndex(1 + (float) cluster1.getAdvancedRating());
      // Converts the meter diameter to pixels using the scale AreaData gives for this zoom; there
      // must be an entry for it.
      int groundOverlaySizeInPixels = (int) (areaData.getPixelsPerMeterAtZoomLevel().get(cluster1.getZoomLevel()) * 2
          * cluster1.getRadiusOnMap());
      if (cluster1.getZoomLevel() == 17) {
        // At zoom 17 the bitmap size is doubled, then capped at 512 pixels: 300 becomes 512, and
        // 200 becomes 400.
        groundOverlaySizeInPixels = Math.min(groundOverlaySizeInPixels * 2, 512);
      }
      cluster1.setRadiusInPixels(groundOverlaySizeInPixels / 2f);
      groundOverlayOptions.image(
          Utils.getCircleBitmapDescriptor(groundOverlaySizeInPixels, color, 0, color));
      // A transparency of 1 makes the overlay fully transparent when it is added to the map.
      groundOverlayOptions.transparency(1.0f);
      cluster1.setGroundOverlayOptions(groundOverlayOptions);
    }
  }
  
  /**
   * @return all the cluster items
   */
  @Override
  public Collection<GeoPlace> getItems() {
    // Copies the items under the lock, so callers can iterate the result without holding it.
    final List<GeoPlace> items = new ArrayList<>();
    synchronized (lock) {
      for (QuadItem quadItem : mItems) {
        items.add(quadItem.mClusterItem);
      }
    }
    return items;
  }
  
  /**
   * The algorithm mostly occurs in the map projection
   * @param a point a
   * @param b point b
   * @return the distance between a and b squared
   */
  private double distanceSquared(DoublePoint a, DoublePoint b) {
    // Squared distances keep the same order as true distances, which is all the nearest-seed
    // comparisons need; points (0,0) and (3,4) give 25.
    return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
  }
  
  private Bounds createBoundsFromSpan(DoublePoint p, double spanX, double spanY) {
    // TODO: Use a span that takes into account the visual size of the marker, not just its
    // LatLng.
    // The box reaches the full span on each side of p. A span of 0.01 around x 0.5 gives 0.49 to
    // 0.51.
    return new Bounds(
        p.x - spanX, p.x + spanX,
        p.y - spanY, p.y + spanY);
  }
  
  /**
   * Wraps one item as a single-item cluster and computes its location and projected point once, so
   * every search and distance check reuses them.
   */
  private static class QuadItem implements PointQuadTree.Item, Cluster {
    private final LykeClusterItem mClusterItem;
    private final LatLng mPosition;
    private       Set<LykeClusterItem> singletonSet;
    private final DoublePoint    mPoint;
    
    private QuadItem(final LykeClusterItem item) {
      mClusterItem = item;
      mPosition = this.mClusterItem.getLocation();
      mPoint = LykeApplication.MAP_PROJECTION.toPoint(mPosition);
      singletonSet = Collections.singleton(mClusterItem);
    }
    
    @Override
    public DoublePoint getPoint() {
      return mPoint;
    }
    
    @Override
    public LatLng getLocation() {
      return mPosition;
    }
    
    @Override
    public Set<LykeClusterItem> getItems() {
      return singletonSet;
    }
    
    @Override
    public int getSize() {
      return 1;
    }
  }
}
