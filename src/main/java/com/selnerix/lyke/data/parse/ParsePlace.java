/*
 * Gives typed getters and setters over a Parse object of server class "Place", each reading or
 * writing one named field through getInt, getString, getDouble, put and similar calls. Field keys
 * are case-sensitive strings: the Foursquare keys start with a capital letter while the rest are
 * camel case, so a getter and its setter must use exactly the same key. getQuery is the starting
 * point for searching stored places. Setters only change the local object, and nothing reaches the
 * server until it is saved, as ParsePlaceData does with saveAllInBackground.
 */
package com.selnerix.lyke.data.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * Ties this subclass to the server class "Place", so the queries built by getQuery return
 * ParsePlace instances.
 */
@ParseClassName("Place")
public class ParsePlace extends ParseObject {
    public static ParseQuery<ParsePlace> getQuery() {
        return ParseQuery.getQuery(ParsePlace.class);
    }

    public int getFoursquareCheckinsCount() {
        // getInt yields 0 when the field is missing, so a record saved without this count reads as
        // 0 rather than failing.
        return getInt("FoursquareCheckinsCount");
    }

    public void setFoursquareCheckinsCount(int checkinCount) {
        put("FoursquareCheckinsCount", checkinCount);
    }

    public int getFoursquareUsersCount() {
        return getInt("FoursquareUsersCount");
    }

    public void setFoursquareUsersCount(int userCount) {
        put("FoursquareUsersCount", userCount);
    }

    public int getFoursquareTipCount() {
        return getInt("FoursquareTipCount");
    }

    public void setFoursquareTipCount(int tipCount) {
        put("FoursquareTipCount", tipCount);
    }

    public double getFoursquareRating() {
        return getDouble("FoursquareRating");
    }

    public void setFoursquareRating(double rating) {
        put("FoursquareRating", rating);
    }

    /**
     * External id of the place at its source, e.g. the Foursquare venue id.
     */
    public String getExternalId(){
        return getString("externalId");
    }

    public void setExternalId(String externalId) {
        put("externalId", externalId);
    }

    public int getSource() {
        // ParsePlaceData fills this from the converted place's own getSource value.
        return getInt("source");
    }

    public void setSource(int source) {
        put("source", source);
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getCategory() {
        return getString("category");
    }

    public void setCategory(String category) {
        put("category", category);
    }

    public String getCategoryId() {
        return getString("categoryId");
    }

    public void setCategoryId(String categoryId) {
        put("categoryId", categoryId);
    }

    public int getFakeLikes() {
        // ParsePlaceData fills this from the Foursquare venue's like count, not from ratings made
        // in this app.
        return getInt("fakeLikes");
    }

    public void setFakeLikes(int fakeLikes) {
        put("fakeLikes", fakeLikes);
    }

    public int getFakeDislikes() {
        return getInt("fakeDislikes");
    }

    public void setFakeDislikes(int fakeDislikes) {
        put("fakeDislikes", fakeDislikes);
    }

    public ParseUser getUser() {
        // Null for records saved while no user was logged in, because
        // convertFoursquarePlaceToParsePlace then leaves the field unset.
        return getParseUser("user");
    }

    public void setUser(ParseUser value) {
        put("user", value);
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    public void setLocation(ParseGeoPoint value) {
        put("location", value);
    }

    public String getUrl() {
        return getString("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getImageUrl() {
        return getString("imageUrl");
    }

    public void setImageUrl(String url) {
        put("imageUrl", url);
    }

    public String getFoursquarePhotoPrefix() {
        // Prefix and suffix are stored only when the venue had a photo prefix, so both can read
        // back as null.
        return getString("FoursquarePhotoPrefix");
    }

    public void setFoursquarePhotoPrefix(String prefix) {
        put("FoursquarePhotoPrefix", prefix);
    }

    public String getFoursquarePhotoSuffix() {
        return getString("FoursquarePhotoSuffix");
    }

    public void setFoursquarePhotoSuffix(String suffix) {
        put("FoursquarePhotoSuffix", suffix);
    }
}
