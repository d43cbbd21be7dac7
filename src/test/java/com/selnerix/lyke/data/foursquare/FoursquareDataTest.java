/*
 * Builds FoursquareData with a listener and waits for it, constructing alone being enough to
 * fetch, then checks the parsed venues and FoursquareData's three selectors: getBestPlaces on an
 * explore result, getAnalyzedFoursquarePlaces turning ratings into likes and dislikes, and
 * getClosestPlaces on a search result. Every expected number is read from the served venue list,
 * so changing that list means changing these assertions.
 */
package com.selnerix.lyke.data.foursquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Against the Foursquare replacement that server/up.sh starts, whose venues
 * (stubs/foursquare/venues.json) lie around Berlin Mitte.
 */
@RunWith(RobolectricTestRunner.class)
public class FoursquareDataTest {

    private static final LatLng BERLIN_MITTE = new LatLng(52.52, 13.405);

    /**
     * Waits up to 20 s for the listener and fails on a timeout or on errors, so each test starts
     * from loaded data.
     */
    private static FoursquareData receive(float radius, FoursquareData.Type type) throws InterruptedException {
        final CountDownLatch received = new CountDownLatch(1);
        FoursquareData data = new FoursquareData(BERLIN_MITTE, radius, type, new AsyncDataListener<FoursquareData>() {
            @Override
            public void onDataReceived(FoursquareData asyncData) {
                received.countDown();
            }
        });
        assertTrue(received.await(20, TimeUnit.SECONDS));
        assertFalse(data.hasErrors());
        return data;
    }

    private static List<String> names(List<FoursquarePlace> places) {
        List<String> names = new ArrayList<>();
        for (FoursquarePlace place : places) {
            names.add(place.getName());
        }
        return names;
    }

    /**
     * The name must be present: indexOf gives -1 otherwise and get throws.
     */
    private static FoursquarePlace find(List<FoursquarePlace> places, String name) {
        return places.get(names(places).indexOf(name));
    }

    @Test
    public void exploreParsesVenuesAndPicksTheBestAndAnalysedPlaces() throws InterruptedException {
        FoursquareData data = receive(475, FoursquareData.Type.EXPLORE);
        List<FoursquarePlace> venues = data.getData();

        assertEquals(16, venues.size());
        assertFalse(names(venues).contains("Café Lindenblatt")); // 479 m away
        FoursquarePlace coffee = find(venues, "Kaffeebar Mitte");
        // Distance is kept as a whole number of metres.
        assertEquals(39, coffee.getDistance());
        assertEquals(new LatLng(52.52027, 13.405369), coffee.getLocation());
        assertEquals("Coffee", coffee.getCategory().getName());
        assertEquals(842, coffee.getCheckinsCount());
        assertEquals(8.1, coffee.getRating(), 0);
        // The photo URL is kept as prefix and suffix; a venue without a photo has a null prefix.
        assertEquals("https://api.foursquare.com/img/general/", coffee.getPhotoPrefix());
        assertEquals("/71adfd39_kaffeebar.png", coffee.getPhotoSuffix());
        assertNull(find(venues, "Spree Bäckerei").getPhotoPrefix());
        assertNull(find(venues, "Hofeinfahrt 7").getCategory()); // no category: not valid

        // Most check-ins first; no invalid, vetoed (Private, Transport) or under 10 check-ins.
        ArrayList<FoursquarePlace> best = FoursquareData.getBestPlaces(data);
        // Nine of sixteen venues pass, ordered by check-ins, most first.
        assertEquals(Arrays.asList("Schlossplatz Museum", "Platz am Brunnen", "Marktkauf Spreeufer",
                "Kino Rote Rose", "Rathaus Pizza", "Kaffeebar Mitte", "Alte Münze Bar",
                "Spree Bäckerei", "Eckhaus"), names(best));

        // Rated ones only; votes from the users count (5 to 50), likes from the rating.
        ArrayList<FoursquarePlace> analysed = FoursquareData.getAnalyzedFoursquarePlaces(best);
        assertEquals(8, analysed.size()); // not the unrated Eckhaus
        // 1249 users give 12 votes; 7.5 of 10 of 12 is 9 likes, leaving 3 dislikes.
        FoursquarePlace pizza = find(analysed, "Rathaus Pizza"); // 1249 users, 7.5
        assertEquals(9, pizza.getLikes());
        assertEquals(3, pizza.getDislikes());
        // 6200 users hit the 50-vote cap; 9.4 of 10 of 50 is 47 likes.
        FoursquarePlace museum = find(analysed, "Schlossplatz Museum"); // 6200 users, 9.4
        assertEquals(47, museum.getLikes());
        assertEquals(3, museum.getDislikes());
        // 160 users get the 5-vote floor; 7.4 of 10 of 5 is 3.7, rounded to 4 likes.
        FoursquarePlace bakery = find(analysed, "Spree Bäckerei"); // 160 users, 7.4
        assertEquals(4, bakery.getLikes());
        assertEquals(1, bakery.getDislikes());
    }

    @Test
    public void searchParsesTheNearestVenuesAndPicksTheClosestValidOnes() throws InterruptedException {
        // The search gives ten venues nearest first, some beyond the 50 m radius passed here.
        List<FoursquarePlace> venues = receive(50, FoursquareData.Type.SEARCH).getData();

        assertEquals(10, venues.size());
        assertEquals(34, venues.get(0).getDistance());
        assertEquals(166, venues.get(9).getDistance());
        assertNull(venues.get(0).getPhotoPrefix());

        // Within 100 m inclusive, without the venue that has no category.
        assertEquals(Arrays.asList("Wohnung Kellerstraße", "Kaffeebar Mitte", "Spree Bäckerei", "Hinterhof Büro",
                "Imbiss 24", "Kiosk Spandauer Straße"), names(FoursquareData.getClosestPlaces(venues)));
        // The venue at exactly 100 m is kept, so the limit is inclusive.
        assertEquals(100, find(venues, "Kiosk Spandauer Straße").getDistance());
    }
}
