package com.selnerix.lyke.map.clustering;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.geometry.DoublePoint;

import java.util.ArrayList;
import java.util.List;

public class LykeClusterItem implements GeoPlace {
    private final LatLng location;
    private final DoublePoint projectedLocation;
    private final boolean like;
    /**
     * Only the place's hash code is kept, not the place itself; all items made from one place
     * share it, so they can be matched back to that place.
     */
    private final int placeHashcode;

    /**
     * Create a new clusterItem. This is an item only holding the hashcode of the place from which
     * it was derived and whether it was a like.
     */
    public LykeClusterItem(LatLng location, boolean like, int placeHashcode) {
        this.like = like;
        this.location = location;
        // Projected once here, so clustering code reads the planar point without projecting again.
        this.projectedLocation = LykeApplication.MAP_PROJECTION.toPoint(location);
        this.placeHashcode = placeHashcode;
    }

    /**
     * Given a list of places, this function converts and returns a list of LykeClusterItems, such
     * that every place with x likes and y dislikes yields x likes and y dislikes of lykeClusterItems.
     */
    public static List<LykeClusterItem> getLykeClusterItemsFromPlaces(List<? extends Place> places) {
        ArrayList<LykeClusterItem> clusterItems = new ArrayList<>();

        for (Place place : places) {
            // A place with 3 likes and 2 dislikes adds five items at the same location. A place
            // with no likes and no dislikes adds none.
            for (int i = 0; i < place.getLikes(); i++)
                clusterItems.add(new LykeClusterItem(place.getLocation(), true, place.hashCode()));

            for (int i = 0; i < place.getDislikes(); i++)
                clusterItems.add(new LykeClusterItem(place.getLocation(), false, place.hashCode()));
        }

        return clusterItems;
    }

    @Override
    public LatLng getLocation() { return location;}

    public boolean getLike() { return like; }

    public DoublePoint getProjectedLocation() { return projectedLocation; }

    public int getPlaceHashcode() { return placeHashcode; }
}
