package com.selnerix.lyke.ui_elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.selnerix.lyke.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RadioWavesViewTest {

    @Test
    public void closingTheScreenWhileTheWavesRunEndsTheirLoop() {
        // Animations advance only with the looper's time, so the endless loop leaves idleFor.
        ShadowChoreographer.setPaused(true);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        RadioWavesView waves = new RadioWavesView(controller.get());
        waves.setRadius(100);
        controller.get().setContentView(waves);
        ViewGroup rings = waves.findViewById(R.id.waves_container);
        waves.startAnimation();
        idle(3000);
        assertTrue(rings.getChildCount() > 0);

        controller.pause().stop().destroy();
        // Rings last 5 s; a running loop sends a new one every 2 s.
        idle(6000);
        assertEquals(0, rings.getChildCount());
    }

    /** In steps, so the paused choreographer draws frames along the way. */
    private static void idle(long millis) {
        for (long idled = 0; idled < millis; idled += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
