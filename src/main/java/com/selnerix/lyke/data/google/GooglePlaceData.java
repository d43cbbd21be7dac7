/*
 * Fetches places around a location from the Google Places radar search endpoint and turns each
 * result into a GooglePlace holding only its place id and coordinates. The static init builds the
 * pipe-separated type filter used by every request. The AsyncGeoData constructor starts a fetch
 * when a listener is given. receiveDataInternal then runs on that worker thread and sends the
 * request through APICaller. In the response callback it stores the parsed list and calls
 * onDataReceived, which reports to the listener.
 */
package com.selnerix.lyke.data.google;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.R;
import com.selnerix.lyke.data.async_data_model.APICaller;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that could receive POI data directly:
 * (from Google places service).
 */
public class GooglePlaceData extends AsyncGeoData<GooglePlace> {
    /**
     * Shared by all instances and filled by init from a string array resource.
     */
    private static String categoriesForSearch = "";

    public GooglePlaceData(LatLng location, float radius, AsyncDataListener<GooglePlaceData> listener) {
        super(location, radius, listener);
    }

    public static void init(Context context) {
        initGoodCategories(context);
    }

    private static void initGoodCategories(Context context) {
        String[] goodCategories = context.getResources().getStringArray(R.array.google_place_good_categories_array);
        for (int i = 0; i < goodCategories.length; i++) {
            // Joins the resource entries with "|": for example, cafe and bar give "cafe|bar",
            // which URLEncoder later sends as cafe%7Cbar.
            categoriesForSearch += goodCategories[i];
            if (i < goodCategories.length - 1) {
                categoriesForSearch += "|";
            }
        }
    }

    @Override
    protected void receiveDataInternal() {
        LatLng location = getLocation();
        // The float radius is truncated, so 1500.9 becomes 1500.
        int radius = (int) getRadius();
        String cmd = null;
        try {
            cmd = "https://maps.googleapis.com/maps/api/place/radarsearch/json?" +
                    "location=" + location.latitude + "," + location.longitude +
                    "&radius=" + radius +
                    "&types=" + URLEncoder.encode(categoriesForSearch, "UTF-8") +
                    "&key=YOUR_GOOGLE_PLACES_API_KEY";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        APICaller call = new APICaller();
        call.call(cmd, new APICaller.onResponseListener() {
            @Override
            public void onResponse(String result) {
                boolean hasErrors = false;
                // A failed request or a response that does not parse is an error; the previous data
                // is kept.
                ArrayList<GooglePlace> places = result != null ? parseData(result) : null;
                if (places != null) {
                    setData(places);
                }
                else {
                    hasErrors = true;
                }

                onDataReceived(hasErrors);
            }
        });
    }

    /**
     * Заполняем массив точек, извлекая данные из строки
     */
    private static ArrayList<GooglePlace> parseData(String response) {
        // A response without a results key yields an empty list, which the caller treats as
        // success. Only an exception, such as malformed JSON, makes this return null and marks the
        // fetch as failed.
        ArrayList<GooglePlace> data = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("results")) {
                JSONArray jsonArray = jsonObject.getJSONArray("results");

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject venue = jsonArray.getJSONObject(i);
                    GooglePlace googlePlace = parseVenueShort(venue);
                    // A venue that fails to parse is skipped without failing the whole response.
                    if (googlePlace != null) {
                        data.add(googlePlace);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Returns short venue to work with data faster and less heavy
     */
    private static GooglePlace parseVenueShort(JSONObject venue) {
        // Name and category are never set here, so isValid is false for these places. The
        // GooglePlace constructor has already set the source to GOOGLE_PLACE.
        GooglePlace poi = new GooglePlace();

        try {
            poi.setId(venue.getString("place_id"));
            JSONObject location = venue.getJSONObject("geometry").getJSONObject("location");
            poi.setLocation(new LatLng(location.getDouble("lat"), location.getDouble("lng")));
        }
        catch (Exception e) {
            e.printStackTrace();
            poi = null;
        }

        return poi;
    }

}
