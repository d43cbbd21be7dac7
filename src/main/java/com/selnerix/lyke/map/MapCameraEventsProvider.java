/*
 * Works out, on a background thread every 250 ms, whether the map camera lies inside an area's
 * radius and near the user's location, and posts only changed results to listeners on the main
 * thread. Each run calls DataProvider.provideData, which must push fresh values through setData.
 * The run then compares them with the last snapshot and skips its work when any value is null or
 * none has changed. The constructor starts the thread; start begins the repeating runs, stop
 * removes queued ones and quit ends the thread. Results go to one settable listener and to a list
 * of added ones.
 */
package com.selnerix.lyke.map;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.data.AreaData;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MapCameraEventsProvider {

    public interface MapCameraListener {
        void inAreaData(boolean inAreaData);
        void inAreaDataCenter(boolean inAreaDataCenter);
        void nearLocation(boolean nearLocation);
    }

    public interface DataProvider {
        void provideData();
    }

    /**
     * Read on the main thread when results are delivered; add and remove run on the caller's
     * thread.
     */
    private final List<MapCameraListener> listeners = new ArrayList<>();
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;
    private final DataProvider dataProvider;
    private LatLng cameraLatLng;
    private AreaData areaData;
    private LatLng locationLatLng;
    private LatLngBounds mapLatLngBounds;
    private MapCameraListener mapCameraListener;

    public MapCameraEventsProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;

        createThread();
    }

    /**
     * Called from provideData on the worker thread. A null location leaves the previous location
     * in place, while the other three values are always replaced, even with null.
     */
    public void setData(Location location, LatLng cameraLatLng, AreaData areaData, LatLngBounds mapLatLngBounds) {
        if(location != null) {
            locationLatLng = Utils.getLatLngFromLocation(location);
        }
        this.cameraLatLng = cameraLatLng;
        this.areaData = areaData;
        this.mapLatLngBounds = mapLatLngBounds;
    }

    /**
     * Snapshot of the last inputs and results, used to skip unchanged runs and to notify only on
     * change; the booleans start as false.
     */
    private LatLng lastCameraLatLng;
    private LatLng lastLocationLatLng;
    private LatLngBounds lastMapLatLngBounds;
    private AreaData lastAreaData;
    private boolean lastInAreaData;
    private boolean lastInAreaDataCenter;
    private boolean lastNearLocation;
    private boolean lastLocationVisible;

    private void doCalculations() {
        dataProvider.provideData();

        // On the first run every last value is null, so the equals checks fail and the run goes on
        // once all four inputs are known.
        if(areaData == null || cameraLatLng == null || locationLatLng == null || mapLatLngBounds == null ||
                (areaData.equals(lastAreaData) && cameraLatLng.equals(lastCameraLatLng) && locationLatLng.equals(lastLocationLatLng) && mapLatLngBounds.equals(lastMapLatLngBounds))) {
            return;
        }

        boolean areaDataChanged = false;
        if(!areaData.equals(lastAreaData)) {
            // A new area forces all three notifications, so listeners hear every value for it; on
            // the first run this sends all three even when they are false.
            areaDataChanged = true;
        }

        lastAreaData = areaData;
        lastCameraLatLng = cameraLatLng;
        lastLocationLatLng = locationLatLng;
        lastMapLatLngBounds = mapLatLngBounds;

        float distanceToAreaDataCenter = Utils.getDistanceBetweenLatLng(cameraLatLng, areaData.getLocation());
        // nearLocation needs the location both within the area's radius of the camera and inside
        // the visible bounds: with a radius of 500 m and a distance of 300 m, a location off
        // screen still gives false.
        boolean locationVisible = mapLatLngBounds.contains(locationLatLng);
        boolean inAreaData = distanceToAreaDataCenter < areaData.getRadius();
        boolean inAreaDataCenter = distanceToAreaDataCenter < areaData.getRadius();
        boolean nearLocation = Utils.getDistanceBetweenLatLng(cameraLatLng, locationLatLng) <= areaData.getRadius() && locationVisible;

        boolean notifyInAreaDataChange = inAreaData != lastInAreaData || areaDataChanged;
        boolean nofityInAreaDataCenterChange = inAreaDataCenter != lastInAreaDataCenter || areaDataChanged;
        final boolean notifyNearLocationChange = lastNearLocation != nearLocation || areaDataChanged;

        lastLocationVisible = locationVisible;
        lastInAreaData = inAreaData;
        lastInAreaDataCenter = inAreaDataCenter;
        lastNearLocation = nearLocation;

        // Local copies marked final so the anonymous Runnable can capture them.
        final boolean notifyInAreaData = notifyInAreaDataChange;
        final boolean inAreaDataValue = inAreaData;
        final boolean notifyInAreaDataCenter = nofityInAreaDataCenterChange;
        final boolean inAreaDataCenterValue = inAreaDataCenter;
        final boolean nearLocationValue = nearLocation;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(notifyInAreaData && mapCameraListener != null) {
                    mapCameraListener.inAreaData(inAreaDataValue);
                }

                if(notifyInAreaDataCenter && mapCameraListener != null) {
                    mapCameraListener.inAreaDataCenter(inAreaDataCenterValue);
                }

                if(notifyNearLocationChange && mapCameraListener != null) {
                    mapCameraListener.nearLocation(nearLocationValue);
                }

                for(MapCameraListener listener : listeners) {
                    if(notifyInAreaData) {
                        listener.inAreaData(inAreaDataValue);
                    }
                    if(notifyInAreaDataCenter) {
                        listener.inAreaDataCenter(inAreaDataCenterValue);
                    }
                    if(notifyNearLocationChange) {
                        listener.nearLocation(nearLocationValue);
                    }
                }
            }
        });
    }

    // Repeats the camera state calculations on the worker thread every 250 ms.
    private Runnable calculationsRunnable = new Runnable() {
        @Override
        public void run() {
            doCalculations();
            // The next run is queued after doCalculations returns, so runs are 250 ms apart plus
            // the time each one takes.
            workerHandler.postDelayed(calculationsRunnable, 250);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    private void createThread() {
        workerThread = new HandlerThread("mapCalculationHandlerThread", 1);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void stop() {
        // Only queued runs are removed. The worker thread ends with quit.
        workerHandler.removeCallbacks(calculationsRunnable);
    }

    public void start() {
        // Each call starts another self-queuing chain, and stop removes every queued run of this
        // Runnable. After quit the looper is gone, so posting here no longer runs anything.
        workerHandler.post(calculationsRunnable);
    }

    public void quit() {
        workerThread.quit();
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void addMapCameraListener(MapCameraListener mapCameraListener) {
        listeners.add(mapCameraListener);
    }

    public void removeMapCameraListener(MapCameraListener mapCameraListener) {
        listeners.remove(mapCameraListener);
    }

    public void setMapCameraListener(MapCameraListener mapCameraListener) {
        this.mapCameraListener = mapCameraListener;
    }
}
