/*
 * Holds one cluster of area or place items, its rating, rank and likes, and the marker, overlay
 * and options the renderer draws for it. The static part reads border styling from resources and
 * gives zoom-dependent size limits that double with each zoom level below 17. initCentroid
 * averages the item coordinates and projects the result. initRadius then uses that projected
 * centroid to find the farthest item and clamp the cluster's on-map radius between the minimum and
 * maximum for the zoom.
 */
package com.selnerix.lyke.map.clustering;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.geometry.Bounds;
import com.selnerix.lyke.map.geometry.DoublePoint;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LykeCluster implements Cluster {

  /**
   * The three border values are zero until init runs.
   */
  public static int BORDER_COLOR;
  public static int BORDER_COLOR_SELECTED;
  public static int BORDER_WIDTH;
  /**
   * Sorts highest rating first; ratings 3 and 5 come out as 5, then 3.
   */
  public static Comparator<LykeCluster> sortByAdvancedRating =
      new Comparator<LykeCluster>() {
        @Override
        public int compare(LykeCluster x, LykeCluster y) {
          double c1 = x.getAdvancedRating();
          double c2 = y.getAdvancedRating();
          return Double.compare(c2, c1);
        }
      };
  /**
   * Sorts by simple rating, highest first, in the same way.
   */
  public static Comparator<LykeCluster> sortBySimpleRating =
      new Comparator<LykeCluster>() {
        @Override
        public int compare(LykeCluster x, LykeCluster y) {
          float c1 = x.getSimpleRating();
          float c2 = y.getSimpleRating();
          return Float.compare(c2, c1);
        }
      };
  /**
   * Fixed at construction and separate from the centroid computed from the items.
   */
  private final LatLng location;
  private final List<LykeClusterItem> items = new ArrayList<>();
  private float distance;
  private float simpleRating;
  private int rank;
  private LatLng centroid;
  private LatLng endPoint;
  /**
   * -1 is below any squared distance, so the first item checked always becomes the end point.
   */
  private double projectedDistanceToEndPoint = -1;
  private double advancedRating;
  private int color;
  private float sizeRatio;
  private float radius;
  private DoublePoint projectedCentroid;
  private int zoomLevel;
  private Marker marker;
  private MarkerOptions markerOptions;
  private LatLngBounds latLngBounds;
  private Bounds projectedBounds;
  private float radiusOnMap;
  private Place place;
  private ClusterInfo info;
  private int likes = 0;
  private int dislikes = 0;
  private GroundOverlay groundOverlay;
  private GroundOverlayOptions groundOverlayOptions;
  private float alpha;
  private float radiusInPixels;
  private Type type;
  private Bitmap markerIcon;

  public LykeCluster(LatLng location, Cluster.Type type) {
    this.location = location;
    this.type = type;
  }

  public static void init(Context context) {
    Resources resources = context.getResources();
    // Twice the screen density, at least 1: a density of 1.5 gives 3, and 0.4 gives (int) 0.8 = 0,
    // raised to 1.
    BORDER_WIDTH = Math.max((int) (2.0F * LykeApplication.SCREEN_DENSITY),
        1);
    BORDER_COLOR = resources.getColor(R.color.area_border);
    BORDER_COLOR_SELECTED = resources.getColor(R.color.area_border_selected);
  }

  /**
   * The merge radius is the same as the maximum cluster size.
   */
  public static float getMergeRadiusInMetersAtZoomLevel(int zoom) {
    return getMaxSizeInMetersAtZoomLevel(zoom);
  }

  public static float getMaxSizeInMetersAtZoomLevel(int zoom) {
    // 20 m at zoom 17, doubling per level below it: zoom 15 gives 2^2 × 20 = 80, and zoom 18 gives
    // 10.
    return (float) (Math.pow(2.0, 17 - zoom) * 20.0);
  }

  private static LykeCluster getBestPlace(Set<LykeCluster> clusters) {
    // Keeps the first cluster with the highest rating. It returns null for an empty set, or when
    // no rating is above -1.
    double max = -1;
    LykeCluster bestPlace = null;
    for (LykeCluster c : clusters) {
      if (c.getAdvancedRating() > max) {
        max = c.getAdvancedRating();
        bestPlace = c;
      }
    }
    return bestPlace;
  }

  public static float getMinSizeInMetersAtZoomLevel(int zoom) {
    // Always half the maximum; zoom 15 gives 40.
    return (float) (Math.pow(2.0, 17 - zoom) * 10.0);
  }

  /**
   * Plain arithmetic mean of latitudes and longitudes. With no items, both sums are 0 and 0.0 / 0
   * gives NaN.
   */
  public void initCentroid() {
    double centroidLat = 0;
    double centroidLng = 0;
    for (LykeClusterItem item : getItems()) {
      centroidLat += item.getLocation().latitude;
      centroidLng += item.getLocation().longitude;
    }
    centroidLat = centroidLat / getSize();
    centroidLng = centroidLng / getSize();
    setCentroid(new LatLng(centroidLat, centroidLng));
  }

  /**
   * Needs setCentroid first, since projectedCentroid is read. The farthest-item maximum is not
   * reset, so a repeat call only replaces endPoint with a farther item.
   */
  public void initRadius(int discreteZoomLevel) {
    for (LykeClusterItem item : getItems()) {
      double distToCenter = Utils.distanceSquared(projectedCentroid, item.getProjectedLocation());
      checkIfEndPoint(distToCenter, item.getLocation());
    }
    if (getSize() > 1) {// to avoid only one element in cluster
      float distance = Utils.getDistanceBetweenLatLng(centroid, endPoint);
      // Clamped to the zoom's range; at zoom 15, a 25 m spread gives max(25, 40) = 40 and then
      // min(40, 80) = 40, while radius becomes max(25, 10) = 25.
      radiusOnMap = Math.min(
          Math.max(distance, getMinSizeInMetersAtZoomLevel(discreteZoomLevel)),
          getMaxSizeInMetersAtZoomLevel(discreteZoomLevel));
      radius = Math.max(distance, 10);
    } else {
      // A single item has no spread, so it gets the fixed 10 and the zoom's minimum on-map size.
      radius = 10;
      radiusOnMap = getMinSizeInMetersAtZoomLevel(discreteZoomLevel);
    }
    // The ratio is applied after clamping, so the result can fall outside the min–max range.
    radiusOnMap = radiusOnMap * LykeApplication.CLUSTER_RADIUS_RATIO;
  }

  public boolean checkIfEndPoint(double distToCenter, LatLng location) {
    // The strict comparison means, on a tie, the earlier item stays the end point.
    if (projectedDistanceToEndPoint < distToCenter) {
      projectedDistanceToEndPoint = distToCenter;
      endPoint = location;
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    return "Cluster{" +
        "centroid=" + centroid +
        ", items.size=" + items.size() +
        '}';
  }

  public float getSimpleRating() {
    return simpleRating;
  }

  public void setSimpleRating(float rating) {
    this.simpleRating = rating;
  }

  public int getRank() {
    return rank;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public DoublePoint getProjectedCentroid() {
    return projectedCentroid;
  }

  public double getAdvancedRating() {
    return advancedRating;
  }

  public void setAdvancedRating(double rating) {
    this.advancedRating = rating;
  }

  public LatLng getCentroid() {
    return centroid;
  }

  public void setCentroid(LatLng centroid) {
    // Keeps the projected centroid in step with the geographic one, for use by initRadius.
    this.centroid = centroid;
    this.projectedCentroid = LykeApplication.MAP_PROJECTION.toPoint(centroid);
  }

  public LatLng getEndPoint() {
    return endPoint;
  }

  public void setEndPoint(LatLng endPoint) {
    this.endPoint = endPoint;
  }

  public boolean add(LykeClusterItem t) {
    // Duplicates are allowed, and centroid and radius are not recomputed.
    return items.add(t);
  }

  @Override
  public LatLng getLocation() {
    return location;
  }

  @Override
  public Collection<LykeClusterItem> getItems() {
    // Returns the backing list itself, so changes by callers change this cluster.
    return items;
  }

  @Override
  public int getSize() {
    return items.size();
  }

  public boolean remove(GeoPlace t) {
    // Removes the first item equal to the argument and reports whether one was found.
    return items.remove(t);
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public float getSizeRatio() {
    return sizeRatio;
  }

  public void setSizeRatio(float sizeRatio) {
    this.sizeRatio = sizeRatio;
  }

  public float getRadius() {
    return radius;
  }

  public void setRadius(float radius) {
    this.radius = radius;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public void setZoomLevel(int zoomLevel) {
    this.zoomLevel = zoomLevel;
  }

  public Marker getMarker() {
    return marker;
  }

  public void setMarker(Marker marker) {
    this.marker = marker;
  }

  public MarkerOptions getMarkerOptions() {
    return markerOptions;
  }

  public void setMarkerOptions(MarkerOptions markerOptions) {
    this.markerOptions = markerOptions;
  }

  public LatLngBounds getLatLngBounds() {
    return latLngBounds;
  }

  public void setLatLngBounds(LatLngBounds latLngBounds) {
    this.latLngBounds = latLngBounds;
  }

  public Bounds getProjectedBounds() {
    return projectedBounds;
  }

  public void setProjectedBounds(Bounds projectedBounds) {
    this.projectedBounds = projectedBounds;
  }

  public float getRadiusOnMap() {
    return radiusOnMap;
  }

  public void setRadiusOnMap(float radiusOnMap) {
    this.radiusOnMap = radiusOnMap;
  }

  public Place getPlace() {
    return place;
  }

  public void setPlace(Place place) {
    this.place = place;
  }

  public ClusterInfo getInfo() {
    return info;
  }

  public void setInfo(ClusterInfo info) {
    this.info = info;
  }

  public float getDistance() {
    return distance;
  }

  public void setDistance(float distance) {
    this.distance = distance;
  }

  public int getDislikes() {
    return dislikes;
  }

  public void setDislikes(int dislikes) {
    this.dislikes = dislikes;
  }

  public int getLikes() {
    return likes;
  }

  public void setLikes(int likes) {
    this.likes = likes;
  }

  public GroundOverlay getGroundOverlay() {
    return groundOverlay;
  }

  public void setGroundOverlay(GroundOverlay groundOverlay) {
    this.groundOverlay = groundOverlay;
  }

  public GroundOverlayOptions getGroundOverlayOptions() {
    return groundOverlayOptions;
  }

  public void setGroundOverlayOptions(GroundOverlayOptions groundOverlayOptions) {
    this.groundOverlayOptions = groundOverlayOptions;
  }

  public float getRadiusInPixels() {
    return radiusInPixels;
  }

  public void setRadiusInPixels(float radiusInPixels) {
    this.radiusInPixels = radiusInPixels;
  }

  public float getAlpha() {
    // The renderer uses this as the starting alpha of a fade-out.
    return alpha;
  }

  public void setAlpha(float alpha) {
    this.alpha = alpha;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Bitmap getMarkerIcon() {
    return markerIcon;
  }

  public void setMarkerIcon(Bitmap markerIcon) {
    this.markerIcon = markerIcon;
  }
}
