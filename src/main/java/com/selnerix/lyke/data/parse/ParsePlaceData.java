/*
 * Moves places between the app's Place model and Parse "Place" records in both directions.
 * savePlacesToParse keeps only the Foursquare places from a list, converts each one with
 * convertFoursquarePlaceToParsePlace and uploads them in one background batch, tagged with the
 * current user when one is logged in. For reading, receiveDataInternal, run through the
 * AsyncGeoData base, queries stored places within the radius around the location. It converts each
 * result with convertParsePlaceToPlace, appends it to the list from getData, and then calls
 * onDataReceived with an error flag.
 */
package com.selnerix.lyke.data.parse;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.data.geo_data_model.Category;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.utils.LykeLog;
import com.selnerix.lyke.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class ParsePlaceData extends AsyncGeoData<Place> {

    public ParsePlaceData(LatLng location, float radius, AsyncDataListener<ParsePlaceData> listener) {
        super(location, radius, listener);
    }

    public static void savePlacesToParse(List<? extends Place> places) {
        final ParseUser user = ParseUser.getCurrentUser();
        // Items that are not FoursquarePlace are skipped without notice; if none remain, an empty
        // batch is still passed to saveAllInBackground.
        ArrayList<ParsePlace> placesToSafe = new ArrayList<>();
        for (final Place placeToSafe : places) {
            if (placeToSafe instanceof FoursquarePlace) {
                final FoursquarePlace foursquarePlace = (FoursquarePlace) placeToSafe;
                placesToSafe.add(ParsePlaceData.convertFoursquarePlaceToParsePlace(foursquarePlace, user));
            }
        }
        // The outcome is only logged, so callers of this method never learn whether the upload
        // succeeded.
        ParsePlace.saveAllInBackground(placesToSafe, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    LykeLog.d("places imported to parse");
                } else {
                    // Something went wrong.
                    LykeLog.d("Parse error");
                }
            }
        });

    }

    /**
     * Precondition: the venue's location and category must be non-null, because both are
     * dereferenced here. Foursquare likes and dislikes go into the fakeLikes and fakeDislikes
     * fields.
     */
    public static ParsePlace convertFoursquarePlaceToParsePlace(FoursquarePlace foursquarePlace, ParseUser user) {
        ParsePlace parsePlace = new ParsePlace();
        ParseGeoPoint geoPoint = new ParseGeoPoint(foursquarePlace.getLocation().latitude, foursquarePlace.getLocation().longitude);
        parsePlace.setLocation(geoPoint);
        parsePlace.setFakeLikes(foursquarePlace.getLikes());
        parsePlace.setFakeDislikes(foursquarePlace.getDislikes());
        // With no logged-in user the field is left unset, and such records read back with a null
        // user.
        if (user != null) {
            parsePlace.setUser(user);
        }
        parsePlace.setFoursquareCheckinsCount(foursquarePlace.getCheckinsCount());
        parsePlace.setFoursquareUsersCount(foursquarePlace.getUsersCount());
        parsePlace.setFoursquareTipCount(foursquarePlace.getTipCount());
        parsePlace.setFoursquareRating(foursquarePlace.getRating());
        parsePlace.setExternalId(foursquarePlace.getId());
        parsePlace.setName(foursquarePlace.getName());
        parsePlace.setCategory(foursquarePlace.getCategory().getName());
        parsePlace.setCategoryId(foursquarePlace.getCategory().getId());
        parsePlace.setSource(foursquarePlace.getSource());
        // A venue without a photo has none to store: Parse refuses null values.
        if (foursquarePlace.getPhotoPrefix() != null) {
            parsePlace.setFoursquarePhotoPrefix(foursquarePlace.getPhotoPrefix());
            // The suffix is written whenever the prefix exists; the suffix itself is not checked
            // for null.
            parsePlace.setFoursquarePhotoSuffix(foursquarePlace.getPhotoSuffix());
        }

        return parsePlace;
    }

    /**
     * Builds only the fields the map needs: the Foursquare counts, rating, url and imageUrl are
     * not copied back. The id set here is the stored external id, not the Parse object id.
     */
    public static Place convertParsePlaceToPlace(ParsePlace parsePlace) {
        Place place = new Place();
        place.setId(parsePlace.getExternalId());
        place.setName(parsePlace.getName());
        place.setLocation(Utils.getLatLngFromParseGeoPoint(parsePlace.getLocation()));
        place.setCategory(Category.getCategory(parsePlace.getCategoryId(), parsePlace.getCategory()));
        place.setSource(parsePlace.getSource());
        place.setLikes(parsePlace.getFakeLikes());
        place.setDislikes(parsePlace.getFakeDislikes());
        place.setPhotoSuffix(parsePlace.getFoursquarePhotoSuffix());
        place.setPhotoPrefix(parsePlace.getFoursquarePhotoPrefix());
        return place;
    }

    @Override
    protected void receiveDataInternal() {
        LatLng location = getLocation();
        float radius = getRadius();

        // Create a query for places
        ParseGeoPoint myPoint = Utils.getParseGeoPointFromLatLng(location);
        ParseQuery<ParsePlace> query = ParsePlace.getQuery();
        // Interested in locations near user.
        query.whereWithinKilometers("location", myPoint, radius / 1000f);
        // Newest first with a cap, so when there are more matches than PARSE_MAX_SEARCH_RESULTS
        // the oldest are dropped.
        query.orderByDescending("createdAt");
        query.setLimit(LykeApplication.PARSE_MAX_SEARCH_RESULTS);
        // Execute the find asynchronously
        query.findInBackground(new FindCallback<ParsePlace>() {
            public void done(List<ParsePlace> parsePlaces, ParseException e) {
                boolean hasErrors = false;
                if (e == null) {
                    // Results are appended to the list returned by getData; nothing here clears it
                    // first.
                    List<Place> places = ParsePlaceData.this.getData();
                    for (ParsePlace parsePlace : parsePlaces) {
                        places.add(ParsePlaceData.convertParsePlaceToPlace(parsePlace));
                    }
                } else {
                    LykeLog.d("An error occurred while querying for map posts.", e);
                    hasErrors = true;
                }

                // Called on both success and error, so the base class always learns the fetch has
                // ended; on error the data list is left unchanged.
                ParsePlaceData.this.onDataReceived(hasErrors);
            }
        });
    }
}
