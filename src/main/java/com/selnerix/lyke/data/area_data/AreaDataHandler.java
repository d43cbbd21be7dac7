/*
 * Reuses loaded AreaData for requests near an earlier one. Each entry is keyed by a 40-unit box
 * around the request location, the radius, and the creation time. getData either hands the
 * listener to a matching cached object or creates and stores a new AreaData, and preloadData does
 * the same with a listener that does nothing. A read/write lock guards the LruCache and the list
 * of its keys together, so the two stay in step.
 */
package com.selnerix.lyke.data.area_data;

import android.support.v4.util.LruCache;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.utils.Utils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AreaDataHandler {

    /**
     * Read lock for lookups and write lock for inserts, both covering cacheInfoList and cache.
     */
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Holds at most 10 AreaData. cacheInfoList holds their keys: keys evicted by an add are
     * dropped with it.
     */
    private final LruCache<CacheInfo, AreaData> cache = new LruCache<>(10);
    /**
     * Kept in insertion order, oldest first; the lookup walks it from the end.
     */
    private final LinkedList<CacheInfo> cacheInfoList = new LinkedList<>();

    public void getData(AreaData areaData, final AsyncDataListener asyncDataListener) {
        getData(areaData.getLocation(), areaData.getRadius(), asyncDataListener);
    }

    public void preloadData(AreaData areaData) {
        preloadData(areaData.getLocation(), areaData.getRadius());
    }

    public void preloadData(final LatLng location, final float radius) {
        getData(location, radius, new AsyncDataListener() {
            @Override
            public void onDataReceived(AsyncData response) {
            }
        });
    }

    /**
     * Lookup only: returns null when nothing matches and starts no loading.
     */
    public AreaData getData(AreaData areaData) {
        cacheLock.readLock().lock();
        AreaData areaDataFromCache = getAreaDataFromCache(areaData.getLocation(), areaData.getRadius());
        cacheLock.readLock().unlock();
        return areaDataFromCache;
    }

    public void getData(final LatLng location, final float radius, final AsyncDataListener asyncDataListener) {
        cacheLock.readLock().lock();
        AreaData areaDataFromCache = getAreaDataFromCache(location, radius);
        cacheLock.readLock().unlock();

        // On a hit the listener goes to the cached object; on a miss a new AreaData is built with
        // the listener and stored. The lookup and the store each take the lock separately.
        if (areaDataFromCache != null) {
            areaDataFromCache.receiveData(asyncDataListener);
        } else {
            addAreaDataToCache(location, radius, new AreaData(location, radius, asyncDataListener));
        }
    }

    private AreaData getAreaDataFromCache(final LatLng location, final float radius) {
        // The search runs newest first and returns the first matching key.
        final ListIterator<CacheInfo> cacheInfoIterator = cacheInfoList.listIterator(cacheInfoList.size());
        long currTime = System.currentTimeMillis();
        // newest entries first; an entry stays relevant for one hour
        while (cacheInfoIterator.hasPrevious()) {
            CacheInfo cacheInfo = cacheInfoIterator.previous();
            // Example: a key with radius 500 accepts 508 or 492 but not 511, and only while the
            // location lies inside its 40-unit box.
            if ((cacheInfo.latLngBounds.contains(location)) &&
                    (Math.abs(cacheInfo.radius - radius) <= 10) &&
                    (currTime - cacheInfo.time) <= 3600000L) {
                // LruCache.get also marks the entry as recently used, while cacheInfoList keeps
                // creation order.
                return cache.get(cacheInfo);
            }
        }
        return null;
    }

    private void addAreaDataToCache(final LatLng location, final float radius, final AreaData areaData) {
        cacheLock.writeLock().lock();
        // CacheInfo keeps Object's identity equality, so every call adds a distinct key, even for
        // the same place and radius.
        final CacheInfo cacheInfo = new CacheInfo(Utils.calculateBoundsWithCenter(location, 40.0f), radius, System.currentTimeMillis());
        cacheInfoList.add(cacheInfo);
        cache.put(cacheInfo, areaData);
        cacheInfoList.retainAll(cache.snapshot().keySet());
        cacheLock.writeLock().unlock();
    }

    private static class CacheInfo {
        private final LatLngBounds latLngBounds;
        private final float radius;
        private final long time;

        private CacheInfo(final LatLngBounds latLngBounds, final float radius, final long time) {
            this.latLngBounds = latLngBounds;
            this.radius = radius;
            this.time = time;
        }
    }
}
