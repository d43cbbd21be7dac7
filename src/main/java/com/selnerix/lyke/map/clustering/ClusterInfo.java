package com.selnerix.lyke.map.clustering;

import android.location.Location;

import com.selnerix.lyke.utils.Utils;

import java.util.Locale;

/**
 * The texts that cards and info panels show for a cluster: name, rating, category and the
 * distance from the user.
 */
public class ClusterInfo {

    public enum Type {
        PLACE, AREA
    }

    private final String name;
    private final String rating;
    private final int ratingColor;
    private final String category;
    private final Type type;
    private LykeCluster cluster;
    private int likes;
    private int dislikes;
    /**
     * Written by a background thread and read by the views; the text is null until a distance is
     * known.
     */
    private volatile int distance;
    private volatile String distanceStr;

    /**
     * Fills the info from the cluster and attaches it to the cluster. A cluster without a place
     * is an area named "Area" with no category.
     */
    public ClusterInfo(LykeCluster cluster) {
        this(cluster.getPlace() != null ? cluster.getPlace().getName() : "Area",
                String.valueOf(cluster.getSimpleRating()),
                cluster.getColor(),
                cluster.getPlace() != null ? cluster.getPlace().getCategory().getName() : "",
                cluster.getPlace() != null ? Type.PLACE : Type.AREA);
        this.cluster = cluster;
        likes = cluster.getLikes();
        dislikes = cluster.getDislikes();
        cluster.setInfo(this);
    }

    public ClusterInfo(String name, String rating, int ratingColor, String category, Type type) {
        this.name = name;
        this.rating = rating;
        this.ratingColor = ratingColor;
        this.category = category;
        this.type = type;
    }

    /**
     * Whole metres: 152 m; from 1000 m, kilometres with one decimal: 1.5 km.
     */
    public static String getDistanceDescription(int meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.US, "%.1f km", meters / 1000f);
    }

    /**
     * Measures from the location to the cluster's centroid; needs the cluster constructor.
     */
    public void updateDistance(Location location) {
        // distanceTo returns metres as a float; the cast truncates, e.g. 152.9 becomes 152.
        int meters = (int) location.distanceTo(Utils.getLocationFromLatLng(cluster.getCentroid()));
        distance = meters;
        distanceStr = getDistanceDescription(meters);
    }

    public String getName() {
        return name;
    }

    public String getRating() {
        return rating;
    }

    public int getRatingColor() {
        return ratingColor;
    }

    public String getCategory() {
        return category;
    }

    public Type getType() {
        return type;
    }

    public String getDistanceStr() {
        return distanceStr;
    }

    public void setDistanceStr(String distanceStr) {
        this.distanceStr = distanceStr;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setDislikes(int dislikes) {
        this.dislikes = dislikes;
    }
}
