package com.selnerix.lyke.data.foursquare;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.R;
import com.selnerix.lyke.data.async_data_model.APICaller;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.data.geo_data_model.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foursquare async geo data, received through the explore or search venue APIs.
 */
public class FoursquareData extends AsyncGeoData<FoursquarePlace> {

    private static final String CMD_EXPLORE = "https://api.foursquare.com/v2/venues/explore?";
    private static final String CMD_SEARCH = "https://api.foursquare.com/v2/venues/search?";
    /**
     * Filled by init() and empty until then, so nothing is vetoed before that. Each init() call
     * appends the entries again.
     */
    private static final ArrayList<String> BAD_CATEGORIES = new ArrayList<String>();

    private Type type;
    
    public enum Type {
        EXPLORE,
        SEARCH
    }

    /**
     * The request starts at the end of this constructor, so location, radius and type are set
     * before it. type must not be null, because receiveDataInternal switches on it and a switch on
     * a null enum throws NullPointerException.
     */
    public FoursquareData(LatLng location, float radius, Type type, AsyncDataListener<FoursquareData> listener) {
        super();
        this.type = Type.EXPLORE;
        setLocation(location);
        setRadius(radius);
        setType(type);
        this.receiveData(listener);
    }
    
    @Override
    protected void receiveDataInternal() {
        switch (type) {
            case EXPLORE:
                receiveExploreData();
                break;
            case SEARCH:
                receiveSearchData();
                break;
            default:
                receiveExploreData();
                break;
        }
    }

    private void receiveExploreData() {
        LatLng location = getLocation();
        // The radius is truncated toward zero: 150.9f sends 150.
        int radius = (int) getRadius();
        String cmd = CMD_EXPLORE +
                "&client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&v=20150201" +
                "&ll=" + location.latitude + "," + location.longitude +
                "&radius=" + radius +
                "&limit=50" +
                "&time=any" +
                "&day=any" +
                "&section=topPicks"+
                "&venuePhotos=1";
        APICaller call = new APICaller();
        call.call(cmd, new APICaller.onResponseListener() {
            @Override
            public void onResponse(String data) {
                // A failed request or a response that does not parse is an error, and the data
                // stays as it was.
                boolean hasErrors = false;
                List<FoursquarePlace> places = data != null ? parseExploreData(data) : null;
                if (places != null) {
                    setData(places);
                } else {
                    hasErrors = true;
                }
                onDataReceived(hasErrors);
            }
        });
    }

    private void receiveSearchData() {
        LatLng location = getLocation();
        int radius = (int) getRadius();
        // Search sends no radius and asks for at most 10 venues, against 50 for explore.
        String cmd = CMD_SEARCH +
                "&client_id=YOUR_CLIENT_ID" +
                "&client_secret=YOUR_CLIENT_SECRET" +
                "&v=20150201" +
                "&ll=" + location.latitude + "," + location.longitude +
                "&limit=10" +
                "&intent=checkin";
        APICaller call = new APICaller();
        call.call(cmd, new APICaller.onResponseListener() {
            @Override
            public void onResponse(String data) {
                boolean hasErrors = false;
                List<FoursquarePlace> places = data != null ? parseSearchData(data) : null;
                if (places != null) {
                    setData(places);
                } else {
                    hasErrors = true;
                }
                onDataReceived(hasErrors);
            }
        });
    }


