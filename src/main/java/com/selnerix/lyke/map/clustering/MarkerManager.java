package com.selnerix.lyke.map.clustering;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the markers of a map in collections, so each collection has its own click and info window
 * listeners. Markers are added and removed on the main thread.
 */
public class MarkerManager implements GoogleMap.OnMarkerClickListener {

    private final GoogleMap map;
    /**
     * The collection of every marker added through this manager.
     */
    private final Map<Marker, Collection> allMarkers = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    /**
     * Removes the marker from its collection and from the map.
     * @return false if the marker is not kept here
     */
    public boolean remove(Marker marker) {
        Collection collection = allMarkers.get(marker);
        return collection != null && collection.remove(marker);
    }

    /**
     * Passes the click to the listener of the marker's collection; false if there is none.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection collection = allMarkers.get(marker);
        return collection != null && collection.markerClickListener != null &&
                collection.markerClickListener.onMarkerClick(marker);
    }

    public class Collection {
        private final Set<Marker> markers = new HashSet<>();
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            addMarker(marker);
            return marker;
        }

        /**
         * Takes a marker that is already on the map.
         */
        public void addMarker(Marker marker) {
            markers.add(marker);
            allMarkers.put(marker, this);
        }

        public boolean remove(Marker marker) {
            if (markers.remove(marker)) {
                allMarkers.remove(marker);
                marker.remove();
                return true;
            }
            return false;
        }

        public void clear() {
            for (Marker marker : markers) {
                marker.remove();
                allMarkers.remove(marker);
            }
            markers.clear();
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener markerClickListener) {
            this.markerClickListener = markerClickListener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener infoWindowClickListener) {
            this.infoWindowClickListener = infoWindowClickListener;
        }
    }
}
