package com.selnerix.lyke.data.async_data_model;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Utilities for asynchronous data. Allows for waiting until some async data is received by a listener.
 */
public class AsyncDataUtils {

    /**
     * Waits for the data to be received and then calls the listener (in the waiting thread)
     * @param asyncData the data to wait to be received.
     * @param listener the listener.
     */
    public static void waitForDataReceived(AsyncData asyncData, AsyncDataListener<AsyncData> listener) {
        // The listener runs on this new worker thread, so it must not touch Android views
        // directly.
        new Thread(new WaitForDataRunnable(asyncData, listener)).start();
    }

    /**
     * Waits for the data to be received and then calls the listener in the main thread.
     * @param asyncData the data to wait to be received.
     * @param listener the listener.
     */
    public static void waitForDataReceivedOnMainThread(AsyncData asyncData, AsyncDataListener<AsyncData> listener) {
        new Thread(new WaitForDataRunnable(asyncData, listener, true)).start();
    }

    /**
     * Waits for all the data in the list to be received and then calls the listener (in the waiting thread)
     * @param asyncDataList the list of data to wait to be received.
     * @param listener the listener.
     */
    public static void waitForDataListReceived(List<? extends AsyncData> asyncDataList, AsyncDataListListener listener) {
        new Thread(new WaitForDataListRunnable(asyncDataList, listener)).start();
    }

    /**
     * Waits for all the data in the list to be received and then calls the listener (in the specified thread)
     * @param asyncDataList the list of data to wait to be received.
     * @param listener the listener.
     * @param postToMainThread if true, posts to the listener in the main thread. If not, posts to it in the
     *                         waiting thread.
     */
    public static void waitForDataListReceived(List<? extends AsyncData> asyncDataList, AsyncDataListListener listener, boolean postToMainThread) {
        new Thread(new WaitForDataListRunnable(asyncDataList, listener, postToMainThread)).start();
    }
    
    /**
     * Polls isReceived() every 50 ms with no timeout. If the data never reports received and the
     * thread is never interrupted, this thread keeps running.
     */
    private static class WaitForDataRunnable implements Runnable {

        private final AsyncData asyncData;
        private final AsyncDataListener<AsyncData> listener;
        private final boolean postToMainThread;

        public WaitForDataRunnable(AsyncData asyncData, AsyncDataListener<AsyncData> listener) {
            this.asyncData = asyncData;
            this.listener = listener;
            this.postToMainThread = false;
        }

        public WaitForDataRunnable(AsyncData asyncData, AsyncDataListener<AsyncData> listener, boolean postToMainThread) {
            this.asyncData = asyncData;
            this.listener = listener;
            this.postToMainThread = postToMainThread;
        }

        
        @Override
        public void run() {
            try {
                while (!asyncData.isReceived()) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // Stop waiting and notify the listener anyway
            }

            // A Handler on the main Looper is needed here because the waiting thread never
            // prepares a Looper of its own.
            if (postToMainThread) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataReceived(asyncData);
                    }
                });
            } else {
                listener.onDataReceived(asyncData);
            }
        }
    }

    private static class WaitForDataListRunnable implements Runnable {

        private final List<? extends AsyncData> asyncDataList;
        private final AsyncDataListListener listener;
        private final boolean postToMainThread;

        public WaitForDataListRunnable(List<? extends AsyncData> asyncDataList, AsyncDataListListener listener) {
            this.asyncDataList = asyncDataList;
            this.listener = listener;
            this.postToMainThread = false;
        }

        public WaitForDataListRunnable(List<? extends AsyncData> asyncDataList, AsyncDataListListener listener, boolean postToMainThread) {
            this.asyncDataList = asyncDataList;
            this.listener = listener;
            this.postToMainThread = postToMainThread;
        }


        @Override
        public void run() {
            // Every element is checked on each pass, and the 50 ms sleep runs even after the last
            // one is received. The listener is therefore called at least 50 ms after the start. An
            // empty list is reported after a single sleep.
            boolean isReceived = false;
            while (!isReceived) {
                isReceived = true;
                try {
                    for (AsyncData data : asyncDataList) {
                        if (!data.isReceived()) {
                            isReceived = false;
                        }
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early. The listener is still called, and some
                    // elements may not be received yet.
                    break;
                }
            }

            if (postToMainThread) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataReceived(asyncDataList);
                    }
                });
            } else {
                listener.onDataReceived(asyncDataList);
            }
        }
    }

}
