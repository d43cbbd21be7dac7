/*
 * Caches loaded AreaData by area, so that a later request near the same point with a similar
 * radius within an hour reuses one load. Lookups walk a list of keys, newest first, under a read
 * lock. Adds take the write lock, append a key, store the data in a ten-entry LruCache and prune
 * keys whose entries the cache evicted. Callers get results through a listener: it is called at
 * once for finished data, after a wait for data still loading, or handed to a new AreaData on a
 * miss.
 */
package com.selnerix.lyke.data;

import android.support.v4.util.LruCache;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.async_data_model.AsyncDataUtils;
import com.selnerix.lyke.utils.Utils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AreaDataHandler {

    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    /**
     * Keys are CacheInfo objects compared by identity, since CacheInfo does not override equals or
     * hashCode; only the exact key object from cacheInfoList finds an entry.
     */
    private final LruCache<CacheInfo, AreaData> cache = new LruCache<>(10);
    private final LinkedList<CacheInfo> cacheInfoList = new LinkedList<>();

    public void getData(AreaData areaData, AsyncDataListener listener) {
        getData(areaData.getLocation(), areaData.getRadius(), listener);
    }

    public void preloadData(AreaData areaData) {
        preloadData(areaData.getLocation(), areaData.getRadius());
    }

    public void preloadData(LatLng location, float radius) {
        // The listener is empty: the request only fills the cache for a later getData.
        getData(location, radius, new AsyncDataListener() {
            @Override
            public void onDataReceived(AsyncData data) {

            }
        });
    }

    /**
     * Looks up without loading: returns null on a miss and may return data that is not yet
     * received.
     */
    public AreaData getData(AreaData areaData) {
        cacheLock.readLock().lock();
        final AreaData data = getAreaDataFromCache(areaData.getLocation(), areaData.getRadius());
        cacheLock.readLock().unlock();

        return data;
    }

    public void getData(LatLng location, float radius, AsyncDataListener listener) {
        final AreaData areaData;
        cacheLock.readLock().lock();
        areaData = getAreaDataFromCache(location, radius);
        cacheLock.readLock().unlock();
        // A finished hit calls the listener on the caller's thread; an unfinished one hands it to
        // the wait helper.
        if (areaData != null) {
            if (areaData.isReceived()) {
                listener.onDataReceived(areaData);
            }
            else {
                AsyncDataUtils.waitForDataReceivedOnMainThread(areaData, listener);
            }
        }
        else {
            // On a miss the listener goes to the new AreaData itself and not through the cache.
            addAreaDataToCache(location, radius, new AreaData(location, radius, listener));
        }
    }

    private AreaData getAreaDataFromCache(LatLng location, float radius) {
        ListIterator<CacheInfo> li = cacheInfoList.listIterator(cacheInfoList.size());
        long currTime = System.currentTimeMillis();


        // Walks keys newest first. Returns the first one whose box holds the location, whose
        // radius is within 10, and which is at most one hour (3,600,000 ms) old. Keys whose entry
        // the LruCache evicted are dropped at each add.
        while (li.hasPrevious()) {
            CacheInfo cacheInfo = li.previous();
            if (cacheInfo.latLngBounds.contains(location)) {
                //is given radius in same range of radius (find matching areaData proper for given radius)
                if (Math.abs(cacheInfo.radius - radius) <= 10) {
                    //given areaData must be not older than one hour
                    if (currTime - cacheInfo.time <= 3600000) {
                        return cache.get(cacheInfo);
                    }
                }
            }
        }
        return null;
    }

    private void addAreaDataToCache(LatLng location, float radius, AreaData areaData) {
        cacheLock.writeLock().lock();
        // The key box has size 40 around the request point, so a later request matches only if its
        // point falls inside this box.
        CacheInfo cacheInfo = new CacheInfo(Utils.calculateBoundsWithCenter(location, 40), radius, System.currentTimeMillis());
        cacheInfoList.add(cacheInfo);
        cache.put(cacheInfo, areaData);
        cacheInfoList.retainAll(cache.snapshot().keySet());

        cacheLock.writeLock().unlock();
    }

    private static class CacheInfo {

        private final LatLngBounds latLngBounds;
        private final float radius;
        private final long time;


        private CacheInfo(LatLngBounds latLngBounds, float radius, long time) {
            this.latLngBounds = latLngBounds;
            this.radius = radius;
            this.time = time;
        }
    }


}
