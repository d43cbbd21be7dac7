/*
 * Loads ratings and places for one area from four sources (Parse ratings, Parse places, Foursquare
 * and Google places), then merges them on a background thread into rating items and per-place
 * clusters for the map. receiveData starts all four loads. Once the combined wait reports, it runs
 * processData, which reads every source's data. processData turns ratings and stored like and
 * dislike counts into items, builds the place set, may queue new Foursquare places for saving, and
 * computes the initial bounds and the clusters. setCenterLocationRating later adds one rating and
 * rebuilds the clusters; the getters return the live collections.
 */
package com.selnerix.lyke.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListListener;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.async_data_model.AsyncDataUtils;
import com.selnerix.lyke.data.foursquare.FoursquareData;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.data.geo_data_model.Category;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.google.GooglePlaceData;
import com.selnerix.lyke.data.parse.ParsePlaceData;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.data.parse.ParseRatingData;
import com.selnerix.lyke.map.cluster.CentroidCluster;
import com.selnerix.lyke.map.cluster.LykeClusterItem;
import com.selnerix.lyke.utils.LykeLog;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AreaData extends AsyncGeoData {

    /**
     * Callback for setCenterLocationRating, invoked on that method's worker thread once the
     * rebuilt clusters are in place, not on the main thread.
     */
    public interface OnSetCenterLocationRatingListener {
        public void onSetCenterLocationRating();
    }

    /**
     * Added to the area radius for the Parse place query, while the Foursquare query subtracts 25:
     * for a radius of 500 they query 525 and 475.
     */
    private final static int PARSE_PLACE_RADIUS_OFFSET = 25;
    private final static int FOURSQUARE_PLACE_RADIUS_OFFSET = -25;

    private ParseRatingData parseRatingData;
    private ParsePlaceData parsePlaceData;
    private FoursquareData foursquareData;
    private GooglePlaceData googlePlaceData;
    /**
     * One item per rating. Items come from user ratings, Parse place likes and dislikes, and
     * Foursquare places queued for saving. Items are only ever appended, never removed, also by
     * setCenterLocationRating on its own thread while the map reads them.
     */
    private final List<LykeClusterItem> clusterData = new CopyOnWriteArrayList<>();
    /**
     * Places from every source plus those named by ratings, deduplicated by Place equality; the
     * concurrent map behind it permits adds from setCenterLocationRating's thread while the set is
     * being iterated.
     */
    private final Set<Place> places = Collections.newSetFromMap(new ConcurrentHashMap<Place, Boolean>());
    /**
     * Scale keyed by zoom level; processData fills only keys 13 to 17, so get returns null for any
     * other zoom.
     */
    private final Map<Integer, Double> pixelsPerMeterAtZoomLevel = new HashMap<>();
    /**
     * Holds one cluster per valid place that has items; volatile, so a new set swapped in by
     * setCenterLocationRating on its thread is seen by readers, while processData empties and
     * refills the current set in place.
     */
    private volatile Set<CentroidCluster<LykeClusterItem>> placesClusters = new HashSet<>();
    /**
     * The cluster findBestPlaces flagged as best and nearest; null until one is flagged, and a
     * rebuild that flags none leaves the earlier value.
     */
    private CentroidCluster bestAndNearestPlace;

    /**
     * Set at the end of processData by calculateInitialBounds; null before that.
     */
    private LatLngBounds initialBounds;
    private ParseRating centerLocationRating;


    public AreaData(LatLng location) {
        super(location, LykeApplication.PARSE_SEARCH_RADIUS, null);
    }

    public AreaData(LatLng location, float radius) {
        super(location, radius, null);
    }

    public AreaData(LatLng location, float radius, AsyncDataListener listener) {
        super(location, radius, listener);
    }

    public AreaData(LatLng location, AsyncDataListener listener) {
        super(location, LykeApplication.PARSE_SEARCH_RADIUS, listener);
    }

    protected void receiveDataInternal() {
        throw new java.lang.AbstractMethodError();
    }

    @Override
    public void receiveData(final AsyncDataListener listener) {
        LykeLog.d("get new area data");
        // Each source's own listener only logs. The listener passed to receiveData is not called
        // here but by ProcessDataRunnable after processing.
        parseRatingData = new ParseRatingData(getLocation(), getRadius(), new AsyncDataListener<ParseRatingData>() {
            @Override
            public void onDataReceived(ParseRatingData data) {
                if (data.hasErrors()) {
                    LykeLog.d("parse rating data receive problem");
                }
                else {
                    LykeLog.d("parse rating data received = " + data.getData().size());
                }
            }
        });
        parsePlaceData = new ParsePlaceData(getLocation(), getRadius() + PARSE_PLACE_RADIUS_OFFSET, new AsyncDataListener<ParsePlaceData>() {
            @Override
            public void onDataReceived(ParsePlaceData data) {
                if (data.hasErrors()) {
                    LykeLog.d("parse place data receive problem");
                }
                else {
                    LykeLog.d("parse place data received = " + data.getData().size());
                }
            }
        });
        foursquareData = new FoursquareData(getLocation(), getRadius() + FOURSQUARE_PLACE_RADIUS_OFFSET, FoursquareData.Type.EXPLORE, new AsyncDataListener<FoursquareData>() {
            @Override
            public void onDataReceived(FoursquareData data) {
                if (data.hasErrors()) {
                    LykeLog.d("foursquare data receive problem");
                }
                else {
                    LykeLog.d("foursquare data received = " + data.getData().size());
                }
            }
        });
        googlePlaceData = new GooglePlaceData(getLocation(), getRadius(), new AsyncDataListener<GooglePlaceData>() {
            @Override
            public void onDataReceived(GooglePlaceData data) {
                if (data.hasErrors()) {
                    LykeLog.d("google places data receive problem");
                }
                else {
                    LykeLog.d("google place data received = " + data.getData().size());
                }
            }
        });

        // processData reads the data of all four sources, so it is started only from the combined
        // callback below and not from any single source's listener.
        ArrayList<AsyncData> dataList = new ArrayList<>();
        dataList.add(parseRatingData);
        dataList.add(foursquareData);
        dataList.add(googlePlaceData);
        dataList.add(parsePlaceData);

        // Captured because inside the anonymous listener below, this refers to the listener and
        // not to the AreaData.
        final AreaData areaData = this;
        AsyncDataUtils.waitForDataListReceived(dataList, new AsyncDataListListener() {
            @Override
            public void onDataReceived(List<? extends AsyncData> asyncDataList) {
                //process data on a background thread
                new Thread(new ProcessDataRunnable(areaData, listener)).start();
            }
        });
    }

    /**
     * Runs processData off the callback thread, then calls the caller's listener on this same
     * thread, and only after that marks the data received; AreaDataHandler reads that flag to
     * decide between calling a listener at once and waiting.
     */
    private class ProcessDataRunnable implements Runnable {

        private final AreaData areaData;
        private final AsyncDataListener listener;

        public ProcessDataRunnable(AreaData areaData, AsyncDataListener listener) {
            this.areaData = areaData;
            this.listener = listener;
        }

        @Override
        public void run() {
            processData();
            listener.onDataReceived(areaData);
            areaData.setReceived(true);
        }
    }

    /**
     * Turns one user rating into an item. A rating whose place source is above zero is linked to
     * its place through a hash built from the external id and source, and that place is added to
     * places; otherwise the hash stays 0. getPlacesClusters groups items by comparing this hash
     * with place.hashCode().
     */
    private void processParseRating(ParseRating pr) {
        int placeHashcode = 0;
        LatLng location = pr.getLocation();
        if (pr.getPlaceSource() > 0) {
            placeHashcode = Place.getPlaceHashcode(pr.getPlaceExternalId(), pr.getPlaceSource());
            //add the rating's place to places list
            addParseRatingToPlaces(pr);
        }
        LykeClusterItem clusterItem = new LykeClusterItem(location, pr.getLike(), placeHashcode);
        clusterData.add(clusterItem);
    }

    /**
     * Builds a Place from the fields the rating carries; if an equal place is already in the set,
     * the set keeps the one it has.
     */
    private void addParseRatingToPlaces(ParseRating pr) {
        if (pr.getPlaceSource() > 0) {
            Place place = new Place();
            place.setId(pr.getPlaceExternalId());
            place.setName(pr.getPlaceName());
            place.setLocation(pr.getLocation());
            place.setSource(pr.getPlaceSource());
            place.setCategory(Category.getCategory(pr.getPlaceCategoryId(), pr.getPlaceCategory()));
            places.add(place);
        }
    }

    /**
     * Runs once per load on the worker thread, in this order: zoom scales, rating items, places,
     * stored like and dislike items up to the result limit, the optional Foursquare save, bounds,
     * then clusters. Bounds and clusters come last because they read every item added before them.
     */
    private void processData() {
        //preprocess data
        //get pixels for zoom levels
        double pixelsPerMeterAtZeroZoom = getPixelsPerMeterAtZeroZoom(getLocation());
        //precalculate pixels per meter for zoom levels 13 to 17
        for (int i = 13; i <= 17; i ++) {
            // Each zoom level doubles the scale: with v at zoom 0, zoom 13 gives v * 8192 and zoom
            // 17 gives v * 131072.
            pixelsPerMeterAtZoomLevel.put(i, pixelsPerMeterAtZeroZoom * Math.pow(2, i));
        }

        //parse data
        for (ParseRating pr : parseRatingData.getData()) {
            processParseRating(pr);
        }
        // Rating-derived places were added first, and addAll keeps an existing equal element, so
        // for places that compare equal the first one added stays.
        places.addAll(parsePlaceData.getData());
        places.addAll(foursquareData.getData());
        places.addAll(googlePlaceData.getData());


        //get best/near foursquare places
        ArrayList<FoursquarePlace> bestFoursquarePlaces = FoursquareData.getBestPlaces(foursquareData);

        //count of fake ratings
        int fakeRatingsCount = 0;
        // Total of stored likes and dislikes over all Parse places, taken before any become items;
        // the save check below uses this full total, not the number actually added.
        for (Place place : parsePlaceData.getData()) {
            fakeRatingsCount += place.getLikes();
            fakeRatingsCount += place.getDislikes();
        }
        LykeLog.d("fake ratings count = " + fakeRatingsCount);

        //count of fake ratings to add for fake ratios = parse search results size (except already present user ratings)
        int fakeRatingsToAdd = LykeApplication.PARSE_MAX_SEARCH_RESULTS - parseRatingData.getData().size();


        // Each stored like or dislike becomes one item at the place's location, tagged with
        // place.hashCode() so it joins that place's cluster. The limit is checked only after a
        // whole place: with 10 slots left and a place with 6 likes and 7 dislikes, all 13 items
        // are added, the counter reaches -3 and the loop stops.
        for (Place place : parsePlaceData.getData()) {
            //process fake likes
            for (int i = 0; i < place.getLikes(); i++) {
                LykeClusterItem clusterItem = new LykeClusterItem(place.getLocation(), true, place.hashCode());
                clusterData.add(clusterItem);
                fakeRatingsToAdd--;
            }
            //process fake dislikes
            for (int i = 0; i < place.getDislikes(); i++) {
                LykeClusterItem clusterItem = new LykeClusterItem(place.getLocation(), false, place.hashCode());
                clusterData.add(clusterItem);
                fakeRatingsToAdd--;
            }
            //if array is now full no need to continue adding fake ratings
            if (fakeRatingsToAdd <= 0) break;
        }


        //if best foursquare are available and parse ratings count smaller than PARSE_MAX_SEARCH_RESULTS - save new foursquare's to Parse
        //if rating data error, then do not save foursquare
        if (bestFoursquarePlaces.size() > 0 && !parseRatingData.hasErrors() && parseRatingData.getData().size() + fakeRatingsCount < LykeApplication.PARSE_MAX_SEARCH_RESULTS) {
            LykeLog.d("fake ratings + parse ratings count = " + (parseRatingData.getData().size() + fakeRatingsCount));
            //filter out places which already saved on parse
            Set<String> savedFoursquarePlacesIds = new HashSet<>();
            //get foursquare places
            for (Place place : parsePlaceData.getData()) {
                if (place.getSource() == DataSource.FOURSQUARE) {
                    savedFoursquarePlacesIds.add(place.getId());
                }
            }
            for (ParseRating parseRating : parseRatingData.getData()) {
                if (parseRating.getPlaceSource() == DataSource.FOURSQUARE) {
                    savedFoursquarePlacesIds.add(parseRating.getPlaceExternalId());
                }
            }

            ArrayList<FoursquarePlace> analyzedFoursquarePlaces = FoursquareData.getAnalyzedFoursquarePlaces(bestFoursquarePlaces);
            final ArrayList<FoursquarePlace> foursquarePlacesToSave = new ArrayList<>();
            for (FoursquarePlace place : analyzedFoursquarePlaces) {
                if (!savedFoursquarePlacesIds.contains(place.getId())) {
                    foursquarePlacesToSave.add(place);
                }
            }

            // The new places become items at once, before the save finishes, so they count toward
            // the bounds computed below; the save runs on its own thread and processData does not
            // wait for it.
            if (foursquarePlacesToSave.size() > 0) {
                clusterData.addAll(Utils.getLykeClusterItemsFromPlaces(foursquarePlacesToSave));
                LykeLog.d("foursquare places to safe = " + foursquarePlacesToSave.size());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ParsePlaceData.savePlacesToParse(foursquarePlacesToSave);
                    }
                }).start();
            }
            else {
                LykeLog.d("no foursquare places to safe");
            }
        }

        //calculate initial bounds based on clusterData
        calculateInitialBounds();

        // Refills the existing set in place, whereas setCenterLocationRating swaps the field for a
        // new set.
        placesClusters.clear();
        placesClusters.addAll(getPlacesClusters(clusterData, places));
    }

    /**
     * Measures how many projected pixels lie between the center and a point moved by the offsets
     * from calculateLatLngOffset, on a Mercator world 256 times the screen density pixels wide,
     * and returns the larger of the horizontal and vertical gaps.
     */
    private static double getPixelsPerMeterAtZeroZoom(LatLng centerLocation) {

        double lngOffset = Utils.calculateLatLngOffset(centerLocation, false, 1, 1, 0.01f);
        double latOffset = Utils.calculateLatLngOffset(centerLocation, true, 1, 1, 0.01f);

        LatLng offsetPoint = new LatLng(centerLocation.latitude + latOffset, centerLocation.longitude + lngOffset);


        double worldWidth = 256.0f * LykeApplication.SCREEN_DENSITY;
        SphericalMercatorProjection merc = new SphericalMercatorProjection(worldWidth);

        Point centerPoint = merc.toPoint(centerLocation);
        Point offsetPoint_ = merc.toPoint(offsetPoint);

        double xCoord = Math.abs(centerPoint.x - offsetPoint_.x);
        double yCoord = Math.abs(centerPoint.y - offsetPoint_.y);

        return Math.max(xCoord, yCoord);
    }

    /**
     * Each item goes to the first valid place, in set iteration order, whose hashCode() equals the
     * item's place hash; addedClusterItems keeps it out of any later place with the same hash.
     * Items that match no place end up in no cluster.
     */
    private Set<CentroidCluster<LykeClusterItem>> getPlacesClusters(List<LykeClusterItem> clusterItems, Set<Place> places) {

        Set<CentroidCluster<LykeClusterItem>> placesClusters = new HashSet<>();
        ArrayList<LykeClusterItem> addedClusterItems = new ArrayList<>();

        for (Place place : places) {
            //skip invalid places
            if (!place.isValid()) continue;
            CentroidCluster cluster = new CentroidCluster<LykeClusterItem>(place.getLocation());
            for (LykeClusterItem clusterItem : clusterItems) {
                if (!addedClusterItems.contains(clusterItem) && place.hashCode() == clusterItem.getPlaceHashcode()) {
                    cluster.add(clusterItem);
                    addedClusterItems.add(clusterItem);
                }
            }
            //add place only if cluster is non-empty
            if (cluster.getSize() > 0) {
                cluster.setPlace(place);
                cluster.setCentroid(place.getLocation());

                //calculate likes and dislikes
                int likes = 0;
                int dislikes = 0;
                for (Object object : cluster.getItems()) {
                    LykeClusterItem lykeClusterItem = (LykeClusterItem) object;
                    if (lykeClusterItem.getLike()) likes++;
                    else dislikes++;
                }

                cluster.setLikes(likes);
                cluster.setDislikes(dislikes);

                //set simple rating
                float simpleRating = Rating.getRating(cluster.getLikes(), cluster.getSize());
                cluster.setSimpleRating(simpleRating);
                double advancedRating = Rating.getLowerBoundOfWilsonScore(cluster.getLikes(), cluster.getSize());
                cluster.setAdvancedRating(advancedRating);

                int color = Rating.getRatingColor(cluster.getSimpleRating());
                cluster.setColor(color);

                placesClusters.add(cluster);
            }
        }

        //calculate and set place rating
        for (CentroidCluster<LykeClusterItem> cluster : placesClusters) {
            int place = 1;
            for (CentroidCluster<LykeClusterItem> otherCluster : placesClusters) {
                if (cluster.getAdvancedRating() < otherCluster.getAdvancedRating()) {
                    place++;
                }
            }
            cluster.setRatingPlace(place);
        }

        // findBestPlaces flags clusters relative to the area center; the loop below keeps the last
        // flagged cluster it meets in set order.
        CentroidCluster.findBestPlaces(placesClusters, getLocation());

        for (CentroidCluster<LykeClusterItem> cluster : placesClusters) {
            if (cluster.isBestAndNearest()) {
                bestAndNearestPlace = cluster;
            }
        }

        return placesClusters;
    }

    /**
     * Picks the first map view from a box around every item and the center. When that box fits
     * inside a 500-sized box around its own middle, the larger box is used instead; with no items,
     * the box comes from the center and the area radius.
     */
    private void calculateInitialBounds() {
        List<LatLng> points = new ArrayList<>();
        for (LykeClusterItem clusterItem : clusterData) {
            points.add(clusterItem.getPosition());
        }
        points.add(getLocation());
        LatLngBounds dataBounds = Utils.calculateLatLngBoundsFromPoints(points);
        //bounds with min radius
        LatLngBounds minBounds = Utils.calculateBoundsWithCenter(dataBounds.getCenter(), 500);

        if (clusterData.size() > 0) {
            //min bounds contains data bounds
            if (minBounds.contains(dataBounds.northeast) && minBounds.contains(dataBounds.southwest)) {
                initialBounds = minBounds;
                LykeLog.d("min bounds contains data bounds");
            } else {
                LykeLog.d("data bounds bigger than min bounds");
                initialBounds = dataBounds;
            }
        } else {
            initialBounds = Utils.calculateBoundsWithCenter(getLocation(), getRadius());
        }
    }

    public ParseRatingData getParseRatingData() {
        return parseRatingData;
    }

    public FoursquareData getFoursquareData() {
        return foursquareData;
    }

    /**
     * Returns the live list, which can still grow; an iterator over it sees the items present when
     * iteration began.
     */
    public List<LykeClusterItem> getClusterData() {
        return clusterData;
    }

    public Set<Place> getPlaces() {
        return places;
    }

    public GooglePlaceData getGooglePlaceData() {
        return googlePlaceData;
    }

    public Map<Integer, Double> getPixelsPerMeterAtZoomLevel() {
        return pixelsPerMeterAtZoomLevel;
    }

    /**
     * Returns the set current at the call; a caller holding it keeps the old set after
     * setCenterLocationRating replaces the field.
     */
    public Set<CentroidCluster<LykeClusterItem>> getPlacesClusters() {
        return placesClusters;
    }

    public LatLngBounds getInitialBounds() {
        return initialBounds;
    }

    public CentroidCluster getBestAndNearestPlace() {
        return bestAndNearestPlace;
    }

    /**
     * Appends the rating as another item and rebuilds the clusters on a new thread. The listener
     * is called on that thread. Calling this twice adds two items, one call after the other; the
     * rebuilt clusters replace the old ones at once.
     */
    public void setCenterLocationRating(final ParseRating centerLocationRating, final OnSetCenterLocationRatingListener onSetCenterLocationRatingListener) {
        LykeLog.d("setCenterLocationRating");
        this.centerLocationRating = centerLocationRating;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only this method locks on clusterData; processData adds items without taking the
                // lock.
                synchronized (clusterData) {
                    processParseRating(centerLocationRating);
                    //replace old place clusters with new ones
                    placesClusters = getPlacesClusters(clusterData, places);
                }
                onSetCenterLocationRatingListener.onSetCenterLocationRating();
            }
        }).start();
    }
}
