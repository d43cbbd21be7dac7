/*
 * Checks VerticalSlidingLayout's show and hide slides in a 200 px tall slot of a FrameLayout: once
 * placing and fading itself, and once placed by its owner without fading. Each test records the
 * listener's shown and hidden calls, in order, in events and sums every reported deltaY in moved.
 * The net travel of a slide can then be compared with the distance between the layout's y
 * positions.
 */
package com.selnerix.lyke.ui_elements;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerticalSlidingLayoutTest {

    private static final int HEIGHT = 200;

    private final List<String> events = new ArrayList<>();
    /**
     * Net of all onPositionChanged deltas since the last reset; negative means the layout moved
     * up.
     */
    private float moved;
    private Activity activity;
    private FrameLayout parent;
    private VerticalSlidingLayout slider;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        parent = new FrameLayout(activity);
        slider = new VerticalSlidingLayout(activity);
        parent.addView(slider, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HEIGHT));
        slider.setVerticalSlidingLayoutListener(new VerticalSlidingLayout.VerticalSlidingLayoutListener() {
            @Override
            public void onShown() {
                events.add("shown");
            }

            @Override
            public void onHidden() {
                events.add("hidden");
            }

            @Override
            public void onPositionChanged(float deltaY) {
                moved += deltaY;
            }
        });
    }

    @Test
    public void showAndHideSlideFromTheParentsBottomAndFade() {
        activity.setContentView(parent);
        idle(100);
        int bottom = parent.getHeight();
        // Placing itself, the hidden layout sits with its top on the parent's bottom edge, fully
        // transparent.
        assertEquals(bottom, slider.getY(), 0);
        assertEquals(0f, slider.getAlpha(), 0);
        // Drops any movement reported by the first layout, so only the slides are summed.
        moved = 0;

        slider.show();
        // show() switches to SHOWING at once; SHOWN comes only when the slide ends within the
        // following second.
        assertEquals(VerticalSlidingLayout.State.SHOWING, slider.getCurrentState());
        idle(1000);
        assertEquals(VerticalSlidingLayout.State.SHOWN, slider.getCurrentState());
        assertEquals(bottom - HEIGHT, slider.getY(), 0);
        assertEquals(1f, slider.getAlpha(), 0);
        // Sliding up by its own height gives a net delta of -200, and hiding again brings it back
        // to 0.
        assertEquals(-HEIGHT, moved, 0.01);

        slider.toggle();
        assertEquals(VerticalSlidingLayout.State.HIDING, slider.getCurrentState());
        idle(1000);
        assertEquals(VerticalSlidingLayout.State.HIDDEN, slider.getCurrentState());
        assertEquals(bottom, slider.getY(), 0);
        assertEquals(0f, slider.getAlpha(), 0);
        assertEquals(0, moved, 0.01);
        assertEquals(Arrays.asList("shown", "hidden"), events);
    }

    @Test
    public void ownerPlacedLayoutKeepsItsHandleShowingAndStaysOpaque() {
        slider.setAutoLayout(false);
        slider.setAnimateAlpha(false);
        // Hidden y 300 with offset -50 puts the hidden layout at 250, matching the y set by hand,
        // while the shown y is 300 - 200 = 100.
        slider.setHiddenY(300);
        slider.setHiddenYOffset(-50);
        slider.setY(250);
        activity.setContentView(parent);
        idle(100);
        assertEquals(250, slider.getY(), 0);
        assertEquals(1f, slider.getAlpha(), 0);

        slider.show();
        idle(1000);
        assertEquals(300 - HEIGHT, slider.getY(), 0);
        slider.hide();
        idle(1000);
        assertEquals(VerticalSlidingLayout.State.HIDDEN, slider.getCurrentState());
        assertEquals(250, slider.getY(), 0);
        assertEquals(1f, slider.getAlpha(), 0);
        assertEquals(Arrays.asList("shown", "hidden"), events);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
