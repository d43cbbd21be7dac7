package com.selnerix.lyke.map.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.map.clustering.algo.ClusteringAlgorithm;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Takes the camera and marker clicks of the map. It clusters the area data in the background and
 * hands the area and place clusters to the renderer on the main thread, again whenever the whole
 * zoom level changes. Clusters exist only for zooms 13 to 17, so other zooms are clamped.
 */
public class ClusterManager implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private static final int MIN_ZOOM = 13;
    private static final int MAX_ZOOM = 17;

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection clusterMarkers;
    private final ClusteringAlgorithm algorithm;
    private final ReadWriteLock algorithmLock = new ReentrantReadWriteLock();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ClusterRenderer renderer;
    private OnClusterClickListener onClusterClickListener;
    private GoogleMap.OnCameraChangeListener onCameraChangeListener;
    private AreaData areaData;
    /**
     * The clamped zoom of the last clustering; -1 before any.
     */
    private int lastZoom = -1;
    /**
     * Counts clusterings and data changes on the main thread, so only the latest result is
     * rendered.
     */
    private int clusterRuns = 0;

    public interface OnClusterClickListener {
        boolean onClusterClick(LykeCluster cluster);
    }

    public interface OnClusterInfoWindowClickListener {
        void onClusterInfoWindowClick(LykeCluster cluster);
    }

    public ClusterManager(Context context, GoogleMap map, ClusteringAlgorithm algorithm) {
        this.map = map;
        this.algorithm = algorithm;
        markerManager = new MarkerManager(map);
        clusterMarkers = markerManager.newCollection();
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    public void setRenderer(ClusterRenderer renderer) {
        if (this.renderer != null) {
            this.renderer.onRemove();
        }
        this.renderer = renderer;
        renderer.onAdd();
        renderer.setOnClusterClickListener(onClusterClickListener);
    }

    public void setOnClusterClickListener(OnClusterClickListener listener) {
        onClusterClickListener = listener;
        if (renderer != null) {
            renderer.setOnClusterClickListener(listener);
        }
    }

    /**
     * Receives every camera change that this manager receives.
     */
    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void addData(final AreaData areaData) {
        algorithmLock.writeLock().lock();
        try {
            algorithm.addData(areaData);
            this.areaData = areaData;
        } finally {
            algorithmLock.writeLock().unlock();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                renderer.onDataChanged(areaData);
            }
        });
    }

    public void clearData() {
        algorithmLock.writeLock().lock();
        try {
            algorithm.clearItems();
            areaData = null;
            lastZoom = -1;
            clusterRuns++;
        } finally {
            algorithmLock.writeLock().unlock();
        }
    }

    /**
     * Clusters at the camera's zoom. Does nothing before data and a renderer are set.
     */
    public void cluster() {
        if (areaData == null || renderer == null) {
            return;
        }
        final AreaData data = areaData;
        final int zoom = clampZoom(map.getCameraPosition().zoom);
        final int run = ++clusterRuns;
        lastZoom = zoom;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Set<LykeCluster> areaClusters;
                algorithmLock.readLock().lock();
                try {
                    areaClusters = algorithm.getClusters(zoom);
                } finally {
                    algorithmLock.readLock().unlock();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (run != clusterRuns) {
                            return;
                        }
                        renderer.onAreasClustersChanged(areaClusters);
                        // The very clusters of the place cards, so cards and markers match.
                        renderer.onPlacesClustersChanged(
                                new HashSet<>(data.getDisplayedPlacesClusters()));
                    }
                });
            }
        }).start();
    }

    /**
     * Passes the change on, then clusters again if the whole zoom level has changed.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
        if (clampZoom(cameraPosition.zoom) != lastZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    private static int clampZoom(float zoom) {
        return Math.min(Math.max((int) zoom, MIN_ZOOM), MAX_ZOOM);
    }
}
