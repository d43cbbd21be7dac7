/*
 * Checks that a LykeButton pressed and then sent ACTION_CANCEL, as when a scrolling parent takes
 * the gesture, shrinks while held, grows back to full size on both axes and fires no click.
 */
package com.selnerix.lyke.ui_elements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LykeButtonTest {

    @Test
    public void aPressTakenByAScrollingParentSpringsBackWithoutAClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LykeButton button = new LykeButton(activity);
        activity.setContentView(button);
        // A one-element array lets the lambda count clicks, since a captured local must be
        // effectively final.
        final int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);

        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        // Half a second on the looper lets the press animation reach 0.6 scale before the cancel
        // arrives.
        idle(500);
        assertEquals(0.6f, button.getScaleX(), 0.001);
        button.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL));
        idle(500);
        assertEquals(1f, button.getScaleX(), 0.001);
        assertEquals(1f, button.getScaleY(), 0.001);
        assertEquals(0, clicks[0]);
    }

    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
