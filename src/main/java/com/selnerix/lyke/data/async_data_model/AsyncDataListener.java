package com.selnerix.lyke.data.async_data_model;

/**
 * Object that wants to know when asynchronous data is received.
 */
public interface AsyncDataListener<T extends AsyncData> {
    /**
     * AsyncDataUtils calls this on a background thread unless told otherwise.
     */
    void onDataReceived(T asyncData);
}
