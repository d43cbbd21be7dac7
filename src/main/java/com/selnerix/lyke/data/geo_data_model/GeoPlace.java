package com.selnerix.lyke.data.geo_data_model;

import com.google.android.gms.maps.model.LatLng;

/**
 * An interface representing a place to which you can navigate.
 */
public interface GeoPlace {
    /**
     * Position used to navigate to the place.
     */
    LatLng getLocation();
}
