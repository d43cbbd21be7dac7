/*
 * Wraps a Parse "Rating" record: a like flag set by a user, plus a copy of the rated place's
 * source, external id, name and category stored beside it. It implements GeoPlace by exposing the
 * stored "location" geo point as a LatLng, which lets ParseRatingData run radius searches on
 * ratings. Two further locations, placeLocation and originalLocation, are kept as plain strings
 * rather than geo points, so they cannot take part in geo queries. Like ParsePlace, every accessor
 * maps to one fixed field key, and changes stay local until the object is saved.
 */
package com.selnerix.lyke.data.parse;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.utils.Utils;
import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("Rating")
public class ParseRating extends ParseObject implements GeoPlace {
    public static ParseQuery<ParseRating> getQuery() {
        return ParseQuery.getQuery(ParseRating.class);
    }

    /**
     * getBoolean yields false when the field is missing, so a rating saved without it reads as a
     * dislike.
     */
    public boolean getLike() {
        return getBoolean("like");
    }

    public void setLike(boolean value) {
        put("like", value);
    }

    public ParseUser getUser() {
        return getParseUser("user");
    }

    public void setUser(ParseUser value) {
        put("user", value);
    }

    public int getSource() {
        return getInt("source");
    }

    public void setSource(int source) {
        put("source", source);
    }

    /**
     * Kept under its own key apart from "source", so the rating's source and the rated place's
     * source are stored separately.
     */
    public int getPlaceSource() {
        return getInt("placeSource");
    }

    public void setPlaceSource(int placeSource) {
        put("placeSource", placeSource);
    }

    public String getPlaceExternalId() {
        return getString("placeExternalId");
    }

    public void setPlaceExternalId(String placeExternalId) {
        put("placeExternalId", placeExternalId);
    }

    public String getPlaceName() {
        return getString("placeName");
    }

    public void setPlaceName(String PlaceName) {
        put("placeName", PlaceName);
    }

    public String getPlaceCategory() {
        return getString("placeCategory");
    }

    public void setPlaceCategory(String PlaceCategory) {
        put("placeCategory", PlaceCategory);
    }

    public String getPlaceCategoryId() {
        return getString("placeCategoryId");
    }

    public void setPlaceCategoryId(String PlaceCategoryId) {
        put("placeCategoryId", PlaceCategoryId);
    }

    public String getPlaceLocation() {
        return getString("placeLocation");
    }

    public void setPlaceLocation(String PlaceLocation) {
        put("placeLocation", PlaceLocation);
    }

    public double getAccuracy() {
        // Reads as 0 when unset.
        return getDouble("accuracy");
    }

    public void setAccuracy(double value) {
        put("accuracy", value);
    }

    public String getOriginalLocation() { return getString("originalLocation"); }

    public void setOriginalLocation(String value) { put("originalLocation", value); }

    /**
     * Only this geo point field is searched by the radius query in ParseRatingData.
     */
    @Override
    public LatLng getLocation() {
        return Utils.getLatLngFromParseGeoPoint(getParseGeoPoint("location"));
    }

    public void setLocation(ParseGeoPoint value) {
        put("location", value);
    }
}
