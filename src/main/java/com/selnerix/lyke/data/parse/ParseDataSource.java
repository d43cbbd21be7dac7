/*
 * Holds int constants naming the sources a place can come from; the private constructor means the
 * class is only used for these static codes.
 */
package com.selnerix.lyke.data.parse;

public final class ParseDataSource {
    public static final int NONE = 0;
    public static final int LYKE = 1;
    public static final int FOURSQUARE = 2;
    public static final int OSM = 3;
    public static final int GOOGLE_PLACE = 4;

    // Private constructor to prevent instantiation
    private ParseDataSource() {
    }
}
