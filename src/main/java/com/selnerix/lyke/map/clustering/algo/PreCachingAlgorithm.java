package com.selnerix.lyke.map.clustering.algo;

import android.util.LruCache;

import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.geo_data_model.GeoPlace;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterItem;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the clusters of the last zoom levels asked for, keyed by whole zoom level, and computes
 * the neighbouring levels in the background. Clusters exist only for zooms 13 to 17, so other
 * zooms are clamped to that range.
 */
public class PreCachingAlgorithm implements ClusteringAlgorithm {

    private static final int MIN_ZOOM = 13;
    private static final int MAX_ZOOM = 17;

    private final ClusteringAlgorithm algorithm;
    private final LruCache<Integer, Set<LykeCluster>> cache = new LruCache<>(5);
    /**
     * Changes of the data take the write lock, so they wait for a running pre-computation and
     * empty the cache before the next one starts.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean hasData = false;

    public PreCachingAlgorithm(ClusteringAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public void addData(AreaData areaData) {
        lock.writeLock().lock();
        try {
            algorithm.addData(areaData);
            cache.evictAll();
            hasData = true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addItem(LykeClusterItem item) {
        lock.writeLock().lock();
        try {
            algorithm.addItem(item);
            cache.evictAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void addItems(Collection<LykeClusterItem> items) {
        lock.writeLock().lock();
        try {
            algorithm.addItems(items);
            cache.evictAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void clearItems() {
        lock.writeLock().lock();
        try {
            algorithm.clearItems();
            cache.evictAll();
            hasData = false;
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void removeItem(LykeClusterItem item) {
        lock.writeLock().lock();
        try {
            algorithm.removeItem(item);
            cache.evictAll();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * A cached zoom level returns the very Set given before, so a renderer can tell that nothing
     * changed.
     */
    @Override
    public Set<LykeCluster> getClusters(double zoom) {
        int discreteZoom = Math.min(Math.max((int) zoom, MIN_ZOOM), MAX_ZOOM);
        lock.readLock().lock();
        try {
            Set<LykeCluster> results = getClustersInternal(discreteZoom);
            precache(discreteZoom - 1);
            precache(discreteZoom + 1);
            return results;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Collection<GeoPlace> getItems() {
        return algorithm.getItems();
    }

    /**
     * One zoom level is computed at a time, so a level is never computed twice.
     */
    private Set<LykeCluster> getClustersInternal(int discreteZoom) {
        synchronized (cache) {
            Set<LykeCluster> results = cache.get(discreteZoom);
            if (results == null) {
                results = algorithm.getClusters(discreteZoom);
                cache.put(discreteZoom, results);
            }
            return results;
        }
    }

    private void precache(final int discreteZoom) {
        if (discreteZoom < MIN_ZOOM || discreteZoom > MAX_ZOOM || cache.get(discreteZoom) != null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                lock.readLock().lock();
                try {
                    // The data may have been cleared since this was started.
                    if (hasData) {
                        getClustersInternal(discreteZoom);
                    }
                } finally {
                    lock.readLock().unlock();
                }
            }
        }).start();
    }
}
