package com.selnerix.lyke;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored preferences. init must run before any getter or setter.
 */
public class LykeSharedPrefs {

    private static final String PREFS_NAME = "lyke_prefs";
    private static final String KEY_SHOW_TUTORIAL = "show_tutorial";

    private static SharedPreferences prefs;

    private LykeSharedPrefs() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setShowTutorial(boolean showTutorial) {
        prefs.edit().putBoolean(KEY_SHOW_TUTORIAL, showTutorial).apply();
    }

    /**
     * True until the user opts out of the tutorial.
     */
    public static boolean getShowTutorial() {
        return prefs.getBoolean(KEY_SHOW_TUTORIAL, true);
    }
}