    /**
     * Walks response.groups[].items[].venue. Missing groups or items give an empty list, and a
     * venue that parseVenue rejects is skipped. Any other JSON failure returns null for the whole
     * list.
     */
    private static List<FoursquarePlace> parseExploreData(String data) {
        List<FoursquarePlace> foursquarePOIs = new ArrayList<FoursquarePlace>();
        JSONObject jsonDataObject;
        try {
            jsonDataObject = new JSONObject(data);
            if (jsonDataObject.getJSONObject("response").has("groups")) {
                JSONArray groupArray = jsonDataObject.getJSONObject("response").getJSONArray("groups");

                for (int groupIndex = 0; groupIndex < groupArray.length(); groupIndex++) {
                    JSONObject groupObject = groupArray.getJSONObject(groupIndex);
                    if (groupObject.has("items")) {
                        JSONArray venueArray = groupObject.getJSONArray("items");

                        for (int venueIndex = 0; venueIndex < venueArray.length(); venueIndex++) {
                            JSONObject venueObject = venueArray.getJSONObject(venueIndex);
                            if (venueObject.has("venue")) {
                                JSONObject actualVenueObject = venueObject.getJSONObject("venue");
                                FoursquarePlace venue = parseVenue(actualVenueObject);
                                if (venue != null) {
                                    foursquarePOIs.add(venue);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            foursquarePOIs = null;
        }
        return foursquarePOIs;
    }

    /**
     * Walks response.venues[]. A missing venues key gives an empty list, and a venue that
     * parseVenue rejects is skipped. Any other JSON failure returns null for the whole list.
     */
    private static List<FoursquarePlace> parseSearchData(String data) {
        List<FoursquarePlace> foursquarePOIs = new ArrayList<FoursquarePlace>();
        JSONObject jsonDataObject;
        try {
            jsonDataObject = new JSONObject(data);
            if (jsonDataObject.getJSONObject("response").has("venues")) {
                JSONArray venueArray = jsonDataObject.getJSONObject("response").getJSONArray("venues");
                for (int venueIndex = 0; venueIndex < venueArray.length(); venueIndex++) {
                    JSONObject actualVenueObject = venueArray.getJSONObject(venueIndex);
                    FoursquarePlace venue = parseVenue(actualVenueObject);
                    if (venue != null) {
                        foursquarePOIs.add(venue);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            foursquarePOIs = null;
        }
        return foursquarePOIs;
    }

    /**
     * Parses a venue from the venue JSONObject.
     * @param venueObject the venue JSON object.
     * @return the parsed venue, null if it could not be parsed.
     */
    private static FoursquarePlace parseVenue(JSONObject venueObject) {
        // Required keys are id, name, location, stats with all three counts, and categories. If
        // any one is missing, the whole venue comes back null.
        FoursquarePlace foursquarePlace = new FoursquarePlace();
        try {
            foursquarePlace.setId(venueObject.getString("id"));
            foursquarePlace.setName(venueObject.getString("name"));
            
            JSONObject locationObject = venueObject.getJSONObject("location");

            // Coordinates are optional. When both are present, distance must be present too, or
            // the venue is rejected.
            if (locationObject.has("lat") && locationObject.has("lng")) {
                foursquarePlace.setLocation(new LatLng(locationObject.getDouble("lat"), locationObject.getDouble("lng")));
                foursquarePlace.setDistance(locationObject.getInt("distance"));
            }

            JSONObject statsObject = venueObject.getJSONObject("stats");
            foursquarePlace.setCheckinsCount(statsObject.getInt("checkinsCount"));
            foursquarePlace.setUsersCount(statsObject.getInt("usersCount"));
            foursquarePlace.setTipCount(statsObject.getInt("tipCount"));

            if (venueObject.has("rating")) {
                foursquarePlace.setRating(venueObject.getDouble("rating"));
            }

            JSONArray categoriesArray = venueObject.getJSONArray("categories");
            for (int categoryIndex = 0; categoryIndex < categoriesArray.length(); categoryIndex++) {
                JSONObject categoryObject = categoriesArray.getJSONObject(categoryIndex);
                // Only the first category marked primary is used. Without one, the category stays
                // unset.
                if (categoryObject.has("primary")) {
                    if (categoryObject.getBoolean("primary")) {
                        foursquarePlace.setCategory(Category.getCategory(categoryObject.getString("id"), categoryObject.getString("name")));
                        break;
                    }
                }
            }

            if (venueObject.has("rating")) {
                foursquarePlace.setRating(venueObject.getDouble("rating"));
            }

            // Only the first photo of the first group is kept. An empty groups or items array
            // leaves the photo unset.
            if (venueObject.has("photos")) {
                JSONObject photosObject = venueObject.getJSONObject("photos");
                JSONArray groupArray = photosObject.getJSONArray("groups");
                if (groupArray.length() > 0) {
                    JSONObject groupObject = groupArray.getJSONObject(0);
                    JSONArray groupItemsArray = groupObject.getJSONArray("items");
                    if (groupItemsArray.length() > 0) {
                        JSONObject itemObject = groupItemsArray.getJSONObject(0);
                        foursquarePlace.setPhotoPrefix(itemObject.getString("prefix"));
                        foursquarePlace.setPhotoSuffix(itemObject.getString("suffix"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            foursquarePlace = null;
        }
        return foursquarePlace;
    }

    /**
     * Initializes data.
     * @param context the applications context.
     */
    public static void init(Context context) {
        initBadCategories(context);
    }

    /**
     * Read from the resources the vetoed categories that are not good enough to suggest.
     */
    private static void initBadCategories(Context context) {
        // This must run before getBestPlaces, or the veto list has no effect.
        String[] badCategories = context.getResources().getStringArray(R.array.foursquare_bad_categories_array);
        for (int i = 0; i < badCategories.length; i++) {
            BAD_CATEGORIES.add(badCategories[i]);
        }
    }

    /**
     * Method that returns a list of up to 50 of the best places of a list. Filters out some categories.
     * @param foursquareData the foursquare poi list.
     * @return the first 50 places of the list with more checkins that the rest.
     */
    public static ArrayList<FoursquarePlace> getBestPlaces(FoursquareData foursquareData) {
        // getData() must already be non-null, so call this only after the data is received.
        ArrayList<FoursquarePlace> validPlaces = getValidPlaces(foursquareData.getData());

        ArrayList<FoursquarePlace> bestPlacesList = new ArrayList<FoursquarePlace>();

        if (validPlaces.size() > 0) {
            // Selection by repeated maximum: up to 50 passes, each scanning the remaining places
            // and removing the winner. Ties go to the place earliest in the list.
            for (int i = 0; i < 50; i++) {
                // Never null here, because every valid place has at least 10 check-ins, above
                // getBestPlace's starting threshold of 0.
                FoursquarePlace bestPlace = getBestPlace(validPlaces);
                validPlaces.remove(bestPlace);
                bestPlacesList.add(bestPlace);
                if (validPlaces.size() == 0) {
                    break;
                }
            }
        }

        return bestPlacesList;
    }

    /**
     * Keeps the valid places that are not in a vetoed category and have at least 10 check-ins.
     * @param places the places to filter.
     * @return the valid places.
     */
    private static ArrayList<FoursquarePlace> getValidPlaces(List<FoursquarePlace> places) {
        ArrayList<FoursquarePlace> validPlaces = new ArrayList<FoursquarePlace>();
        for (FoursquarePlace place : places) {
            if (!place.isValid() || BAD_CATEGORIES.contains(place.getCategory().getName()) ||
                    place.getCheckinsCount() < 10) {
                continue;
            }
            validPlaces.add(place);
        }
        return validPlaces;
    }

    /**
     * Returns the foursquare place with most amount of check-ins.
     * @param places the list of places to get the best from.
     * @return the foursquare place with most amount of check-ins.
     */
    private static FoursquarePlace getBestPlace(List<FoursquarePlace> places) {
        FoursquarePlace bestPlace = null;
        // Starts at 0 and uses a strict comparison. Places with 0 check-ins are never chosen, and
        // an empty or all-zero list returns null.
        int checkinsCount = 0;
        for (FoursquarePlace place : places) {
            if (place.getCheckinsCount() > checkinsCount) {
                checkinsCount = place.getCheckinsCount();
                bestPlace = place;
            }
        }
        return bestPlace;
    }

    /**
     * From a list of places gets the ones that are 100m or less away.
     * @param places the places to filter out.
     * @return the place that are at most 100m away and are valid.
     */
    public static ArrayList<FoursquarePlace> getClosestPlaces(List<FoursquarePlace> places) {
        ArrayList<FoursquarePlace> closestPlaces = new ArrayList<FoursquarePlace>();
        for (FoursquarePlace place : places) {
            // The limit is inclusive, so a distance of exactly 100 passes.
            if (place.getDistance() <= 100 && place.isValid()) {
                closestPlaces.add(place);
            }
        }
        return closestPlaces;
    }

    /**
     * From a list of FoursquarePlace objects, returns the rated ones with their likes and dislikes
     * estimated from the rating.
     * @param places the places to filter on.
     * @return a list of the rated places.
     */
    public static ArrayList<FoursquarePlace> getAnalyzedFoursquarePlaces(List<FoursquarePlace> places) {
        // The given place objects are updated in place and returned, so callers holding the input
        // list see the new likes and dislikes.
        ArrayList<FoursquarePlace> analyzedFoursquarePlaces = new ArrayList<FoursquarePlace>();

        int maxUserCount = 0;
        for (FoursquarePlace place : places) {
            if (place.getUsersCount() > maxUserCount) {
                maxUserCount = place.getUsersCount();
            }
        }

        for (FoursquarePlace place : places) {
            // Places with a rating of 0 or below are left out and keep their old likes and
            // dislikes.
            if (place.getRating() > 0) {
                /* Number of votes is the users count in hundreds, rounded (min 5 and max 50) */
                int votes = Math.min(50, Math.max(((place.getUsersCount() + 50) / 100), 5));
                /* The value of likes to divide between number of votes */
                int likes = calculateLikes(votes, (int) (place.getRating() * 10));
                /* The dislikes */
                int dislikes = votes - likes;

                // Example: 1249 users gives 1299 / 100 = 12 votes. A rating of 7.5 gives a score
                // of 75, so likes = round(9.0) = 9 and dislikes = 3. 0 users is raised to 5 votes,
                // and 6000 users is capped at 50.
                place.setLikes(likes);
                place.setDislikes(dislikes);

                analyzedFoursquarePlaces.add(place);
            }
        }

        return analyzedFoursquarePlaces;

    }

    /**
     * Splits the votes between likes and dislikes in proportion to the score.
     * @param votes the votes it has.
     * @param score the score it has, as a percentage.
     * @return the likes.
     */
    private static int calculateLikes(int votes, int score) {
        // votes * score is multiplied as integers, then divided as float and rounded half up. For
        // a score within 0 to 100, likes never exceeds votes, so dislikes stays non-negative.
        return Math.round(votes * score / 100.0f);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
