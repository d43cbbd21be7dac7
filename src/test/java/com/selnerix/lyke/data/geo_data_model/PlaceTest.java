/*
 * Checks that a Place's equality and hash code rest on its id and data source alone, not its name
 * or location, and that a FoursquarePlace given an id equals the saved FOURSQUARE place with that
 * id.
 */
package com.selnerix.lyke.data.geo_data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;

import org.junit.Test;

public class PlaceTest {

    @Test
    public void identityIsIdPlusSource() {
        Place a = new Place("v1", "Cafe", null, new LatLng(52.5, 13.4), DataSource.FOURSQUARE);
        Place sameElsewhere = new Place("v1", "Other name", null, new LatLng(48.1, 11.6), DataSource.FOURSQUARE);
        Place otherSource = new Place("v1", "Cafe", null, new LatLng(52.5, 13.4), DataSource.LYKE);

        assertEquals(a, sameElsewhere);
        assertEquals(a.hashCode(), sameElsewhere.hashCode());
        assertNotEquals(a, otherSource);
        // getPlaceHashcode gives the same hash from id and source alone, without building a Place.
        assertEquals(a.hashCode(), Place.getPlaceHashcode("v1", DataSource.FOURSQUARE));
        // A null id is accepted.
        assertEquals(4, Place.getPlaceHashcode(null, DataSource.GOOGLE_PLACE));
    }

    @Test
    public void foursquarePlaceIsThePlaceWithItsIdFromFoursquare() {
        FoursquarePlace venue = new FoursquarePlace();
        venue.setId("v1");
        Place saved = new Place("v1", "Cafe", null, new LatLng(52.5, 13.4), DataSource.FOURSQUARE);

        // The venue's source is never set, yet it equals a FOURSQUARE Place, so FoursquarePlace
        // reports that source by itself.
        assertEquals(saved, venue);
        assertEquals(saved.hashCode(), venue.hashCode());
    }
}
