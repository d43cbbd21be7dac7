/*
 * Pins down Rating's static helpers: the simple rating as the like share scaled to five and
 * rounded to tenths, the Wilson lower bound that ranks places, and the colour band chosen for a
 * rating, with -1 outside 0 to 5.
 */
package com.selnerix.lyke.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.selnerix.lyke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Test
    public void ratingIsLikeShareOnFiveRoundedToTenths() {
        // 3 likes of 4 votes is 0.75, times 5 is 3.75, which rounds to 3.8; the zero delta demands
        // that exact float.
        assertEquals(3.8f, Rating.getRating(3, 4), 0f);
        assertEquals(5f, Rating.getRating(7, 7), 0f);
        assertEquals(0f, Rating.getRating(0, 3), 0f);
        // 0 of 0 is NaN, which rounds to 0.
        assertEquals(0f, Rating.getRating(0, 0), 0f);
    }

    @Test
    public void wilsonLowerBoundFavoursMoreRatings() {
        // One like in one vote gives 1 / (1 + 1.96²) ≈ 0.2065, the Wilson lower bound at z = 1.96,
        // and more votes at a like share as high or nearly so raise the bound.
        assertEquals(0.2065, Rating.getLowerBoundOfWilsonScore(1, 1), 0.001);
        assertTrue(Rating.getLowerBoundOfWilsonScore(10, 10) > Rating.getLowerBoundOfWilsonScore(1, 1));
        assertTrue(Rating.getLowerBoundOfWilsonScore(9, 10) > Rating.getLowerBoundOfWilsonScore(2, 2));
    }

    @Test
    public void colorBandsFollowRatingAndOutOfRangeIsMinusOne() {
        // Expected colours come from the Robolectric application's resources, so colour values are
        // compared, not resource ids.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each band takes its lower end, and the top band also takes 5 itself.
        assertEquals(res.getColor(R.color.rating_0_1), Rating.getRatingColor(0f));
        assertEquals(res.getColor(R.color.rating_1_2), Rating.getRatingColor(1f));
        assertEquals(res.getColor(R.color.rating_2_3), Rating.getRatingColor(2.9f));
        assertEquals(res.getColor(R.color.rating_3_4), Rating.getRatingColor(3.8f));
        assertEquals(res.getColor(R.color.rating_4_5), Rating.getRatingColor(5f));
        assertEquals(-1, Rating.getRatingColor(5.1f));
        assertEquals(-1, Rating.getRatingColor(-0.5f));
    }
}
