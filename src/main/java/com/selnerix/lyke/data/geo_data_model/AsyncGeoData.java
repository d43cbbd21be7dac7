package com.selnerix.lyke.data.geo_data_model;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.data.async_data_model.AsyncData;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which represent Asynchronous geo data.
 */
public abstract class AsyncGeoData<T extends GeoPlace> implements AsyncData<T> {
    /**
     * receiving and received together allow only one fetch per instance.
     */
    private volatile boolean received = false;
    private volatile boolean receiving = false;
    private volatile boolean hasErrors = false;
    private List<T> data = new ArrayList<>();
    private LatLng location;
    private float radius;
    private AsyncDataListener listener;

    public AsyncGeoData() {
    }

    /**
     * A non-null listener starts the fetch from this constructor. Pass null to set things up
     * first, then call receiveData.
     */
    public AsyncGeoData(LatLng location, float radius, AsyncDataListener listener) {
        this.location = location;
        this.radius = radius;
        this.listener = listener;

        if (listener != null) {
            receiveData(listener);
        }
    }

    protected abstract void receiveDataInternal();

    /**
     * The method that using to receive the data asynchronously.
     * Used internal thread to execute receiveDataInternal() method
     * @param listener data listener
     */
    @Override
    public synchronized void receiveData(AsyncDataListener listener) {
        // Once a fetch is running or done, a later call only replaces the listener. If the data
        // has already arrived, the new listener is notified at once.
        if (!received && !receiving) {
            receiving = true;
            setAsyncDataListener(listener);

            // The listener is called on whatever thread the subclass calls onDataReceived from,
            // not the thread that called this method.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveDataInternal();
                }
            }).start();
        }
        else {
            setAsyncDataListener(listener);
        }
    }

    /**
     * This method should be called from receiveDataInternal() method to notify the listener about
     * receiving data.
     *
     * @param hasErrors if true, data was received with some errors.
     */
    @Override
    public synchronized void onDataReceived(boolean hasErrors) {
        // The flags are set before the listener runs, so isReceived() is already true inside the
        // callback.
        setReceiving(false);
        setReceived(true);
        setHasErrors(hasErrors);

        if (listener != null) {
            listener.onDataReceived(this);
        }

        // Each listener is notified at most once.
        listener = null;
    }

    /**
     * Set the listener.
     * If data already received, listener will be notified immediately.
     * @param listener data listener
     */
    public synchronized void setAsyncDataListener(AsyncDataListener listener) {
        // After receipt the listener is called right away and not stored. A null listener clears a
        // pending one.
        if (received && listener != null) {
            listener.onDataReceived(this);
        }
        else {
            this.listener = listener;
        }
    }

    @Override
    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    @Override
    public boolean hasErrors() {
        return hasErrors;
    }

    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    @Override
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public boolean isReceiving() {
        return receiving;
    }

    public void setReceiving(boolean receiving) {
        this.receiving = receiving;
    }
}
