/*
 * Models a point of interest whose identity is the pair of its id and source. equals and hashCode
 * compare only those two fields, so places with the same id from different sources stay distinct,
 * while name, category, location and counts are ignored. Every location assignment also stores a
 * projected point from LykeApplication.MAP_PROJECTION, which getProjectedLocation returns.
 */
package com.selnerix.lyke.data.geo_data_model;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.map.geometry.DoublePoint;

public class Place implements GeoPlace {
    /**
     * Shared fallback place, with the unknown category, coordinates (0, 0) and source 0.
     */
    public static final Place UNKNOWN_PLACE =
            new Place(
                    "0",
                    "Unknown place",
                    Category.getCategory("", ""),
                    new LatLng(0, 0),
                    0);
    private String id;
    private String name;
    private Category category;
    private LatLng location;
    private int source;
    private String photoSuffix;
    private String photoPrefix;

    private int likes = 0;
    private int dislikes = 0;

    private DoublePoint projectedLocation;

    /**
     * Leaves location and projectedLocation null until setLocation is called; GooglePlace starts
     * from this constructor.
     */
    public Place() {
    }

    public Place(String id, String name, Category category, LatLng location, int source) {
        this.id = id;
        this.name = name;
        this.category = category;
        setLocation(location);
        this.source = source;
    }

    /**
     * Uses the same formula as hashCode, so a caller can get a place's hash from its id and source
     * without building a Place. For id "a" (hashCode 97) and source 2 it gives 97 * 31 + 2 = 3009.
     */
    public static int getPlaceHashcode(String id, int source) {
        return ((id != null ? id.hashCode() : 0) * 31 + source);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Place)) return false;

        Place place = (Place) o;

        if (source != place.source) return false;
        if (id != null ? !id.equals(place.id) : place.id != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + source;
        return result;
    }

    @Override
    public String toString() {
        // Needs a non-null category and location; isValid checks both, plus the name.
        return name + "(" + category.getName() + ") " + getLocation().toString();
    }

    public boolean isValid() {
        return
                getName() != null &&
                getLocation() != null &&
                getCategory() != null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
        // Recomputed on every call, including from the constructor, so the projected point always
        // matches the latest location set through this method.
        projectedLocation = LykeApplication.MAP_PROJECTION.toPoint(location);
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        // Values of zero or below are ignored, so once a positive count is stored this setter
        // cannot reset it to zero.
        if (likes > 0)
            this.likes = likes;
    }

    public int getDislikes() {
        return dislikes;
    }

    public void setDislikes(int dislikes) {
        if (dislikes > 0)
            this.dislikes = dislikes;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public DoublePoint getProjectedLocation() {
        return this.projectedLocation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhotoSuffix() {
        return photoSuffix;
    }

    public void setPhotoSuffix(String photoSuffix) {
        this.photoSuffix = photoSuffix;
    }

    public String getPhotoPrefix() {
        return photoPrefix;
    }

    public void setPhotoPrefix(String photoPrefix) {
        this.photoPrefix = photoPrefix;
    }
}
