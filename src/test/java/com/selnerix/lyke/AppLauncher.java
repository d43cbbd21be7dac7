/*
 * The single test drives a Robolectric-built LykeActivity by hand, since the main looper only
 * moves when run or screenshot advances it. start sets up permissions and location providers,
 * builds the activity, then either feeds it a simulated fix and polls the map until a circle
 * appears, or just waits with location off. print and screenshot then read the resulting state.
 * The two tap steps only happen on the location-on path.
 */
package com.selnerix.lyke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.PixelCopy;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.selnerix.lyke.fragment.controls.ControlsFragment;
import com.selnerix.lyke.fragment.places.PlacesFragment;
import com.selnerix.lyke.map.LykeMapFragment;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Starts the app as the Android host would, on a 360 x 640 dp screen:
 * {@code server/up.sh mvn test -Dtest=AppLauncher -Dlocation=52.52,13.405}
 * ({@code -Dlocation=off} or none: location off). It gives LykeActivity the fix, runs the main
 * looper until the area is on the map, closes the tutorial that opens on a first start and taps
 * the cards' slide icon once they unlock (as a user would, so that the screenshot shows the
 * cards), prints what the screen shows and writes target/screenshot.png. Its name keeps it out of
 * plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * This is wall-clock time, not looper time. Each poll step below also sleeps for real, so the
     * deadline bounds how long the test may hang.
     */
    private static final long LOAD_TIMEOUT_MS = 30000;

    @Test
    public void start() throws Exception {
        // Surefire hands mvn's -D user properties to the forked JVM as system properties.
        String location = System.getProperty("location");
        // A missing, empty or "off" property turns location off. Any other value must parse as
        // "lat,lng" further down, or the test throws.
        boolean locationOn = location != null && !location.isEmpty() && !location.equals("off");
        // The permissions are granted before the activity is built, so that checks made during its
        // startup already see them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
        // Both providers follow the same flag, so with location off neither one reports as
        // enabled.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);

        LykeActivity activity = Robolectric.buildActivity(LykeActivity.class).setup().get();
        // Lets the main-thread work posted during startup run before the fragments are looked up.
        run(500);
        LykeMapFragment mapFragment = (LykeMapFragment) activity.getFragmentManager().findFragmentById(R.id.map_fragment);
        // A missing fragment gives null here, and print later throws a NullPointerException on it.
        PlacesFragment placesFragment = (PlacesFragment) activity.getFragmentManager().findFragmentByTag("PLACES");
        if (locationOn) {
            // For example "52.52, 13.405" splits and trims to 52.52 and 13.405. A value without a
            // comma throws ArrayIndexOutOfBoundsException, and parts after the second are ignored.
            String[] latLng = location.split(",");
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(latLng[0].trim()));
            fix.setLongitude(Double.parseDouble(latLng[1].trim()));
            // The fix gets a 10 m accuracy and is stamped with the current wall-clock time.
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            // Delivers the fix to the listeners registered with the shadow location manager.
            locationManager.simulateLocation(fix);
            System.out.println("Location fix: " + fix.getLatitude() + "," + fix.getLongitude());
            // The area circle is drawn once the area has loaded; then the clusters render.
            long deadline = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
            // The loop polls the map in 50 ms looper steps. When the deadline passes it simply
            // falls through without failing, and the test goes on with whatever has loaded.
            while (mapFragment.getMap().getCircles().isEmpty() && System.currentTimeMillis() < deadline) {
                run(50);
            }
            // Gives the clusters further looper time to render after the circle appears.
            run(3000);
            View helpSlider = activity.findViewById(R.id.in_game_help_slider);
            // If the view is absent, or the slider is not SHOWN, nothing is tapped. The cast
            // assumes the view is a VerticalSlidingLayout.
            if (helpSlider != null && ((VerticalSlidingLayout) helpSlider).getCurrentState() == VerticalSlidingLayout.State.SHOWN) {
                System.out.println("Tapping HELP to close the tutorial, which opens by itself on a first start");
                activity.findViewById(R.id.button_show_in_game_help).performClick();
            }
            // The slide icon is tapped only from HIDDEN. The looper then runs for 1.5 s before the
            // state is printed.
            if (placesFragment.getCurrentState() == PlacesFragment.State.HIDDEN) {
                System.out.println("Tapping the cards' slide icon");
                placesFragment.getView().findViewById(R.id.slide_icon).performClick();
                run(1500);
            }
        } else {
            System.out.println("Location: off");
            // With location off, the app gets 2 s of looper time before its state is printed.
            run(2000);
        }

        print(activity, mapFragment, placesFragment);
        screenshot(activity, new File("target/screenshot.png"));
    }

    private static void print(Activity activity, LykeMapFragment mapFragment, PlacesFragment placesFragment) {
        System.out.println("Fragments:");
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            System.out.println("  " + fragment.getClass().getSimpleName() + (fragment.isVisible() ? " visible" : " not visible"));
        }
        System.out.println("  cards: " + placesFragment.getCurrentState());
        ControlsFragment controls = (ControlsFragment) activity.getFragmentManager().findFragmentByTag("CONTROLS");
        System.out.println("  like/dislike buttons: " + controls.getButtonsSliderState()
                + ", change location button: " + controls.getChangeLocationButtonSliderState());

        GoogleMap map = mapFragment.getMap();
        System.out.println("Map: camera " + map.getCameraPosition().target + " zoom " + map.getCameraPosition().zoom);
        for (Circle circle : map.getCircles()) {
            System.out.println("  circle at " + circle.getCenter() + " radius " + circle.getRadius() + " m");
        }
        System.out.println("  ground overlays (area fill and area circles): " + map.getGroundOverlays().size());
        for (Marker marker : map.getMarkers()) {
            // When the renderer is null, or it has no cluster for this marker, the marker is
            // printed as a plain one.
            LykeCluster cluster = mapFragment.getRenderer() == null ? null : (LykeCluster) mapFragment.getRenderer().getCluster(marker);
            if (cluster == null) {
                System.out.println("  marker at " + marker.getPosition() + " title " + marker.getTitle());
            } else if (cluster.getPlace() != null) {
                System.out.println("  pin (marker title \"" + marker.getTitle() + "\") " + cluster.getPlace().getName()
                        + " rating " + cluster.getSimpleRating() + " colour " + colour(cluster.getColor())
                        + " (" + cluster.getLikes() + " likes, " + cluster.getDislikes() + " dislikes)");
            } else {
                System.out.println("  area at " + cluster.getCentroid() + ": rating " + cluster.getSimpleRating()
                        + " colour " + colour(cluster.getColor()) + " (" + cluster.getLikes() + " likes, "
                        + cluster.getDislikes() + " dislikes)");
            }
        }

        System.out.println("Cards on screen:");
        RecyclerView cards = (RecyclerView) placesFragment.getView().findViewById(R.id.places_list);
        int[] screen = new int[2];
        // This only walks the children the RecyclerView currently has laid out.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            card.getLocationOnScreen(screen);
            // A card counts when its top edge lies above the bottom of the decor view. On this 640
            // dp xhdpi screen that is 1280 px, so a card starting at y 1300 is skipped.
            if (screen[1] < activity.getWindow().getDecorView().getHeight()) {
                System.out.println("  " + text(card, R.id.place_info_name) + " | rating " + text(card, R.id.place_info_rating)
                        + " | " + text(card, R.id.place_info_distance) + " | " + text(card, R.id.place_info_category));
            }
        }
    }

    private static String text(View card, int id) {
        // String.valueOf turns a null text into "null". An id that is missing from the card throws
        // here instead.
        return String.valueOf(((TextView) card.findViewById(id)).getText());
    }

    private static String colour(int color) {
        // Drops the alpha byte and prints six hex digits, so 0xFF4CAF50 becomes "#4CAF50".
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view still has zero width or height.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A one-element array lets the anonymous listener store its result. The value stays -1 if
        // the callback never runs.
        final int[] result = {-1};
        PixelCopy.request(activity.getWindow(), shot, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                result[0] = copyResult;
            }
        }, new Handler(Looper.getMainLooper()));
        // The copy result is delivered through a main-looper handler, so the looper must idle
        // before result[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored. The file is written even when
            // the copy failed, holding whatever the bitmap contains.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + file + " (" + shot.getWidth() + " x " + shot.getHeight() + " px, PixelCopy "
                + (result[0] == PixelCopy.SUCCESS ? "ok" : "result " + result[0]) + ")");
    }

    /**
     * Runs the main looper for about the given time, letting background threads work meanwhile.
     */
    private static void run(long millis) throws InterruptedException {
        // The loop works in 10 ms steps, rounding up: run(55) makes 6 steps. Each step sleeps 2 ms
        // for real, so run(500) takes at least 100 ms of wall-clock time.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep gives background threads time to work, because idling the looper only
            // advances its own clock.
            Thread.sleep(2);
        }
    }
}
