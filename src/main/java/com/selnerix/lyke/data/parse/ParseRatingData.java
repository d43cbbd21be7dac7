/*
 * Loads the Rating records stored within a radius of a location for the AsyncGeoData base to pass
 * to its listener, and converts LatLng values to and from a text form. receiveDataInternal builds
 * a geo query on the rating "location" field, sorted newest first and capped at
 * PARSE_MAX_SEARCH_RESULTS. On success it replaces the data list with the results, then calls
 * onDataReceived with the error flag.
 */
package com.selnerix.lyke.data.parse;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.utils.LykeLog;
import com.selnerix.lyke.utils.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class ParseRatingData extends AsyncGeoData<ParseRating> {
    private static final String LOCATION_SEPARATOR = ";";

    public ParseRatingData(LatLng location, float radius, AsyncDataListener<ParseRatingData> listener) {
        super(location, radius, listener);
    }

    public static String getStringFromLatLng(LatLng location){
        // Example: latitude 52.5 and longitude 13.4 become "52.5;13.4".
        return location.latitude + LOCATION_SEPARATOR + location.longitude;
    }

    public static LatLng getLatLngFromString(String location){
        // Splits at the first ";". Without one, indexOf returns -1 and substring throws; a part
        // that is not a number makes Double.valueOf throw NumberFormatException.
        int separatorIndex = location.indexOf(LOCATION_SEPARATOR);
        double lat = Double.valueOf(location.substring(0, separatorIndex));
        double lng = Double.valueOf(location.substring(separatorIndex + 1, location.length()));

        return new LatLng(lat, lng);
    }


    @Override
    public void receiveDataInternal() {
        // Create a query for ratings
        ParseGeoPoint myPoint = Utils.getParseGeoPointFromLatLng(getLocation());
        ParseQuery<ParseRating> mapQuery = ParseRating.getQuery();
        // Interested in locations near user.
        mapQuery.whereWithinKilometers("location", myPoint, getRadius() / 1000f);
        mapQuery.orderByDescending("createdAt");
        mapQuery.setLimit(LykeApplication.PARSE_MAX_SEARCH_RESULTS);
        // Execute the find asynchronously
        mapQuery.findInBackground(new FindCallback<ParseRating>() {
            public void done(List<ParseRating> ratings, ParseException e) {
                boolean hasErrors = false;
                if (e == null) {
                    // Copies the results into a new list that replaces the data, unlike
                    // ParsePlaceData, which appends to its existing list.
                    setData(new ArrayList<>(ratings));
                } else {
                    LykeLog.d("An error occurred while querying for map posts.", e);
                    hasErrors = true;
                }

                // Runs on both paths, so the listener is notified even when the query fails.
                ParseRatingData.this.onDataReceived(hasErrors);
            }
        });
    }
}
