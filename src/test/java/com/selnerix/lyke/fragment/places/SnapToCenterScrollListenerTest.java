/*
 * Checks that a horizontal RecyclerView with no items, laid out by SnapToCenterLinearLayoutManager
 * and watched by SnapToCenterScrollListener, is back at SCROLL_STATE_IDLE a second after a drag is
 * released. The list is set into a Robolectric activity and laid out on the main looper before a
 * down, move and up gesture is dispatched. The looper's clock is then advanced, so any fling or
 * snap scroll posted by the release can run out before the state is read.
 */
package com.selnerix.lyke.fragment.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.selnerix.lyke.map.clustering.LykeCluster;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapToCenterScrollListenerTest {

    @Test
    public void aDragReleasedOnAnEmptyListSnapsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new SnapToCenterLinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(new PlacesAdapter(activity, new ArrayList<LykeCluster>(), null));
        list.addOnScrollListener(new SnapToCenterScrollListener(activity));
        activity.setContentView(list);
        idle(100);

        long now = SystemClock.uptimeMillis();
        // All three events share the down time, so the list sees one gesture dragged 200 px left
        // along y 100 over 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 100, 0));
        idle(1000);
        assertEquals(RecyclerView.SCROLL_STATE_IDLE, list.getScrollState());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
