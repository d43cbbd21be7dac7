/*
 * Turns like counts into a 0–5 score rounded to tenths, and into a Wilson lower bound used for
 * ranking. It also maps a score to one of five band colors read from resources, and gives the hue
 * of that color. Colors and hues are cached per exact float value in static maps. initColors must
 * therefore run before the first color lookup: until then every band color is -1, and a value
 * cached at that point stays -1.
 */
package com.selnerix.lyke.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.selnerix.lyke.R;

import java.util.HashMap;
import java.util.Map;

public class Rating {

    public static final float MAX_RATING = 5.0f;
    public static final Map<Float, Integer> colorCache = new HashMap<>();
    public static int COLOR_0_1 = -1;
    public static int COLOR_1_2 = -1;
    public static int COLOR_2_3 = -1;
    public static int COLOR_3_4 = -1;
    public static int COLOR_4_5 = -1;

    public static Map<Float, Float> hueCache = new HashMap<>();

    public static void initColors(final Context context) {
        Resources resources = context.getResources();
        COLOR_0_1 = resources.getColor(R.color.rating_0_1);
        COLOR_1_2 = resources.getColor(R.color.rating_1_2);
        COLOR_2_3 = resources.getColor(R.color.rating_2_3);
        COLOR_3_4 = resources.getColor(R.color.rating_3_4);
        COLOR_4_5 = resources.getColor(R.color.rating_4_5);
    }

    public static float getRating(final int likes, final int total) {
        // With likes 0 and total 0 this is NaN, and Math.round(NaN) gives 0, so the result is 0.0.
        float p = (float) likes / total;
        // Scales the share to 0–5 and keeps one decimal: 7 likes of 9 gives 5 × 0.778 × 10 = 38.9,
        // which rounds to 39, so 3.9.
        return Math.round(MAX_RATING * p * 10) / 10f;
    }

    public static double getLowerBoundOfWilsonScore(final int positiveRatings, final int totalRatings) {
        // Lower bound of the Wilson score interval at 95% confidence
        double z = 1.96;
        double phat = 1.0 * positiveRatings / totalRatings;
        // Example: 8 of 10 gives phat 0.8, numerator 0.8 + 0.192 − 0.314 = 0.678 and denominator
        // 1.384, so about 0.49, well below the raw 0.8 because ten votes are few.
        return (phat + z * z / (2.0 * totalRatings) - z * Math.sqrt((phat * (1 - phat) + z * z / (4.0 * totalRatings)) / totalRatings)) / (1 + z * z / totalRatings);
    }

    public static float getRatingHue(final float rating) {
        float hue;
        if (hueCache.get(rating) == null) {
            int color = getRatingColor(rating);
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hue = hsv[0];
            hueCache.put(rating, hue);
        } else {
            hue = hueCache.get(rating);
        }
        return hue;
    }

    public static int getRatingColor(final float rating) {
        int color = -1;
        if (colorCache.get(rating) == null) {
            // Bands include their lower edge and exclude their upper edge, except the last, which
            // runs from 4.0 through 5.0 inclusive. A value below 0 or above 5 matches no band and
            // keeps -1, which is cached as well.
            if (rating >= 0f && rating < 1f) {
                color = COLOR_0_1;
            } else if (rating >= 1f && rating < 2f) {
                color = COLOR_1_2;
            } else if (rating >= 2f && rating < 3f) {
                color = COLOR_2_3;
            } else if (rating >= 3f && rating < 4f) {
                color = COLOR_3_4;
            } else if (rating >= 4f && rating <= 5f) {
                color = COLOR_4_5;
            }
            colorCache.put(rating, color);
        } else {
            color = colorCache.get(rating);
        }
        return color;
    }
}
