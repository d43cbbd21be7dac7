/*
 * Groups map items into one cluster and derives its shape: initCentroid averages the items'
 * coordinates, and setCentroid stores that mean with its map projection. initRadius then finds the
 * item farthest from the projected centroid and turns that distance into a radius in meters and a
 * display circle size bounded by the zoom level. Items must be added before initCentroid, and
 * initCentroid must run before initRadius, which reads the projected centroid. findBestPlaces
 * ranks a set of clusters by their ratings and sets the best and best-and-nearest flags. The
 * remaining fields hold the cluster's marker, overlay, colors and counts for the renderer.
 */
package com.selnerix.lyke.map.cluster;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CentroidCluster<T extends ClusterItem> implements Cluster<T>
{

    private int color;
    private float sizeRatio;
    private float radius;
    private float circleRadius;
    private float distance;
    private float simpleRating;
    private Place place;
    /**
     * Read by getBestPlace to rank clusters; findBestPlaces picks the highest value first.
     */
    private double advancedRating;//TODO: necesario volverlo float?
    /**
     * Compared with 1 in findBestPlaces: picks of rank 1 can go past the maximum count, and only a
     * leading run of rank-1 picks can become best-and-nearest.
     */
    private int ratingPlace;
    private float radiusInPixels;
    private int alpha;
    /**
     * Derived in setColor as a darker shade of color, unless setSelectedColor overrides it
     * afterwards.
     */
    private int selectedColor;

    public static int BORDER_WIDTH;
    public static int BORDER_COLOR;
    public static int BORDER_COLOR_SELECTED;


    private Marker marker;
    private MarkerOptions markerOptions;
    private GroundOverlay groundOverlay;
    private GroundOverlayOptions groundOverlayOptions;

    private final List<T> mItems = new ArrayList<>();

    /**
     * Running maximum of squared projected distance; starting at -1 lets the first item checked
     * always become the end point, since squared distances are never negative.
     */
    private double projectedDistanceToEndPoint = -1;

    private ClusterInfo info;


    private LatLng centroid;
    /*
     * Projected centroid, used to determine the radius of the cluster
     */
    private Point projectedCentroid;
    /*
     * EndPoint is the item position farthest from the centroid
     */
    private LatLng endPoint;


    /**
     * best and bestAndNearest are only ever set to true by findBestPlaces; nothing there clears
     * flags left from an earlier run.
     */
    private boolean best = false;
    private boolean bestAndNearest = false;
    /**
     * Must run before the BORDER_* statics are read, since they stay zero until then.
     */
    public static void init(Context context)
    {

        Resources resources = context.getResources();

        // Two density-scaled pixels with a floor of one, e.g. density 0.75 gives (int) 1.5 = 1 and
        // density 3 gives 6.
        BORDER_WIDTH = Math.max((int) (2 * LykeApplication.SCREEN_DENSITY), 1);
        BORDER_COLOR = resources.getColor(R.color.area_border);
        BORDER_COLOR_SELECTED = resources.getColor(R.color.area_border_selected);
    }

    private int zoomLevel;

    private LatLngBounds latLngBounds;

    private Bounds projectedBounds;

    /**
     * Fixed at construction and returned by getPosition; it is separate from the centroid computed
     * from the items.
     */
    private final LatLng mCenter;

    public CentroidCluster(LatLng center)
    {
        mCenter = center;
    }

    /**
     * Size doubles for each zoom level below 17 and halves above it: zoom 15 gives 10 * 2^2 = 40
     * m, zoom 18 gives 5 m.
     */
    public static float getMinSizeInMetersAtZoomLevel(int discreteZoomLevel)
    {
        int offsetZoom = 17 - discreteZoomLevel;
        return (float) (10 * Math.pow(2, offsetZoom));
    }
    /**
     * Always twice the minimum for the same zoom, e.g. 80 m at zoom 15.
     */
    public static float getMaxSizeInMetersAtZoomLevel(int discreteZoomLevel)
    {
        int offsetZoom = 17 - discreteZoomLevel;
        return (float) (20 * Math.pow(2, offsetZoom));
    }

    public static float getMergeRadiusInMetersAtZoomLevel(int discreteZoomLevel)
    {
        return getMaxSizeInMetersAtZoomLevel(discreteZoomLevel);
    }

    /**
     * Needs at least one item; each item must be a LykeClusterItem or the cast throws
     * ClassCastException.
     */
    public void initCentroid()
    {
        double centroidLatitude = 0;
        double centroidLongitude = 0;
        for (T item : this.getItems())
        {
            LykeClusterItem clusterItem = (LykeClusterItem) item;
            centroidLatitude += clusterItem.getPosition().latitude;
            centroidLongitude += clusterItem.getPosition().longitude;
        }
        // A plain arithmetic mean of degrees, with no handling for items on both sides of the
        // antimeridian.
        centroidLatitude /= getSize();
        centroidLongitude /= getSize();

        // Goes through setCentroid so the projected centroid that initRadius uses is updated as
        // well.
        this.setCentroid(new LatLng(centroidLatitude, centroidLongitude));
    }


    /**
     * Depends on initCentroid having set projectedCentroid and on each item's projected position.
     */
    public void initRadius(int discreteZoom)
    {
        for (T item : this.getItems())
        {
            LykeClusterItem clusterItem = (LykeClusterItem) item;
            // Squared distances keep the same order as real distances, so the farthest item can be
            // found without square roots.
            double distance = Utils.distanceSquared(this.projectedCentroid, clusterItem.getProjectedPosition());
            checkIfEndPoint(distance, clusterItem.getPosition());
        }

        float distance;

        // With one item the end point is the item itself, so fixed sizes are used instead of a
        // measured distance.
        if (this.getSize() > 1)
        {
            distance = Utils.getDistanceBetweenLatLng(this.getCentroid(), this.getEndPoint());
            // Clamps the real distance into the zoom's range, e.g. zoom 15 with 25 m gives 40 m
            // and with 100 m gives 80 m.
            circleRadius =  Math.min((Math.max(distance, getMinSizeInMetersAtZoomLevel(discreteZoom))), CentroidCluster.getMaxSizeInMetersAtZoomLevel(discreteZoom));
            // Unlike circleRadius, radius has no upper bound and only a floor of 10 m.
            radius = Math.max(distance, 10);
        }
        else
        {
            radius = 10;
            circleRadius = CentroidCluster.getMinSizeInMetersAtZoomLevel(discreteZoom);

        }

        // The scale applies to both branches, after clamping.
        circleRadius =  (circleRadius * LykeApplication.CLUSTER_RADIUS_RATIO);
    }

    /**
     * The maximum is never reset, so repeated calls keep the farthest position seen by any earlier
     * call; equal distances keep the earlier position.
     */
    public boolean checkIfEndPoint(double distance, LatLng position)
    {
        boolean isMax = false;
        if (projectedDistanceToEndPoint < distance)
        {
            projectedDistanceToEndPoint = distance;
            this.endPoint = position;
            isMax = true;
        }
        return isMax;
    }


    @Override
    public String toString()
    {
        return "CentroidCluster{" +
                "centroid=" + centroid +
                ", mItems.size=" + mItems.size() +
                '}';
    }

    public float getSimpleRating()
    {
        return simpleRating;
    }

    public void setSimpleRating(float simpleRating)
    {
        this.simpleRating = simpleRating;
    }

    public int getRatingPlace()
    {
        return ratingPlace;
    }

    public void setRatingPlace(int ratingPlace)
    {
        this.ratingPlace = ratingPlace;
    }

    public Point getProjectedCentroid()
    {
        return projectedCentroid;
    }

    public double getAdvancedRating()
    {
        return this.advancedRating;
    }

    public void setAdvancedRating(double advancedRating)
    {
        this.advancedRating = advancedRating;
    }

    public LatLng getCentroid()
    {
        return centroid;
    }

    public void setCentroid(LatLng centroid)
    {
        this.centroid = centroid;
        // The centroid and its projection are updated together so they cannot drift apart.
        this.projectedCentroid = LykeApplication.MAP_PROJECTION.toPoint(this.centroid);
    }

    public LatLng getEndPoint()
    {
        return endPoint;
    }

    public void setEndPoint(LatLng endPoint)
    {
        this.endPoint = endPoint;
    }

    public boolean add(T clusterItem)
    {
        return mItems.add(clusterItem);
    }

    @Override
    public LatLng getPosition()
    {
        return mCenter;
    }

    @Override
    public Collection<T> getItems()
    {
        // Returns the backing list itself, so add and remove through it change this cluster.
        return mItems;
    }

    @Override
    public int getSize()
    {
        return mItems.size();
    }


    public boolean remove(T t)
    {
        return mItems.remove(t);
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // Lowers HSV value by 0.2 with the same hue and saturation, e.g. value 0.9 becomes 0.7.
        selectedColor = Color.HSVToColor(new float[]{hsv[0], hsv[1], hsv[2] - 0.2f});
    }


    public float getSizeRatio()
    {
        return sizeRatio;
    }

    public void setSizeRatio(float sizeRatio)
    {
        this.sizeRatio = sizeRatio;
    }


    public float getRadius()
    {
        return radius;
    }

    public void setRadius(float radius)
    {
        this.radius = radius;
    }


    public int getZoomLevel()
    {
        return zoomLevel;
    }

    public void setZoomLevel(int zoomLevel)
    {
        this.zoomLevel = zoomLevel;
    }


    public Marker getMarker()
    {
        return marker;
    }

    public void setMarker(Marker marker)
    {
        this.marker = marker;
    }


    public MarkerOptions getMarkerOptions()
    {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions)
    {
        this.markerOptions = markerOptions;
    }


    public LatLngBounds getLatLngBounds()
    {
        return latLngBounds;
    }

    public void setLatLngBounds(LatLngBounds latLngBounds)
    {
        this.latLngBounds = latLngBounds;
    }


    public Bounds getProjectedBounds()
    {
        return projectedBounds;
    }

    public void setProjectedBounds(Bounds projectedBounds)
    {
        this.projectedBounds = projectedBounds;
    }


    public float getCircleRadius()
    {
        return circleRadius;
    }

    public void setCircleRadius(float circleRadius)
    {
        this.circleRadius = circleRadius;
    }


    public Place getPlace()
    {
        return place;
    }

    public void setPlace(Place place)
    {
        this.place = place;
    }


    public ClusterInfo getInfo()
    {
        return info;
    }

    public void setInfo(ClusterInfo info)
    {
        this.info = info;
    }


    public boolean isBestAndNearest()
    {
        return bestAndNearest;
    }

    public void setBestAndNearest(boolean bestAndNearest)
    {
        this.bestAndNearest = bestAndNearest;
    }

    public boolean isBest()
    {
        return best;
    }

    public void setBest(boolean best)
    {
        this.best = best;
    }

    /**
     * One cluster is judged by simpleRating against a threshold; several clusters are ranked by
     * advancedRating and ratingPlace, and the reference point only decides the nearest.
     */
    public static void findBestPlaces(Set<CentroidCluster<LykeClusterItem>> clusters, LatLng referenceLatLng)
    {
        int clustersQuantity = clusters.size();

        if(clustersQuantity == 0)
        {
            return;
        }

        if(clustersQuantity == 1)
        {
           for (CentroidCluster<LykeClusterItem> cluster : clusters)
           {
               if(cluster.getSimpleRating() >= LykeApplication.BEST_PLACES_MIN_RATING)
               {
                   cluster.setBest(true);
                   cluster.setBestAndNearest(true);
               }
           }
        }
        else if(clustersQuantity > 1)
        {
            // A working copy, so picks are removed without changing the caller's set.
            Set<CentroidCluster> clustersToCheck = new HashSet<>();
            List<CentroidCluster> bestPlaces = new LinkedList<>();

            clustersToCheck.addAll(clusters);


            int i = 0;
            int maxQuantity = LykeApplication.BEST_PLACES_MAX_QUANTITY;
            CentroidCluster best;
            for (i =0; i< clustersQuantity; i++)
            {
                // Takes the highest remaining advancedRating, so bestPlaces ends up in descending
                // rating order.
                best = CentroidCluster.getBestPlace(clustersToCheck);
                // Past the maximum count only picks of rank 1 or lower continue, e.g. maximum 3
                // with picks ranked 1,1,1,1,2 flags four clusters and stops at the fifth.
                if(best.getRatingPlace() > 1 && i >= maxQuantity)
                {
                    break;
                }
                if(clustersToCheck.size() == 0)
                {
                    break;
                }

                clustersToCheck.remove(best);
                bestPlaces.add(best);
                best.setBest(true);
            }



            CentroidCluster bestAndNearest = null;
            double distance = 0;
            double minimumDistance = 0;

            Point referencePoint = LykeApplication.MAP_PROJECTION.toPoint(referenceLatLng);
            // Walks picks in rating order and stops at the first one not ranked 1, so only that
            // leading run is compared by distance.
            for (CentroidCluster bestPlace : bestPlaces)
            {
                if(bestPlace.getRatingPlace() != 1)
                {
                    break;
                }
                // Squared projected distances are enough for finding the minimum, since no actual
                // length is needed.
                distance = Utils.distanceSquared(referencePoint, bestPlace.getProjectedCentroid());
                if (bestAndNearest == null || distance < minimumDistance)
                {
                    bestAndNearest = bestPlace;
                    minimumDistance = distance;
                }
            }
            if(bestAndNearest != null)
            {
                bestAndNearest.setBestAndNearest(true);
            }


        }

    }
    /**
     * Strict comparison keeps the first of equal ratings in the set's iteration order; a cluster
     * rated -1 or lower is never chosen, and if none rates higher the result is null.
     */
    private static CentroidCluster getBestPlace(Set<? extends CentroidCluster> clusters)
    {
        CentroidCluster best = null;
        double maximumRating = -1;
        for (CentroidCluster cluster : clusters)
        {
            if(cluster.getAdvancedRating()> maximumRating)
            {
                maximumRating = cluster.getAdvancedRating();
                best = cluster;
            }
        }

        return best;
    }


    public float getDistance()
    {
        return distance;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public int getDislikes()
    {
        return dislikes;
    }

    public void setDislikes(int dislikes)
    {
        this.dislikes = dislikes;
    }

    public int getLikes()
    {
        return likes;
    }

    public void setLikes(int likes)
    {
        this.likes = likes;
    }

    private int likes = 0;
    private int dislikes= 0;

    public GroundOverlay getGroundOverlay()
    {
        return groundOverlay;
    }

    public void setGroundOverlay(GroundOverlay groundOverlay)
    {
        this.groundOverlay = groundOverlay;
    }

    public GroundOverlayOptions getGroundOverlayOptions()
    {
        return groundOverlayOptions;
    }

    public void setGroundOverlayOptions(GroundOverlayOptions groundOverlayOptions)
    {
        this.groundOverlayOptions = groundOverlayOptions;
    }


    public float getRadiusInPixels()
    {
        return radiusInPixels;
    }

    public void setRadiusInPixels(float radiusInPixels)
    {
        this.radiusInPixels = radiusInPixels;
    }

    public int getAlpha()
    {
        return alpha;
    }

    public void setAlpha(int alpha)
    {
        this.alpha = alpha;
    }

    public int getSelectedColor()
    {
        return selectedColor;
    }

    public void setSelectedColor(int selectedColor)
    {
        this.selectedColor = selectedColor;
    }
}
