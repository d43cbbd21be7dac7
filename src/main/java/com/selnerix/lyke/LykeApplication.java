package com.selnerix.lyke;

import android.app.Application;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.foursquare.FoursquareData;
import com.selnerix.lyke.data.geo_data_model.Category;
import com.selnerix.lyke.data.google.GooglePlaceData;
import com.selnerix.lyke.data.parse.ParsePlace;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.geometry.SphericalMercatorProjection;

/**
 * Holds the app-wide settings and runs the start-up that the data, map and UI classes rely on.
 */
public class LykeApplication extends Application {

    /**
     * Screen density and width in pixels, set in onCreate; the width is refreshed on every
     * configuration change.
     */
    public static float SCREEN_DENSITY = 1f;
    public static int SCREEN_WIDTH = 0;

    /**
     * Projection onto a world 1 unit wide. Ready at class load, because Place.UNKNOWN_PLACE is
     * projected when Place is loaded.
     */
    public static final SphericalMercatorProjection MAP_PROJECTION = new SphericalMercatorProjection(1);

    /**
     * Radius in metres of an area's search, and the most rows a Parse query returns.
     */
    public static float PARSE_SEARCH_RADIUS = 500f;
    public static int PARSE_MAX_SEARCH_RESULTS = 100;

    /**
     * Scales a cluster's radius on the map; 1 leaves it as computed.
     */
    public static float CLUSTER_RADIUS_RATIO = 1f;

    /**
     * The best places shown by the older clustering: how many at most, and the lowest rating.
     */
    public static int BEST_PLACES_MAX_QUANTITY = 3;
    public static float BEST_PLACES_MIN_RATING = 4f;

    @Override
    public void onCreate() {
        super.onCreate();

        updateScreenMetrics();
        LykeSharedPrefs.init(this);

        ParseObject.registerSubclass(ParsePlace.class);
        ParseObject.registerSubclass(ParseRating.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // Ratings and places are saved with the current user, an anonymous one until then.
        ParseUser.enableAutomaticUser();

        // Categories first: parsing Foursquare and Parse data looks them up.
        Category.init(this);
        FoursquareData.init(this);
        GooglePlaceData.init(this);
        // Before the first getRatingColor, whose cache would keep -1.
        Rating.initColors(this);
        LykeCluster.init(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenMetrics();
    }

    private void updateScreenMetrics() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        SCREEN_DENSITY = metrics.density;
        SCREEN_WIDTH = metrics.widthPixels;
    }
}
