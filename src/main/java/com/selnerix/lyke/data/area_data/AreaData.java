/*
 * Loads ratings, stored places and Foursquare places for a circle around a location from three
 * asynchronous sources. Once all three have arrived, processData turns them into cluster items, a
 * set of places, a pixel scale for each zoom level, initial map bounds, and place clusters ranked
 * by Wilson score. Only after all of that does it report completion through onDataReceived.
 * Foursquare places that rank best and are not yet stored are added as items and written to the
 * store on a separate thread. setCenterLocationRating later adds one more rating and rebuilds the
 * clusters on its own thread.
 */
package com.selnerix.lyke.data.area_data;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.Rating;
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
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterItem;
import com.selnerix.lyke.map.geometry.DoublePoint;
import com.selnerix.lyke.map.geometry.SphericalMercatorProjection;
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

    private static final boolean WRITE_TO_LOG = false;
    /**
     * Added to the search radius for each source: stored places use the same radius, and
     * Foursquare is queried 25 units narrower.
     */
    private static final int PARSE_PLACE_RADIUS_OFFSET = 0;
    private static final int FOURSQUARE_PLACE_RADIUS_OFFSET = -25;
    // setCenterLocationRating adds to these on its own thread while the map reads them.
    private final List<LykeClusterItem> clusterData = new CopyOnWriteArrayList<>();
    private final Set<Place> places = Collections.newSetFromMap(new ConcurrentHashMap<Place, Boolean>());
    /**
     * Filled by processData for zoom levels 13 through 17 only, so any other key returns null.
     */
    private final Map<Integer, Double> pixelsPerMeterAtZoomLevel = new HashMap<>();
    /**
     * Replaced as a whole by setCenterLocationRating; volatile so that readers on other threads
     * see the new list.
     */
    private volatile List<LykeCluster> placesClusters = new ArrayList<>();
    /**
     * Filled once in processData with the clusters ranked 1 to 20, sorted by advanced rating.
     */
    private final List<LykeCluster> displayedPlacesClusters = new ArrayList<>();
    private ParseRatingData parseRatingData;
    private ParsePlaceData parsePlaceData;
    private ParseRating centerLocationRating;
    private FoursquareData foursquareData;
    private GooglePlaceData googlePlaceData;
    private LatLngBounds initialBounds;

    public AreaData(final LatLng location) {
        super(location, LykeApplication.PARSE_SEARCH_RADIUS, null);
    }

    public AreaData(final LatLng location, final AsyncDataListener asyncDataListener) {
        super(location, LykeApplication.PARSE_SEARCH_RADIUS, asyncDataListener);
    }

    public AreaData(final LatLng location, final float radius) {
        super(location, radius, null);
    }

    public AreaData(final LatLng location, final float radius, final AsyncDataListener asyncDataListener) {
        super(location, radius, asyncDataListener);
    }

    @Override
    protected void receiveDataInternal() {
        // Each listener below only logs errors. processData runs once waitForDataListReceived
        // reports the whole list, so it can read the data of all three sources.
        final ArrayList<AsyncData> asyncDataList = new ArrayList<>();
        parseRatingData = new ParseRatingData(getLocation(), getRadius(), new AsyncDataListener<ParseRatingData>() {
            @Override
            public void onDataReceived(ParseRatingData response) {
                if (response.hasErrors()) {
                    LykeLog.d("parse rating data receive problem");
                }
            }
        });
        asyncDataList.add(parseRatingData);
        parsePlaceData = new ParsePlaceData(getLocation(), getRadius() + PARSE_PLACE_RADIUS_OFFSET, new AsyncDataListener<ParsePlaceData>() {
            @Override
            public void onDataReceived(ParsePlaceData response) {
                if (response.hasErrors()) {
                    LykeLog.d("parse place data receive problem");
                }
            }
        });
        asyncDataList.add(parsePlaceData);
        foursquareData = new FoursquareData(getLocation(), getRadius() + FOURSQUARE_PLACE_RADIUS_OFFSET, FoursquareData.Type.EXPLORE, new AsyncDataListener<FoursquareData>() {
            @Override
            public void onDataReceived(FoursquareData response) {
                if (response.hasErrors()) {
                    LykeLog.d("foursquare data receive problem");
                }
            }
        });
        asyncDataList.add(foursquareData);

        AsyncDataUtils.waitForDataListReceived(asyncDataList, new AsyncDataListListener() {
            @Override
            public void onDataReceived(final List<? extends AsyncData> response) {
                processData();
            }
        });
    }

    private void processParseRating(ParseRating rating) {
        // A rating with a place source of 0 or less keeps hashcode 0, but it still enters
        // clusterData and so counts toward the initial bounds.
        int placeHashcode = 0;
        LatLng location = rating.getLocation();
        if (rating.getPlaceSource() > 0) {
            // getPlacesClusters compares this value with place.hashCode() to attach the item to
            // its place.
            placeHashcode = Place.getPlaceHashcode(rating.getPlaceExternalId(), rating.getPlaceSource());
            addParseRatingToPlaces(rating);
        }
        LykeClusterItem clusterItem = new LykeClusterItem(location, rating.getLike(), placeHashcode);
        clusterData.add(clusterItem);
    }

    private void addParseRatingToPlaces(ParseRating rating) {
        if (rating.getPlaceSource() > 0) {
            // Builds the rated place from the rating's own fields, so it can form a cluster even
            // if no place source returned it. The set's equality decides whether it merges with a
            // copy from those sources.
            Place place = new Place();
            place.setId(rating.getPlaceExternalId());
            place.setName(rating.getPlaceName());
            place.setLocation(rating.getLocation());
            place.setSource(rating.getPlaceSource());
            place.setCategory(Category.getCategory(rating.getPlaceCategoryId(), rating.getPlaceCategory()));
            places.add(place);
        }
    }

    private void processData() {
        double pixelsPerMeterAtZeroZoom = getPixelsPerMeterAtZeroZoom(getLocation());
        // Each zoom level doubles the scale: zoom 13 is 2^13 = 8192 times the zoom-0 value, and
        // zoom 17 is 131072 times.
        for (int i = 13; i <= 17; i++) {
            pixelsPerMeterAtZoomLevel.put(i, Math.pow(2, i) * pixelsPerMeterAtZeroZoom);
        }

        for (ParseRating rating : parseRatingData.getData()) {
            processParseRating(rating);
        }
        places.addAll(foursquareData.getData());
        places.addAll(parsePlaceData.getData());

        ArrayList<FoursquarePlace> bestFoursquarePlaces = FoursquareData.getBestPlaces(foursquareData);

        // Stored places also become cluster items, so they count toward clusters and bounds.
        clusterData.addAll(LykeClusterItem.getLykeClusterItemsFromPlaces(parsePlaceData.getData()));

        if (bestFoursquarePlaces.size() > 0) {
            // source 2 marks places that come from Foursquare
            Set<String> savedFoursquarePlacesIds = new HashSet<>();
            for (Place place : parsePlaceData.getData()) {
                if (place.getSource() == DataSource.FOURSQUARE) {
                    savedFoursquarePlacesIds.add(place.getId());
                }
            }

            for (ParseRating rating : parseRatingData.getData()) {
                if (rating.getPlaceSource() == DataSource.FOURSQUARE) {
                    savedFoursquarePlacesIds.add(rating.getPlaceExternalId());
                }
            }

            ArrayList<FoursquarePlace> analyzedFoursquarePlaces = FoursquareData.getAnalyzedFoursquarePlaces(bestFoursquarePlaces);
            final ArrayList<FoursquarePlace> foursquarePlacesToSave = new ArrayList<>();

            // Only the analyzed best places whose id appears among no stored place or rating are
            // new. They get cluster items right away, and the save runs on a separate thread so
            // that processData does not wait for it.
            for (FoursquarePlace place : analyzedFoursquarePlaces) {
                if (!savedFoursquarePlacesIds.contains(place.getId())) {
                    foursquarePlacesToSave.add(place);
                }
            }

            if (foursquarePlacesToSave.size() > 0) {
                clusterData.addAll(LykeClusterItem.getLykeClusterItemsFromPlaces(foursquarePlacesToSave));
                LykeLog.d("foursquare places to safe = " + String.valueOf(foursquarePlacesToSave.size()));

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ParsePlaceData.savePlacesToParse(foursquarePlacesToSave);
                    }
                }).start();
            }
        }

        // Runs after every item is in clusterData, so the bounds cover the new Foursquare items
        // too.
        calculateInitialBounds();

        placesClusters.clear();
        placesClusters.addAll(getPlacesClusters(clusterData, places));

        for (LykeCluster cluster : placesClusters) {
            // Rank is a 1-based position in the advanced-rating order, so this keeps the first 20
            // clusters, or fewer if fewer places had items.
            if (cluster.getRank() <= 20) {
                displayedPlacesClusters.add(cluster);
            }
        }

        Collections.sort(displayedPlacesClusters, LykeCluster.sortByAdvancedRating);
        // Called last, so listeners see every result set above.
        onDataReceived(false);
    }

    /**
     * Projects the center, and a point shifted by the latitude and longitude offsets from Utils,
     * onto a zoom-0 world 256 × screen density pixels wide. It returns the larger of the two axis
     * distances, which processData scales per zoom level and stores as pixels per meter.
     */
    private static double getPixelsPerMeterAtZeroZoom(final LatLng location) {
        double lngOffset = Utils.calculateLatLngOffset(location, false, 1, 1, 0.01f);
        double latOffset = Utils.calculateLatLngOffset(location, true, 1, 1, 0.01f);
        LatLng nextLatLng = new LatLng(location.latitude + latOffset, location.longitude + lngOffset);

        double worldWidthInPixels = 256 * LykeApplication.SCREEN_DENSITY;
        SphericalMercatorProjection projection = new SphericalMercatorProjection(worldWidthInPixels);
        DoublePoint p1 = projection.toPoint(location);
        DoublePoint p2 = projection.toPoint(nextLatLng);
        double dX = Math.abs(p1.x - p2.x);
        double dY = Math.abs(p1.y - p2.y);

        return Math.max(dX, dY);
    }

    /**
     * Builds one cluster per valid place from the items whose place hashcode equals that place's
     * hashCode. Through addedClusterItems, each item goes to the first place that matches it, and
     * a place with no items produces no cluster.
     */
    private static List<LykeCluster> getPlacesClusters(final List<LykeClusterItem> clusterData, final Set<Place> places) {
        Set<LykeCluster> placesClustersSet = new HashSet<>();
        List<LykeCluster> placesClustersList;

        ArrayList<LykeClusterItem> addedClusterItems = new ArrayList<>();
        for (Place place : places) {
            if (place.isValid()) {
                LykeCluster cluster = new LykeCluster(place.getLocation(), Cluster.Type.PLACE);

                for (LykeClusterItem clusterItem : clusterData) {
                    if (addedClusterItems.contains(clusterItem)) {
                        continue;
                    }

                    if (place.hashCode() == clusterItem.getPlaceHashcode()) {
                        cluster.add(clusterItem);
                        addedClusterItems.add(clusterItem);
                    }
                }

                if (cluster.getSize() > 0) {
                    cluster.setPlace(place);
                    cluster.setCentroid(place.getLocation());

                    //calculate cluster likes and dislikes
                    int likes = 0;
                    int dislikes = 0;
                    // Example: 3 likes and 1 dislike give a simple rating of 5 × 3/4 = 3.75,
                    // rounded to 3.8, which falls in the 3–4 color band, and a Wilson bound of
                    // about 0.30.
                    for (LykeClusterItem item : cluster.getItems()) {
                        if (item.getLike()) {
                            likes++;
                        } else {
                            dislikes++;
                        }
                    }
                    cluster.setLikes(likes);
                    cluster.setDislikes(dislikes);

                    float simpleRating = Rating.getRating(cluster.getLikes(), cluster.getSize());
                    cluster.setSimpleRating(simpleRating);

                    double advancedRating = Rating.getLowerBoundOfWilsonScore(cluster.getLikes(), cluster.getSize());
                    cluster.setAdvancedRating(advancedRating);

                    final int color = Rating.getRatingColor(cluster.getSimpleRating());
                    cluster.setColor(color);

                    new ClusterInfo(cluster);

                    placesClustersSet.add(cluster);
                }
            }
        }

        // All place clusters get the same fixed zoom 17, radius 20 and alpha 0.8.
        for (LykeCluster cluster : placesClustersSet) {
            cluster.setZoomLevel(17);
            cluster.setRadius(20);
            cluster.setRadiusOnMap(20);
            cluster.setAlpha(0.8f);
        }

        placesClustersList = new ArrayList<>();
        placesClustersList.addAll(placesClustersSet);

        Collections.sort(placesClustersList, LykeCluster.sortByAdvancedRating);

        // Rank is the 1-based index after the sort, so three clusters get ranks 1, 2 and 3 in
        // comparator order.
        for (LykeCluster cluster : placesClustersSet) {
            cluster.setRank(placesClustersList.indexOf(cluster) + 1);
        }

        return placesClustersList;
    }

    private void calculateInitialBounds() {
        final List<LatLng> pointsToCalculate = new ArrayList<>();
        for (LykeClusterItem clusterItem : clusterData) {
            pointsToCalculate.add(clusterItem.getLocation());
        }
        pointsToCalculate.add(getLocation());
        LatLngBounds dataBounds = Utils.calculateLatLngBoundsFromPoints(pointsToCalculate);
        // A 250-unit box around the data's center sets a minimum extent: when every point fits
        // inside it the box is used, otherwise the data bounds are.
        LatLngBounds minBounds = Utils.calculateBoundsWithCenter(dataBounds.getCenter(), 250f);

        // With no items the only point is the center, so the bounds come from the search radius
        // instead.
        if (clusterData.size() > 0) {
            if (minBounds.contains(dataBounds.northeast) && minBounds.contains(dataBounds.southwest)) {
                initialBounds = minBounds;
            } else {
                initialBounds = dataBounds;
            }
        } else {
            initialBounds = Utils.calculateBoundsWithCenter(getLocation(), getRadius());
        }
    }

    public ParseRatingData getParseRatingData() {
        return parseRatingData;
    }

    public List<LykeClusterItem> getClusterData() {
        // Returns the field itself, which setCenterLocationRating may extend later.
        return clusterData;
    }

    public Set<Place> getPlaces() {
        return places;
    }

    public Map<Integer, Double> getPixelsPerMeterAtZoomLevel() {
        return pixelsPerMeterAtZoomLevel;
    }

    public List<LykeCluster> getPlacesClusters() {
        return placesClusters;
    }

    public LatLngBounds getInitialBounds() {
        return initialBounds;
    }

    public List<LykeCluster> getDisplayedPlacesClusters() {
        return displayedPlacesClusters;
    }

    /**
     * The work runs on a new thread, and the listener is called on that thread. Place clusters are
     * rebuilt with the added rating and replaced at once, one call after another, but
     * displayedPlacesClusters is left as it was.
     */
    public void setCenterLocationRating(final ParseRating rating, final OnSetCenterLocationRatingListener onSetCenterLocationRatingListener) {
        centerLocationRating = rating;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (clusterData) {
                    // processParseRating may also add the rated place to places, so the rebuild
                    // below can form a cluster for it.
                    processParseRating(rating);

                    // A fresh list is assigned rather than the old one being cleared and refilled,
                    // so a reader of the volatile field sees either all of the old clusters or all
                    // of the new ones.
                    placesClusters = getPlacesClusters(clusterData, places);
                }

                // Runs after the lock is released, still on the worker thread.
                onSetCenterLocationRatingListener.onSetCenterLocationRating();
            }
        }).start();
    }

    public interface AreaDataProvider {
        void addAreaDataListener(final PassiveLocationListener locationListener);
    }

    public interface AreaDataListener {
        void onAreaDataChanged(final AreaData areaData);
    }

    public interface OnSetCenterLocationRatingListener {
        void onSetCenterLocationRating();
    }
}
