/*
 * Polls on a background thread to decide whether the map camera is inside the current area and
 * near the user. Each tick calls the DataProvider hook, then reads the inputs last given to
 * setData. It posts a state to the main thread only when all four inputs are non-null and
 * something changed since the last emission, or when a forced emission is pending. start() begins
 * the self-repeating loop, stop() cancels queued ticks and quit() ends the thread.
 */
package com.selnerix.lyke.map;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapCameraStateProvider {
    private Handler workerHandler;
    private HandlerThread workerThread;
    private Handler mainHandler;

    /**
     * One-shot override that lets a tick emit even when the inputs match the last emitted set;
     * only such a tick clears it, while a tick with changed inputs emits without clearing it.
     */
    private boolean forcedToProvideState = false;

    private LatLng locationLatLng;
    /**
     * The last* fields record the inputs of the most recently emitted state and are compared with
     * the current ones to suppress duplicate emissions.
     */
    private LatLng lastLocationLatLng;
    private AreaData areaData;
    private AreaData lastAreaData;
    private LatLng cameraLatLng;
    private LatLng lastCameraLatLng;
    private LatLngBounds mapLatLngBounds;
    private LatLngBounds lastMapLatLngBounds;

    private final List<MapCameraStateListener> listeners = new ArrayList<>();
    private MapCameraStateListener mapCameraListener;

    private final DataProvider dataProvider;

    public MapCameraStateProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        createThread();
    }

    /**
     * A null location keeps the previously stored user position, while the other arguments always
     * overwrite, so passing null for any of them pauses emissions until it is set again.
     */
    public void setData(Location location, LatLng cameraLatLng,
                        AreaData areaData, LatLngBounds latLngBounds) {
        if (location != null) {
            this.locationLatLng = Utils.getLatLngFromLocation(location);
        }
        this.cameraLatLng = cameraLatLng;
        this.areaData = areaData;
        this.mapLatLngBounds = latLngBounds;
    }

    private void doCalculations() {
        dataProvider.provideData();

        if (areaData == null ||
                cameraLatLng == null ||
                locationLatLng == null ||
                mapLatLngBounds == null) {
            return;
        }

        if (areaData.equals(lastAreaData) &&
                cameraLatLng.equals(lastCameraLatLng) &&
                locationLatLng.equals(lastLocationLatLng) &&
                mapLatLngBounds.equals(lastMapLatLngBounds)) {
            if (!forcedToProvideState) {
                return;
            } else {
                forcedToProvideState = false;
            }
        }

        // Stored before computing, so the next tick's comparison treats this set as already
        // emitted.
        lastAreaData = areaData;
        lastCameraLatLng = cameraLatLng;
        lastLocationLatLng = locationLatLng;
        lastMapLatLngBounds = mapLatLngBounds;

        final float distanceToAreaDataCenter = Utils.getDistanceBetweenLatLng(cameraLatLng, areaData.getLocation());
        final boolean locationVisible = mapLatLngBounds.contains(locationLatLng);
        // The area radius gets a 50-unit margin in the distance function's units: with radius 300,
        // a camera 340 away counts as inside and one 360 away does not.
        final boolean inAreaData = distanceToAreaDataCenter < areaData.getRadius() + 50.0f;
        // Requires both closeness to the user, measured against the area radius, and the user's
        // position lying inside the visible bounds.
        final boolean nearLocation = Utils.getDistanceBetweenLatLng(cameraLatLng, locationLatLng) <= areaData.getRadius() && locationVisible;

        final MapCameraState state = new MapCameraState();
        state.inAreaData = inAreaData;
        state.nearLocation = nearLocation;

        // Listeners run on the main looper; the single listener from setMapCameraListener is
        // notified before the list.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mapCameraListener != null) {
                    mapCameraListener.onMapCameraStateChanged(state);
                }
                for (MapCameraStateListener listener : listeners) {
                    listener.onMapCameraStateChanged(state);
                }
            }
        });
    }

    private void createThread() {
        workerThread = new HandlerThread("mapCalculationHandlerThread", 1);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Cancels queued ticks only; the thread stays alive so start() can resume the loop.
     */
    public void stop() {
        workerHandler.removeCallbacks(calculationsRunnable);
    }

    public void start() {
        workerHandler.post(calculationsRunnable);
    }

    /**
     * Ends the background thread for good, once the provider is no longer started.
     */
    public void quit() {
        workerThread.quit();
    }

    /**
     * Each run reposts itself 250 ms after finishing, so the real period is 250 ms plus the
     * calculation time.
     */
    private Runnable calculationsRunnable = new Runnable() {
        @Override
        public void run() {
            doCalculations();
            workerHandler.postDelayed(calculationsRunnable, 250);
        }
    };

    public static class MapCameraState {
        public boolean nearLocation;
        public boolean inAreaData;

        @Override
        public String toString() {
            return "inAreaData = " + inAreaData + " nearLocation = " + nearLocation;
        }
    }

    public interface MapCameraStateListener {
        void onMapCameraStateChanged(MapCameraState newState);
    }

    public interface DataProvider {
        void provideData();
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void addMapCameraListener(MapCameraStateListener mapCameraListener) {
        listeners.add(mapCameraListener);
    }

    public void removeMapCameraListener(MapCameraStateListener mapCameraListener) {
        listeners.remove(mapCameraListener);
    }

    public void setMapCameraListener(MapCameraStateListener mapCameraListener) {
        this.mapCameraListener = mapCameraListener;
    }

    public void forceToProvideState(boolean value) {
        forcedToProvideState = value;
    }
}
