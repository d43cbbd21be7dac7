package com.selnerix.lyke.data.async_data_model;

import java.util.List;

/**
 * Object that wants to know when a list of asynchronous data are received.
 */
public interface AsyncDataListListener {
    /**
     * Receives the very list that was given to AsyncDataUtils.waitForDataListReceived.
     */
    void onDataReceived(List<? extends AsyncData> asyncData);
}
