package com.selnerix.lyke.data.async_data_model;

import java.util.Collection;

/**
 * Interface for the data types that can be received asynchronously.
 */
public interface AsyncData<T> {

    /**
     * Receive the data asynchronously. When it's done successfully, it calls onDataReceived(false) if it fails
     * for some reason it calls onDataReceived(true).
     * @param listener the listener, when it's done loading the data it will notify the listener.
     */
    void receiveData(AsyncDataListener listener);

    /**
     * Called by asynchronous receive data when finished.
     * @param hasErrors whether finished correctly or some error occurred.
     */
    void onDataReceived(boolean hasErrors);

    /**
     * @return the data that was extracted, null if not received yet, empty list if was received but no data was found.
     * Check this method after onDataReceived() is called.
     */
    Collection<T> getData();

    /**
     * @return whether the data was received.
     */
    boolean isReceived();

    /**
     * @return whether the data is being received.
     */
    boolean isReceiving();

    /**
     * @return whether errors occurred in method onDataReceived()
     */
    boolean hasErrors();
}
