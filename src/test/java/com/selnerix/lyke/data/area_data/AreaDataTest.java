/*
 * Drives AreaData's private processData on hand-made data: process swaps in a pre-filled
 * ParseRatingData, ParsePlaceData and a FoursquareData whose fetch does nothing, then invokes the
 * method by reflection. The tests then read what processData builds from the three lists: the
 * place clusters and their ranks, the twenty shown on the map, the per-zoom pixel scale and the
 * first camera bounds. A further test checks that adding a rating at the centre later keeps
 * iterators already open on the places and clusters usable. The place, venue, rating, north and
 * east helpers lay every fixture out in metres around CENTER.
 */
package com.selnerix.lyke.data.area_data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.parse.ParseGeoPoint;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.foursquare.FoursquareData;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.Category;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParsePlaceData;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.data.parse.ParseRatingData;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AreaData's processing of loaded ratings, Parse places and Foursquare venues. The three sources
 * are filled here instead of loaded; far from the served venues, as new venues are saved to Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class AreaDataTest {

    /**
     * Search centre of every fixture; the north and east helpers offset from it, and the scale
     * check needs its latitude.
     */
    public static final LatLng CENTER = new LatLng(53.55, 10.0);
    /**
     * Category id that the categories asset maps to Coffee; places, venues and ratings all use it,
     * so each cluster's info reports that category.
     */
    private static final String COFFEE = "4bf58dd8d48988d1e0931735";

    @Test
    public void ratingsPlacesAndRatedVenuesBecomeRankedPlaceClusters() throws Exception {
        // 3 likes and 1 dislike stored on the place; placeRating below adds a fourth like to the
        // same place, giving the 4 to 1 cluster.
        Place parsePlace = place("p1", DataSource.LYKE, "Parse Place", north(22), 3, 1);
        ParseRating placeRating = rating(north(22), true, "p1", DataSource.LYKE, "Parse Place");
        // No place id and source NONE: the rating counts in the cluster data but forms no place
        // cluster, which is why only three clusters appear.
        ParseRating looseRating = rating(east(-26), true, null, DataSource.NONE, null);
        // Rated 8 by 1249 users: 12 votes, 10 likes and 2 dislikes.
        FoursquarePlace newVenue = venue("v1", "New Venue", east(53), 8.0, 1249);
        // Already in Parse with its own likes: not rated again from Foursquare.
        FoursquarePlace savedVenue = venue("v2", "Saved Venue", north(-22), 6.0, 300);
        // Same id and FOURSQUARE source as savedVenue, so the two are equal places; the cluster
        // keeps the Parse counts 2 to 0 instead of votes from the venue's 6.0 rating.
        Place savedVenueInParse = place("v2", DataSource.FOURSQUARE, "Saved Venue", north(-22), 2, 0);

        AreaData areaData = process(Arrays.asList(placeRating, looseRating),
                Arrays.asList(parsePlace, savedVenueInParse), Arrays.asList(newVenue, savedVenue));

        // 4 + 2 fake Parse ratings, 2 ratings and 12 from the new venue.
        assertEquals(20, areaData.getClusterData().size());
        List<LykeCluster> clusters = areaData.getPlacesClusters();
        // Ranked by Wilson lower bound: 10 of 12 beats 4 of 5, which beats 2 of 2.
        assertEquals(3, clusters.size());
        assertCluster(clusters.get(0), "New Venue", 10, 2, 1);
        assertCluster(clusters.get(1), "Parse Place", 4, 1, 2);
        assertCluster(clusters.get(2), "Saved Venue", 2, 0, 3);
        // With fewer than twenty clusters every one is displayed, in the same order.
        assertEquals(clusters, areaData.getDisplayedPlacesClusters());

        LykeCluster best = clusters.get(0);
        // 10 likes of 12 is 0.833, times 5 is 4.17, shown as 4.2.
        assertEquals(4.2f, best.getSimpleRating(), 0);
        assertEquals(Rating.getRatingColor(4.2f), best.getColor());
        // Only the new venue's votes are in this cluster and all sit at its location, so the
        // centroid is that point.
        assertEquals(newVenue.getLocation(), best.getCentroid());
        ClusterInfo info = best.getInfo();
        assertEquals("New Venue", info.getName());
        assertEquals("4.2", info.getRating());
        assertEquals("Coffee", info.getCategory());
        assertEquals(ClusterInfo.Type.PLACE, info.getType());

        // Pixels per metre for zooms 13 to 17, doubling with each level.
        Map<Integer, Double> scale = areaData.getPixelsPerMeterAtZoomLevel();
        assertEquals(5, scale.size());
        // Metres spanned by 360° of longitude at this latitude, from the equatorial circumference;
        // a 256-pixel world tile scaled by density and by 2^17 over that length gives pixels per
        // metre at zoom 17, checked to within 1%.
        double metresAcrossWorld = 40075016.686 * Math.cos(Math.toRadians(CENTER.latitude));
        assertEquals(256 * LykeApplication.SCREEN_DENSITY * Math.pow(2, 17) / metresAcrossWorld,
                scale.get(17), scale.get(17) * 0.01);
        // Zoom 17 is four levels above 13, so its scale is 2^4 = 16 times larger.
        assertEquals(16, scale.get(17) / scale.get(13), 1e-9);

        // All points lie near each other: the view is the 500 m square around their middle.
        LatLngBounds bounds = areaData.getInitialBounds();
        for (LatLng point : Arrays.asList(CENTER, north(22), north(-22), east(53), east(-26))) {
            assertTrue(bounds.contains(point));
        }
        // 250 m from the centre to the north edge is half the 500 m square's height, to within a
        // metre.
        assertEquals(250, Utils.getDistanceBetweenLatLng(bounds.getCenter(),
                new LatLng(bounds.northeast.latitude, bounds.getCenter().longitude)), 1);
    }

    @Test
    public void onlyTheTwentyBestPlaceClustersAreDisplayedBestFirst() throws Exception {
        // Place i has 1 + i likes and 1 dislike at i metres north, so the bound grows with i and
        // Place 21 ranks first; Place 0 and Place 1 are the two left out.
        List<Place> places = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            places.add(place("p" + i, DataSource.LYKE, "Place " + i, north(i), 1 + i, 1));
        }

        List<LykeCluster> displayed = process(Collections.<ParseRating>emptyList(), places,
                Collections.<FoursquarePlace>emptyList()).getDisplayedPlacesClusters();

        assertEquals(20, displayed.size());
        for (int rank = 1; rank <= 20; rank++) {
            LykeCluster cluster = displayed.get(rank - 1);
            assertEquals(rank, cluster.getRank());
            // Rank r goes to Place 22 - r, e.g. rank 1 to Place 21 and rank 20 to Place 2.
            assertEquals("Place " + (22 - rank), cluster.getPlace().getName());
        }
    }

    @Test
    public void initialBoundsHoldSpreadDataOrTheSearchRadius() throws Exception {
        // 900 m north lies outside the 500 m square, so the bounds are fitted to the data: north
        // edge at the far place, south edge at the near one.
        LatLng far = north(900);
        AreaData spread = process(Collections.<ParseRating>emptyList(),
                Arrays.asList(place("p1", DataSource.LYKE, "Near", CENTER, 1, 0),
                        place("p2", DataSource.LYKE, "Far", far, 0, 1)),
                Collections.<FoursquarePlace>emptyList());
        assertEquals(far.latitude, spread.getInitialBounds().northeast.latitude, 0);
        assertEquals(CENTER.latitude, spread.getInitialBounds().southwest.latitude, 0);

        // With no data the bounds fall back to the 500 m search radius around CENTER, measured
        // here from CENTER to the north edge.
        AreaData empty = process(Collections.<ParseRating>emptyList(), Collections.<Place>emptyList(),
                Collections.<FoursquarePlace>emptyList());
        assertEquals(0, empty.getPlacesClusters().size());
        LatLngBounds bounds = empty.getInitialBounds();
        assertEquals(500, Utils.getDistanceBetweenLatLng(CENTER,
                new LatLng(bounds.northeast.latitude, CENTER.longitude)), 1);
    }

    @Test
    public void aCenterRatingLeavesWhatTheMapIteratesWhole() throws Exception {
        AreaData areaData = process(Collections.<ParseRating>emptyList(),
                Arrays.asList(place("p1", DataSource.LYKE, "One", north(22), 3, 1),
                        place("p2", DataSource.LYKE, "Two", north(-22), 2, 1)),
                Collections.<FoursquarePlace>emptyList());
        // Iterators opened and advanced before the rating is added stand for loops the map is
        // running.
        Iterator<Place> places = areaData.getPlaces().iterator();
        Iterator<LykeCluster> clusters = areaData.getPlacesClusters().iterator();
        places.next();
        clusters.next();

        final CountDownLatch rebuilt = new CountDownLatch(1);
        // A like for a new place p3, 40 m east; the listener is told once the places and clusters
        // have been rebuilt.
        areaData.setCenterLocationRating(rating(east(40), true, "p3", DataSource.LYKE, "Three"),
                new AreaData.OnSetCenterLocationRatingListener() {
                    @Override
                    public void onSetCenterLocationRating() {
                        rebuilt.countDown();
                    }
                });
        // Fails if the rebuild is not reported within ten seconds.
        assertTrue(rebuilt.await(10, TimeUnit.SECONDS));

        // The map's loops over the places and clusters go on while the rating is added.
        places.next();
        clusters.next();
        // The next() calls above must not throw ConcurrentModificationException; a fresh call then
        // shows the new place as a third cluster.
        assertEquals(3, areaData.getPlacesClusters().size());
    }

    /**
     * Runs AreaData's processing on the given loaded data, as after its three loads.
     */
    public static AreaData process(List<ParseRating> ratings, List<Place> parsePlaces,
                            List<FoursquarePlace> venues) throws Exception {
        // Search centre and 500 m radius, the radius the ratings and places also use; the empty
        // test's fallback bounds come from it.
        AreaData areaData = new AreaData(CENTER, 500f);
        ParseRatingData ratingData = new ParseRatingData(CENTER, 500f, null);
        ratingData.setData(new ArrayList<>(ratings));
        ParsePlaceData placeData = new ParsePlaceData(CENTER, 500f, null);
        placeData.setData(new ArrayList<>(parsePlaces));
        // Anonymous subclass with an empty receiveDataInternal, so no request reaches Foursquare
        // and the data is only what setData gives.
        FoursquareData foursquareData = new FoursquareData(CENTER, 475f, FoursquareData.Type.EXPLORE, null) {
            @Override
            protected void receiveDataInternal() {
            }
        };
        foursquareData.setData(new ArrayList<>(venues));
        set(areaData, "parseRatingData", ratingData);
        set(areaData, "parsePlaceData", placeData);
        set(areaData, "foursquareData", foursquareData);
        // processData is private and is invoked only after the three fields are set, since the
        // data it processes comes from them.
        Method processData = AreaData.class.getDeclaredMethod("processData");
        processData.setAccessible(true);
        processData.invoke(areaData);
        return areaData;
    }

    public static Place place(String id, int source, String name, LatLng location, int likes, int dislikes) {
        Place place = new Place(id, name, Category.getCategoryById(COFFEE), location, source);
        place.setLikes(likes);
        place.setDislikes(dislikes);
        return place;
    }

    /**
     * Moves CENTER by signed metres north, negative meaning south: the offset is computed for the
     * absolute distance and the sign applied after.
     */
    public static LatLng north(double metres) {
        return new LatLng(CENTER.latitude + Math.signum(metres)
                * Utils.calculateLatLngOffset(CENTER, true, Math.abs(metres), 1, 0.01f), CENTER.longitude);
    }

    /**
     * The same along the longitude, positive metres east and negative west.
     */
    public static LatLng east(double metres) {
        return new LatLng(CENTER.latitude, CENTER.longitude + Math.signum(metres)
                * Utils.calculateLatLngOffset(CENTER, false, Math.abs(metres), 1, 0.01f));
    }

    /**
     * Check-ins are twice the user count; the rating and user count decide the votes.
     */
    private static FoursquarePlace venue(String id, String name, LatLng location, double rating, int users) {
        FoursquarePlace venue = new FoursquarePlace();
        venue.setId(id);
        venue.setName(name);
        venue.setLocation(location);
        venue.setCategory(Category.getCategoryById(COFFEE));
        venue.setCheckinsCount(2 * users);
        venue.setUsersCount(users);
        venue.setRating(rating);
        return venue;
    }

    /**
     * Place fields are set only when placeId is given; otherwise the rating belongs to no place.
     */
    private static ParseRating rating(LatLng location, boolean like, String placeId, int placeSource, String placeName) {
        ParseRating rating = new ParseRating();
        rating.setLocation(new ParseGeoPoint(location.latitude, location.longitude));
        rating.setLike(like);
        rating.setPlaceSource(placeSource);
        if (placeId != null) {
            rating.setPlaceExternalId(placeId);
            rating.setPlaceName(placeName);
            rating.setPlaceCategoryId(COFFEE);
            rating.setPlaceCategory("Coffee");
        }
        return rating;
    }

    /**
     * Size must equal likes plus dislikes, and the advanced rating must match the Wilson lower
     * bound of likes over that total to 1e-12.
     */
    private static void assertCluster(LykeCluster cluster, String name, int likes, int dislikes, int rank) {
        assertEquals(name, cluster.getPlace().getName());
        assertEquals(likes, cluster.getLikes());
        assertEquals(dislikes, cluster.getDislikes());
        assertEquals(likes + dislikes, cluster.getSize());
        assertEquals(rank, cluster.getRank());
        assertEquals(Rating.getLowerBoundOfWilsonScore(likes, likes + dislikes), cluster.getAdvancedRating(), 1e-12);
        assertEquals(name, cluster.getInfo().getName());
    }

    /**
     * getDeclaredField looks only at the target's own class, so the field must be declared in
     * AreaData itself, not inherited.
     */
    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
