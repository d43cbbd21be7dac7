/*
 * Sends debug messages, with or without a throwable, to Android's log under the one fixed tag in
 * TAG.
 */
package com.selnerix.lyke.utils;

import android.util.Log;

/**
 * Debug log under one tag.
 */
public class LykeLog {

    private static final String TAG = "Lyke";

    private LykeLog() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }
}
