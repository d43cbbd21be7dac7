/*
 * Saves a rating and a Foursquare place through the Parse SDK, then looks them up with
 * ParseRatingData and ParsePlaceData centred 450 m and 550 m north, so the 500 m radius must take
 * the first and leave out the second. Parse results arrive on the main looper, so await idles it
 * until a latch opens, and receive wraps any AsyncGeoData fetch in that wait. The place save
 * reports to no listener, so that test polls until the place shows up.
 */
package com.selnerix.lyke.data.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.data.geo_data_model.Category;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Against the Parse server that server/up.sh starts. Each test saves in its own random area, so
 * the rows of earlier runs stay out of its queries.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseDataTest {

    /**
     * Query radius: 450 m lies inside it and 550 m outside.
     */
    private static final float RADIUS = 500;
    private static final long TIMEOUT_MS = 20000;

    /**
     * Latitude between -60 and 60 and longitude between -170 and 170, so the 550 m offsets stay
     * well inside valid coordinates.
     */
    private final LatLng area = new LatLng(-60 + 120 * Math.random(), -170 + 340 * Math.random());

    /** The point the given metres north of the area. */
    private LatLng north(double metres) {
        // 111195 m is one degree of latitude on a sphere of 6371 km mean radius.
        return new LatLng(area.latitude + metres / 111195, area.longitude);
    }

    /** Parse calls back on the main looper, which Robolectric runs only when told. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (latch.getCount() > 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        // Fails here if the deadline passed before the latch opened.
        assertEquals(0, latch.getCount());
    }

    /**
     * Generic over any AsyncGeoData so one wait serves ratings and places; it returns the instance
     * for chaining.
     */
    private static <T extends AsyncGeoData<?>> T receive(T data) throws InterruptedException {
        final CountDownLatch received = new CountDownLatch(1);
        data.receiveData(asyncData -> received.countDown());
        await(received);
        assertFalse(data.hasErrors());
        return data;
    }

    @Test
    public void savedRatingIsFoundWithinTheRadiusOnly() throws InterruptedException {
        ParseRating rating = new ParseRating();
        rating.setLike(true);
        rating.setLocation(Utils.getParseGeoPointFromLatLng(area));
        // One-element array so the lambda, which may only capture effectively final locals, can
        // hand the error out.
        final ParseException[] error = new ParseException[1];
        final CountDownLatch saved = new CountDownLatch(1);
        rating.saveInBackground(e -> {
            error[0] = e;
            saved.countDown();
        });
        await(saved);
        assertNull(error[0]);

        List<String> near = new ArrayList<>();
        // Centred 450 m north, the 500 m radius reaches the rating, and the random area makes it
        // the only one.
        for (ParseRating found : receive(new ParseRatingData(north(450), RADIUS, null)).getData()) {
            near.add(found.getObjectId());
            assertTrue(found.getLike());
        }
        assertEquals(Collections.singletonList(rating.getObjectId()), near);
        assertTrue(receive(new ParseRatingData(north(550), RADIUS, null)).getData().isEmpty());
    }

    @Test
    public void savedFoursquarePlaceIsFoundWithinTheRadiusOnly() throws InterruptedException {
        FoursquarePlace venue = new FoursquarePlace();
        // nanoTime keeps the id new on each run.
        venue.setId("venue" + System.nanoTime());
        venue.setName("Saved venue");
        venue.setLocation(area);
        venue.setCategory(Category.getCategoryById("4bf58dd8d48988d1e0931735"));
        venue.setLikes(7);
        venue.setDislikes(2);
        ParsePlaceData.savePlacesToParse(Collections.singletonList(venue));

        // The save reports to no one: look until the place is there.
        Place found = null;
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (found == null && System.currentTimeMillis() < deadline) {
            // Each try is a full receive with its own 20 s limit.
            List<Place> near = receive(new ParsePlaceData(north(450), RADIUS, null)).getData();
            found = near.isEmpty() ? null : near.get(0);
        }
        assertNotNull(found);
        assertEquals(venue, found); // same id and source
        assertEquals("Saved venue", found.getName());
        assertEquals(venue.getCategory(), found.getCategory());
        assertEquals(7, found.getLikes());
        assertEquals(2, found.getDislikes());
        // The same place seen from 550 m is out of range.
        assertTrue(receive(new ParsePlaceData(north(550), RADIUS, null)).getData().isEmpty());
    }
}
