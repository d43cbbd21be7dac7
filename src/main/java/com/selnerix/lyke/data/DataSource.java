/*
 * Integer codes naming where a place or rating comes from; 0 means no source.
 */
package com.selnerix.lyke.data;

public final class DataSource {
    private DataSource() {

    }


    public static final int NONE = 0;
    public static final int LYKE = 1;
    public static final int FOURSQUARE = 2;
    public static final int OSM = 3;
    public static final int GOOGLE_PLACE = 4;
}
