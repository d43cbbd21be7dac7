/*
 * Tests for ConfigurationChangeHandler. A command sent while the handler is paused is held until
 * resume and then runs the action registered at that time. A command sent while resumed is posted
 * to the main thread. Data saved under a key is returned by the same key. record() builds actions
 * that log their name and thread into `ran`. fromWorker() runs work on a new thread and joins it
 * before the asserts.
 */
package com.selnerix.lyke.configuration_change_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationChangeHandlerTest {

    private final List<String> ran = new ArrayList<>();

    private Runnable record(final String what) {
        return new Runnable() {
            @Override
            public void run() {
                // The suffix records which thread ran the action, so the tests can check that it
                // runs on the main thread.
                ran.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@worker"));
            }
        };
    }

    private static void fromWorker(Runnable work) throws InterruptedException {
        Thread worker = new Thread(work);
        worker.start();
        // join() makes the worker's command sends finish before the test checks `ran`.
        worker.join();
    }

    @Test
    public void commandSentDuringRecreationRunsTheNewActionOnResume() throws Exception {
        final ConfigurationChangeHandler handler = new ConfigurationChangeHandler();
        handler.setCommandAction("LOADED", record("old"));
        handler.resume();

        // The old activity pauses; its fragment saves and its background work finishes.
        handler.pause();
        Object saved = new Object();
        handler.saveData("KEY", saved);
        fromWorker(new Runnable() {
            @Override
            public void run() {
                handler.executeUICommand("LOADED");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the looper runs, a paused handler has run nothing.
        assertEquals(0, ran.size());

        // The new fragment restores and registers its action; the new activity resumes.
        assertSame(saved, handler.getData("KEY"));
        assertNull(handler.getData("OTHER"));
        handler.setCommandAction("LOADED", record("new"));
        handler.resume();
        // At resume the held command runs once, with the replacement action, on the main thread.
        assertEquals(1, ran.size());
        assertEquals("new@main", ran.get(0));
    }

    @Test
    public void commandFromAWorkerRunsOnTheMainThreadWhileResumed() throws Exception {
        final ConfigurationChangeHandler handler = new ConfigurationChangeHandler();
        handler.setCommandAction("SAVED", record("saved"));
        handler.resume();
        fromWorker(new Runnable() {
            @Override
            public void run() {
                handler.executeUICommand("SAVED");
                // A command with no action is dropped; only one entry appears below.
                handler.executeUICommand("UNREGISTERED");
            }
        });
        // Nothing runs on the worker itself; the action waits in the main looper's queue.
        assertEquals(0, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
        assertEquals("saved@main", ran.get(0));
    }
}
