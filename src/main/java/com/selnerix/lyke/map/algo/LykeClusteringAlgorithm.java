/*
 * Groups map items into rated circular clusters for a zoom level. Items live both in a list, which
 * fixes iteration order, and in a point quadtree over projected coordinates that serves box
 * searches. getClusters first runs getCentroids, which seeds clusters at the AreaData places and
 * then at leftover items. It then reseeds from each item's first-pass centroid and assigns every
 * found item to its nearest seed. doClustersAdditionalCalculations drops emptied clusters and
 * fills in ratings, ranks, sizes and ground-overlay images, all under one lock that guards the
 * items, the tree and the stored AreaData.
 */
package com.selnerix.lyke.map.algo;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.AreaData;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.cluster.CentroidCluster;
import com.selnerix.lyke.map.cluster.LykeClusterItem;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LykeClusteringAlgorithm<T extends ClusterItem> implements LykeAlgorithm<T> {
    /**
     * The iteration order of this list decides the order in which seeds are tried in getClusters
     * and getCentroids.
     */
    private final Collection<QuadItem<T>> mItems = new ArrayList<QuadItem<T>>();
    /**
     * The tree's bounds are the unit square on both axes, in the same projected coordinates as
     * QuadItem points.
     */
    private final PointQuadTree<QuadItem<T>> mQuadTree = new PointQuadTree<QuadItem<T>>(0, 1, 0, 1);

    private final Object lock = new Object();

    /**
     * Needed by getCentroids for the place seeds and by the rating pass for pixels per meter, so
     * addData must have been called before getClusters.
     */
    private AreaData areaData;

    public void addData(AreaData areaData) {
        synchronized (lock) {
            // addItem takes the same lock again, which Java allows for the owning thread; holding
            // it across both steps makes the new items and the AreaData appear together to
            // getClusters.
            addItems((Collection<T>) (Collection) areaData.getClusterData());
            this.areaData = areaData;
        }
    }

    public void addItem(T item) {
        // The projection is done before locking because it touches no shared state.
        final QuadItem<T> quadItem = new QuadItem<T>(item);
        synchronized (lock) {
            mItems.add(quadItem);
            mQuadTree.add(quadItem);
        }
    }

    public void addItems(Collection<T> items) {
        for (T item : items) {
            this.addItem(item);
        }
    }

    public void clearItems() {
        synchronized (lock) {
            mItems.clear();
            mQuadTree.clear();
            // Resetting areaData means getClusters needs a fresh addData afterwards.
            areaData = null;
        }
    }

    public void removeItem(T item) {
        throw new UnsupportedOperationException("NonHierarchicalDistanceBasedAlgorithm.remove not implemented");
    }

    /**
     * All work happens under the lock, so a call blocks item changes for its whole duration; the
     * returned set is new on each call.
     */
    public Set<? extends CentroidCluster<T>> getClusters(double z) {
        // Zoom is truncated, so 14.9 uses the level 14 merge radius.
        final int discreteZoom = (int) z;

        final float zoomSpecificRadius = CentroidCluster.getMergeRadiusInMetersAtZoomLevel(discreteZoom);

        double xSpan = 0;
        double ySpan = 0;
        boolean needToInitSpan = true;

        final Set<QuadItem<T>> visitedCandidates = new HashSet<QuadItem<T>>();
        final Set<CentroidCluster<T>> results = new HashSet<CentroidCluster<T>>();
        final Map<QuadItem<T>, Double> distanceToCluster = new HashMap<QuadItem<T>, Double>();
        final Map<QuadItem<T>, CentroidCluster<T>> itemToCluster = new HashMap<QuadItem<T>, CentroidCluster<T>>();

        synchronized (lock) {
            // First pass: each item maps to the cluster it ended up in, and that cluster's
            // centroid becomes the seed for the item here.
            Map<QuadItem<T>, CentroidCluster<T>> itemCentroids = getCentroids(z);

            for (final QuadItem<T> candidate : mItems) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue;
                }

                CentroidCluster<T> centroid = itemCentroids.get(candidate);

                // The search half-spans are computed once, from the first seed: the merge radius
                // is turned into latitude and longitude offsets, projected, and the resulting x
                // and y differences are reused for every seed in this call.
                if (needToInitSpan) {
                    final LatLng location = centroid.getCentroid();

                    final Point sourcePoint = centroid.getProjectedCentroid();

                    final double latOffset = Utils.calculateLatLngOffset(location, true, zoomSpecificRadius, 1, 0.1f);
                    final double lngOffset = Utils.calculateLatLngOffset(location, false, zoomSpecificRadius, 1, 0.1f);
                    final Point targetPoint = LykeApplication.MAP_PROJECTION.toPoint(new LatLng(
                            location.latitude + latOffset,
                            location.longitude + lngOffset));

                    xSpan = Math.abs(sourcePoint.x - targetPoint.x);
                    ySpan = Math.abs(sourcePoint.y - targetPoint.y);
                    needToInitSpan = false;
                }

                final Bounds searchBounds = createBoundsFromSpan(centroid.getProjectedCentroid(), xSpan, ySpan);
                final Collection<QuadItem<T>> clusterItems = mQuadTree.search(searchBounds);
                if (clusterItems.size() > 0) {
                    // Create a new cluster of items and the centroid around the item.
                    final CentroidCluster<T> cluster = new CentroidCluster<T>(centroid.getCentroid());
                    results.add(cluster);

                    for (QuadItem<T> clusterItem : clusterItems) {
                        // Squared projected distances decide ownership: an item found earlier at
                        // 4e-8 moves to this seed at 1e-8 and stays put at 9e-8; an equal distance
                        // also moves it, because only a strictly smaller earlier distance keeps
                        // it.
                        Double existDistance = distanceToCluster.get(clusterItem);
                        double distance = distanceSquared(clusterItem.getPoint(), centroid.getProjectedCentroid());
                        if (existDistance != null) {
                            // Item already belongs to another cluster. Check if it's closer to this cluster.
                            if (existDistance < distance) {
                                continue;
                            }
                            // Move item to the closer cluster.
                            itemToCluster.get(clusterItem).remove(clusterItem.mClusterItem);
                        }
                        distanceToCluster.put(clusterItem, distance);
                        cluster.add(clusterItem.mClusterItem);
                        itemToCluster.put(clusterItem, cluster);
                    }
                    // All found items are marked visited, including those kept by a nearer earlier
                    // cluster, so none of them seeds its own cluster later.
                    visitedCandidates.addAll(clusterItems);
                }
            }

            // Reassignment can leave clusters empty; the next step removes them before the set is
            // returned.
            doClustersAdditionalCalculations(results, discreteZoom, xSpan, ySpan);
        }


        return results;
    }

    private Map<QuadItem<T>, CentroidCluster<T>> getCentroids(double z) {
        final int discreteZoom = (int) z;

        final float zoomSpecificRadius = CentroidCluster.getMergeRadiusInMetersAtZoomLevel(discreteZoom);

        double xSpan = 0;
        double ySpan = 0;
        boolean needToInitSpan = true;

        final Set<QuadItem<T>> visitedCandidates = new HashSet<QuadItem<T>>();
        final Set<Cluster<T>> results = new HashSet<Cluster<T>>();
        final Map<QuadItem<T>, Double> distanceToCluster = new HashMap<QuadItem<T>, Double>();
        final Map<QuadItem<T>, CentroidCluster<T>> itemToCluster = new HashMap<QuadItem<T>, CentroidCluster<T>>();

        // Place seeds come first, so items near a place are grouped around the place's location
        // rather than around another item.
        for (final Place place : areaData.getPlaces()) {

            if (needToInitSpan) {
                final LatLng location = place.getLocation();

                final Point sourcePoint = place.getProjectedLocation();

                final double latOffset = Utils.calculateLatLngOffset(location, true, zoomSpecificRadius, 1, 0.1f);
                final double lngOffset = Utils.calculateLatLngOffset(location, false, zoomSpecificRadius, 1, 0.1f);
                final Point targetPoint = LykeApplication.MAP_PROJECTION.toPoint(new LatLng(
                        location.latitude + latOffset,
                        location.longitude + lngOffset));

                xSpan = Math.abs(sourcePoint.x - targetPoint.x);
                ySpan = Math.abs(sourcePoint.y - targetPoint.y);
                needToInitSpan = false;
            }

            final Bounds searchBounds = createBoundsFromSpan(place.getProjectedLocation(), xSpan, ySpan);
            final Collection<QuadItem<T>> clusterItems = mQuadTree.search(searchBounds);
            if (clusterItems.size() > 0) {
                // Create a new cluster of items and the centroid around the item.
                final CentroidCluster<T> cluster = new CentroidCluster<T>(place.getLocation());
                results.add(cluster);

                for (QuadItem<T> clusterItem : clusterItems) {
                    Double existDistance = distanceToCluster.get(clusterItem);
                    double distance = distanceSquared(clusterItem.getPoint(), place.getProjectedLocation());
                    if (existDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existDistance < distance) {
                            continue;
                        }
                        // Move item to the closer cluster.
                        itemToCluster.get(clusterItem).remove(clusterItem.mClusterItem);
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.mClusterItem);
                    itemToCluster.put(clusterItem, cluster);
                }
                visitedCandidates.addAll(clusterItems);
            }
        }

        // Items that no place search reached become seeds themselves, at their own position.
        for (final QuadItem<T> candidate : mItems) {
            if (visitedCandidates.contains(candidate)) {
                // Candidate is already part of another cluster.
                continue;
            }

            if (needToInitSpan) {
                final LatLng location = candidate.getPosition();

                final Point sourcePoint = candidate.getPoint();

                final double latOffset = Utils.calculateLatLngOffset(location, true, zoomSpecificRadius, 1, 0.1f);
                final double lngOffset = Utils.calculateLatLngOffset(location, false, zoomSpecificRadius, 1, 0.1f);
                final Point targetPoint = LykeApplication.MAP_PROJECTION.toPoint(new LatLng(
                        location.latitude + latOffset,
                        location.longitude + lngOffset));

                xSpan = Math.abs(sourcePoint.x - targetPoint.x);
                ySpan = Math.abs(sourcePoint.y - targetPoint.y);
                needToInitSpan = false;
            }

            final Bounds searchBounds = createBoundsFromSpan(candidate.getPoint(), xSpan, ySpan);
            final Collection<QuadItem<T>> clusterItems = mQuadTree.search(searchBounds);

            // A single result is the candidate itself, found at the centre of its own box, so it
            // forms a cluster alone at distance 0.
            if (clusterItems.size() == 1) {
                final CentroidCluster<T> cluster = new CentroidCluster<T>(candidate.mClusterItem.getPosition());
                results.add(cluster);

                visitedCandidates.add(candidate);
                distanceToCluster.put(candidate, 0d);
                itemToCluster.put(candidate, cluster);
                cluster.add(candidate.mClusterItem);
            } else {

                // Create a new cluster of items and the centroid around the item.
                final CentroidCluster<T> cluster = new CentroidCluster<T>(candidate.mClusterItem.getPosition());
                results.add(cluster);

                for (QuadItem<T> clusterItem : clusterItems) {
                    Double existDistance = distanceToCluster.get(clusterItem);
                    double distance = distanceSquared(clusterItem.getPoint(), candidate.getPoint());
                    if (existDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existDistance < distance) {
                            continue;
                        }
                        // Move item to the closer cluster.
                        itemToCluster.get(clusterItem).remove(clusterItem.mClusterItem);
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.mClusterItem);
                    itemToCluster.put(clusterItem, cluster);
                }
                visitedCandidates.addAll(clusterItems);
            }
        }

        // init centroids
        for (Cluster<T> cluster : results) {
            CentroidCluster<T> centroidCluster = (CentroidCluster) cluster;
            centroidCluster.initCentroid();
        }

        return itemToCluster;
    }

    private void doClustersAdditionalCalculations(final Set<? extends CentroidCluster<T>> clusters, final int discreteZoom, double spanX, double spanY) {

        // del empty clusters and init centroids
        ArrayList<CentroidCluster<T>> emptyClusters = new ArrayList<>();
        for (CentroidCluster<T> cluster : clusters) {
            // Empty clusters are collected and removed after the loop, because removing from the
            // set while iterating it would throw.
            if (cluster.getSize() == 0) {
                emptyClusters.add(cluster);
            } else {
                cluster.initCentroid();
                // The lat/lng bounds rely on the radius and centroid set just before them, and the
                // projected bounds reuse the search spans.
                cluster.initRadius(discreteZoom);
                cluster.setLatLngBounds(Utils.calculateBoundsWithCenter(cluster.getCentroid(), cluster.getRadius()));
                cluster.setProjectedBounds(createBoundsFromSpan(cluster.getProjectedCentroid(), spanX, spanY));
                cluster.setZoomLevel(discreteZoom);
            }
        }

        clusters.removeAll(emptyClusters);
        int maxSize = 0;

        for (CentroidCluster<T> cluster : clusters) {

            if (cluster.getSize() > maxSize)
                maxSize = cluster.getSize();

            // compute 'like' and 'dislike' for every cluster
            int like = 0;
            int dislike = 0;
            // Every item is cast to LykeClusterItem, and a false getLike counts as a dislike, so
            // likes plus dislikes equal the cluster size.
            for (T clusterItem : cluster.getItems()) {
                LykeClusterItem clusterItemCasted = (LykeClusterItem) clusterItem;
                if (clusterItemCasted.getLike()) {
                    like++;
                } else {
                    dislike++;
                }
            }

            cluster.setLikes(like);
            cluster.setDislikes(dislike);

            // compute rating for every cluster
            float ratingSimpleAlgo = Rating.getRating(like, cluster.getSize());
            cluster.setSimpleRating(ratingSimpleAlgo);

            double advancedRating = Rating.getLowerBoundOfWilsonScore(like, cluster.getSize());
            cluster.setAdvancedRating(advancedRating);
        }

        // Rank is 1 plus the number of clusters with a strictly higher advanced rating, so ratings
        // 0.8, 0.5 and 0.5 give places 1, 2 and 2.
        for (CentroidCluster<T> cluster : clusters) {
            int place = 1;

            for (CentroidCluster<T> secondCluster : clusters) {

                if (cluster.getAdvancedRating() < secondCluster.getAdvancedRating()) {
                    place++;
                }
            }
            cluster.setRatingPlace(place);
            // Size relative to the largest cluster: sizes 10 and 5 give 1.0 and 0.5.
            cluster.setSizeRatio((float) cluster.getSize() / maxSize);

            int color = Rating.getRatingColor(cluster.getSimpleRating());
            cluster.setColor(color);
            cluster.setAlpha(200);

            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            groundOverlayOptions.position(cluster.getCentroid(), 2 * cluster.getCircleRadius());
            // Higher advanced ratings get a higher zIndex, which draws better-rated circles above
            // overlapping ones.
            groundOverlayOptions.zIndex(1.0f + (float) cluster.getAdvancedRating());

            // Texture diameter in pixels is the circle diameter in meters times the AreaData's
            // pixels per meter at the cluster's zoom: a 40 m circle radius at 2.5 px/m gives 200.
            int oneFrameTexturePixelSize = (int) ((2 * cluster.getCircleRadius() * areaData.getPixelsPerMeterAtZoomLevel().get(cluster.getZoomLevel())));

            // At zoom 17 the size is doubled but capped at 512, so 200 becomes 400 and 300 becomes
            // 512.
            if (cluster.getZoomLevel() == 17) {
                oneFrameTexturePixelSize = Math.min(2 * oneFrameTexturePixelSize, 512);
            }

            cluster.setRadiusInPixels((float) oneFrameTexturePixelSize / 2);

            groundOverlayOptions.image(Utils.getCircleBitmapDescriptor(oneFrameTexturePixelSize,
                    color, 0, color));

            groundOverlayOptions.transparency(1);
            cluster.setGroundOverlayOptions(groundOverlayOptions);
        }
    }

    /**
     * Returns a fresh list filled under the lock, so callers can iterate it without holding the
     * lock.
     */
    public Collection<T> getItems() {
        final List<T> items = new ArrayList<T>();
        synchronized (lock) {
            for (QuadItem<T> quadItem : mItems) {
                items.add(quadItem.mClusterItem);
            }
            return items;
        }
    }

    /**
     * Squared distance is enough for the nearest-seed comparisons and avoids a square root.
     */
    private double distanceSquared(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * The box is centred on p and extends each span to both sides: p at (0.5, 0.5) with spans of
     * 0.001 gives x and y from 0.499 to 0.501.
     */
    private Bounds createBoundsFromSpan(Point p, double xSpan, double ySpan) {
        return new Bounds(
                p.x - xSpan, p.x + xSpan,
                p.y - ySpan, p.y + ySpan);
    }

    /**
     * Wraps one item with its projected point, computed once at construction so that tree searches
     * and distance checks do not reproject; as a Cluster it holds exactly that one item.
     */
    private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
        private final T mClusterItem;
        private final LatLng mPosition;
        private final Point mPoint;
        private Set<T> singletonSet;

        private QuadItem(T item) {
            mClusterItem = item;
            mPosition = item.getPosition();
            mPoint = LykeApplication.MAP_PROJECTION.toPoint(mPosition);
            singletonSet = Collections.singleton(mClusterItem);
        }

        @Override
        public Point getPoint() {
            return mPoint;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        @Override
        public Set<T> getItems() {
            return singletonSet;
        }

        @Override
        public int getSize() {
            return 1;
        }
    }
}
