/*
 * HeldGeoData holds its fetch on a latch until a test releases it, so the tests decide when data
 * arrives, and Recorder notes what a listener saw and on which thread. The first test registers
 * two listeners during one pending fetch and a third after receipt; the second waits on a list of
 * two fetches released one at a time; the third asks for the callback on the main looper, which
 * Robolectric runs only when idled.
 */
package com.selnerix.lyke.data.async_data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selnerix.lyke.data.geo_data_model.AsyncGeoData;
import com.selnerix.lyke.data.geo_data_model.Place;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AsyncGeoData's single fetch and listener hand-over, and AsyncDataUtils' waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncDataTest {

    /**
     * Finishes its fetch, on AsyncGeoData's worker, once released.
     */
    private static class HeldGeoData extends AsyncGeoData<Place> {
        /**
         * Counts calls to receiveDataInternal, to show that a later receiveData starts no new
         * fetch.
         */
        final AtomicInteger fetches = new AtomicInteger();
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Passed to onDataReceived as whether the fetch failed.
         */
        final boolean error;

        HeldGeoData(boolean error) {
            // No location, radius or listener; the tests start each fetch with receiveData.
            super(null, 0, null);
            this.error = error;
        }

        @Override
        protected void receiveDataInternal() {
            fetches.incrementAndGet();
            try {
                // The ten-second limit keeps a forgotten release from hanging; on timeout await
                // returns false and the fetch still completes.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupted wait ends the fetch without reporting any result.
                return;
            }
            onDataReceived(error);
        }
    }

    private static class Recorder implements AsyncDataListener<AsyncData> {
        final CountDownLatch called = new CountDownLatch(1);
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Volatile because the listener may run on the worker thread while the test thread reads
         * these fields.
         */
        volatile boolean receivedInside;
        volatile boolean errorsInside;
        volatile boolean onMainThread;

        @Override
        public void onDataReceived(AsyncData data) {
            // Read inside the callback to prove received and error state are set before listeners
            // are told.
            receivedInside = data.isReceived();
            errorsInside = data.hasErrors();
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            calls.incrementAndGet();
            called.countDown();
        }
    }

    @Test
    public void oneFetchPerInstanceAndTheLatestListenerHearsOnce() throws Exception {
        HeldGeoData data = new HeldGeoData(true);
        Recorder replaced = new Recorder();
        Recorder latest = new Recorder();
        // The second call comes while the first fetch is held, so it replaces the listener instead
        // of starting a fetch.
        data.receiveData(replaced);
        data.receiveData(latest);
        data.release.countDown();

        assertTrue(latest.called.await(5, TimeUnit.SECONDS));
        assertTrue(latest.receivedInside);
        assertTrue(latest.errorsInside);
        assertEquals(0, replaced.calls.get());

        // After receipt a listener is told at once, on the calling thread, and nothing is fetched.
        Recorder late = new Recorder();
        // No waiting: the count is checked at once, so the call must happen within receiveData.
        data.receiveData(late);
        assertEquals(1, late.calls.get());
        assertEquals(1, data.fetches.get());
        assertEquals(1, latest.calls.get());
    }

    @Test
    public void listWaitEndsOnlyWhenAllAreReceived() throws Exception {
        final HeldGeoData first = new HeldGeoData(false);
        final HeldGeoData second = new HeldGeoData(false);
        // Null listeners: these calls only start the held fetches for the list wait below.
        first.receiveData(null);
        second.receiveData(null);
        List<HeldGeoData> list = Arrays.asList(first, second);
        final AtomicReference<List<? extends AsyncData>> given = new AtomicReference<>();
        final CountDownLatch called = new CountDownLatch(1);
        AsyncDataUtils.waitForDataListReceived(list, new AsyncDataListListener() {
            @Override
            public void onDataReceived(List<? extends AsyncData> asyncData) {
                given.set(asyncData);
                called.countDown();
            }
        });

        first.release.countDown();
        // With only the first released, the callback must not come within 300 ms.
        assertFalse(called.await(300, TimeUnit.MILLISECONDS));
        second.release.countDown();
        assertTrue(called.await(5, TimeUnit.SECONDS));
        // The callback gets the very list that was passed in.
        assertSame(list, given.get());
        assertFalse(first.hasErrors());
    }

    @Test
    public void mainThreadWaitCallsBackOnTheMainLooper() throws Exception {
        HeldGeoData data = new HeldGeoData(false);
        data.receiveData(null);
        Recorder recorder = new Recorder();
        // The wait is registered before release, while the fetch is still pending.
        AsyncDataUtils.waitForDataReceivedOnMainThread(data, recorder);
        data.release.countDown();

        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper each turn so the posted callback can run, giving up after five
        // seconds.
        while (recorder.calls.get() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            recorder.called.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, recorder.calls.get());
        assertTrue(recorder.onMainThread);
    }
}
