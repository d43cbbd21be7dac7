/*
 * Robolectric tests that drive LykeActivity end to end against live Parse and venue servers. Each
 * test calls start(), which grants location permissions, switches GPS on or off, builds the
 * activity through `controller` and, when given a place, feeds a GPS fix. Tests then move the main
 * looper either by idle(), which only advances virtual time, or by waitFor(), which also sleeps in
 * real time so network callbacks can arrive. saveTwoPlaces() seeds ratings through Parse before
 * start(). The helpers find fragments by tag, markers' clusters through the map renderer, and the
 * open card by its fully faded tint.
 */
package com.selnerix.lyke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHooks;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.Rating;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.fragment.controls.ControlsFragment;
import com.selnerix.lyke.fragment.places.PlacesFragment;
import com.selnerix.lyke.map.LykeMapFragment;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;
import com.selnerix.lyke.utils.Utils;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs through LykeActivity, against the servers that server/up.sh starts. Ratings
 * are saved in the test's own random area, where no venue is; rating here stands among the
 * Foursquare replacement's venues in München.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LykeActivityTest {

    /** Beside the Marienhof Café of stubs/foursquare/venues.json, with venues within 100 m. */
    private static final LatLng VENUES = new LatLng(48.13722, 11.5759);
    /**
     * Wall-clock limit for waitFor; a condition still false after 30 s fails that test's
     * assertion.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * Latitude falls in [-60, 60) and longitude in [-170, 170). JUnit makes a new instance for
     * each test, so each test draws its own point.
     */
    private final LatLng area = new LatLng(-60 + 120 * Math.random(), -170 + 340 * Math.random());
    /** 300 m east of the area's centre: a place of its own on the map. */
    private final LatLng east = new LatLng(area.latitude, area.longitude + Utils.calculateLatLngOffset(area, false, 300, 1, 0.1f));
    /**
     * Replaced by every start() call, so after a second start() the helpers see only the new
     * activity.
     */
    private ActivityController<LykeActivity> controller;
    /**
     * Shadow of the system LocationManager, refreshed in start() and used by fix() and by the
     * settings-prompt test to switch GPS on.
     */
    private ShadowLocationManager locationManager;

    @Test
    public void locationOffShowsTheSettingsPromptUntilLocationIsOnOnReturn() throws Exception {
        // With no place, GPS is off and the network provider is off, so no provider is enabled and
        // the prompt must show.
        start(null);
        assertTrue(fragment("LOCATION_SETTINGS").isVisible());

        // Returning with RESULT_CANCELED while GPS is still off must keep the prompt; the returned
        // intent shows it opened the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, returnFromLocationSettings().getAction());
        assertNotNull(fragment("LOCATION_SETTINGS"));

        // Enabling GPS before the second return is what lets the activity remove the prompt; the
        // fix after that sets the map's first location.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        returnFromLocationSettings();
        assertNull(fragment("LOCATION_SETTINGS"));
        fix(area);
        assertTrue(map().isHasSetUpInitialLocation());
    }

    @Test
    public void firstFixFramesTheSearchRadiusWithRadioWavesWhileTheAreaLoads() throws Exception {
        start(area);
        GoogleMap map = map().getMap();
        // The waves' circle as drawn while the area is not on the map yet.
        View waves = activity().findViewById(R.id.radio_waves_view);
        // A one-element array lets the listener lambda write to it; `|=` keeps it true once any
        // frame has shown the waves before the circle existed.
        final boolean[] wavesWhileLoading = {false};
        waves.getViewTreeObserver().addOnPreDrawListener(() -> {
            // An empty circle list means the area is not drawn yet, and a text scale above 0 means
            // the waves are showing at that moment.
            wavesWhileLoading[0] |= map.getCircles().isEmpty() && waves.findViewById(R.id.text_container).getScaleX() > 0;
            return true;
        });
        idle(1000);
        // The 1e-4 degree tolerance allows for camera rounding; it is about 11 m of latitude.
        assertEquals(area.latitude, map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(area.longitude, map.getCameraPosition().target.longitude, 1e-4);
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        LatLngBounds searched = Utils.calculateBoundsWithCenter(area, LykeApplication.PARSE_SEARCH_RADIUS);
        // Both corners inside the visible bounds means the whole square around the search radius
        // fits on screen.
        assertTrue(visible.contains(searched.northeast) && visible.contains(searched.southwest));

        waitFor(() -> !map.getCircles().isEmpty());
        idle(1000);
        assertTrue(wavesWhileLoading[0]);
        // Once the area is drawn the waves are collapsed: the text is scaled to 0 and the waves
        // are fully transparent.
        assertEquals(0, waves.findViewById(R.id.text_container).getScaleX(), 0);
        assertEquals(0, waves.findViewById(R.id.waves_container).getAlpha(), 0);
    }

    @Test
    public void areaRatingsArePinsInTheirRatingColourInsideTheAreaCircle() throws Exception {
        // Four ratings: two likes at the centre and one like plus one dislike 300 m east, so each
        // place has its own rating and colour.
        saveTwoPlaces();
        start(area);
        waitForCards();

        Circle circle = map().getMap().getCircles().get(0);
        assertEquals(area, circle.getCenter());
        assertEquals(LykeApplication.PARSE_SEARCH_RADIUS, circle.getRadius(), 0);
        Map<String, Integer> pins = new HashMap<>();
        for (Marker marker : map().getMap().getMarkers()) {
            LykeCluster cluster = cluster(marker);
            // Area clusters are skipped, so only place pins are compared; the map equality also
            // fails on any extra or missing place name.
            if (cluster.getType() == Cluster.Type.PLACE) {
                pins.put(cluster.getPlace().getName(), cluster.getColor());
            }
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Two likes", activity().getResources().getColor(R.color.rating_4_5));
        expected.put("Like and dislike", activity().getResources().getColor(R.color.rating_2_3));
        assertEquals(expected, pins);
    }

    @Test
    public void renderedClustersUnlockTheCardsAndCardsAndPinsSelectEachOther() throws Exception {
        saveTwoPlaces();
        start(area);
        waitForCards();
        PlacesFragment places = (PlacesFragment) fragment("PLACES");
        assertEquals(PlacesFragment.State.HIDDEN, places.getCurrentState());

        // Sliding the cards in opens the first (best) card, which selects its pin.
        places.getView().findViewById(R.id.slide_icon).performClick();
        // 1.5 s of virtual time lets the slide-in animation finish before the state is read.
        idle(1500);
        assertEquals(PlacesFragment.State.SHOWN, places.getCurrentState());
        assertEquals("Two likes", openCard().getText().toString());
        // Selecting a card centres the camera exactly on its pin, here the area centre where "Two
        // likes" was saved.
        assertEquals(area, map().getMap().getCameraPosition().target);

        // Panned so that both pins are on screen, the other pin is tapped.
        map().getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(area.latitude, (area.longitude + east.longitude) / 2)));
        // A negative dy moves the tap 15 dp up from the east pin's point.
        tap(east, -15);
        assertEquals("Like and dislike", openCard().getText().toString());
        assertEquals(east, map().getMap().getCameraPosition().target);
    }

    @Test
    public void anAreaShowsItsInfoPanelAndGetDirectionsOpensMapsToItsCentre() throws Exception {
        saveTwoPlaces();
        start(area);
        waitForCards();

        // The tap lands 5 dp below the area centre; the assertions that follow expect the area's
        // info panel to open.
        tap(area, 5);
        View panel = fragment("PLACE_INFO").getView();
        assertEquals(VerticalSlidingLayout.State.SHOWN, ((VerticalSlidingLayout) panel.findViewById(R.id.slider)).getCurrentState());
        // Likes 2 and dislikes 0 show that only the two centre ratings count for this area; the
        // east pair does not. The distance is 0 m because the fix is at the centre.
        assertEquals("5.0", text(panel, R.id.area_rating));
        assertEquals("2", text(panel, R.id.area_likes));
        assertEquals("0", text(panel, R.id.area_dislikes));
        assertEquals("0 m", text(panel, R.id.area_distance));

        panel.findViewById(R.id.get_directions_button).performClick();
        Intent directions = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The destination is checked with Double's default text form, e.g. daddr=48.1,11.5, so it
        // must match the LatLng fields exactly.
        assertTrue(directions.getDataString().endsWith("daddr=" + area.latitude + "," + area.longitude));
    }

    @Test
    public void aRatingHereIsSavedForTheChosenVenueAndAddedToTheMap() throws Exception {
        // Set one second back so the later createdAt > started filter still matches a rating
        // created just after start, even with a small clock difference.
        Date started = new Date(System.currentTimeMillis() - 1000);
        start(VENUES);
        waitForCards();
        ControlsFragment controls = (ControlsFragment) fragment("CONTROLS");
        waitFor(() -> controls.getButtonsSliderState() == VerticalSlidingLayout.State.SHOWN);
        // Area likes before the rating; the rating must raise this by exactly one.
        int likes = areaLikes();

        controls.getView().findViewById(R.id.like_button).performClick();
        waitFor(() -> controls.getPlacesSliderState() == VerticalSlidingLayout.State.SHOWN);
        // The question bar takes the colour of a full like, the colour for rating 5.
        assertEquals(Rating.getRatingColor(5f), ((ColorDrawable) controls.getView().findViewById(R.id.question_container).getBackground()).getColor());
        ListView list = (ListView) controls.getView().findViewById(R.id.places_list);
        // The venue list ends with the UNKNOWN_PLACE entry; real venues come before it.
        assertSame(Place.UNKNOWN_PLACE, list.getAdapter().getItem(list.getAdapter().getCount() - 1));
        Place venue = (Place) list.getAdapter().getItem(0);
        assertTrue(Utils.getDistanceBetweenLatLng(VENUES, venue.getLocation()) <= 100);
        // Picking position 0 chooses the venue just checked to lie within 100 m.
        list.performItemClick(null, 0, 0);

        // The controls unblock and the like and dislike buttons return once the save has finished.
        waitFor(() -> !controls.isBlocked() && controls.getButtonsSliderState() == VerticalSlidingLayout.State.SHOWN);
        waitFor(() -> areaLikes() == likes + 1);
        final AtomicReference<List<ParseRating>> found = new AtomicReference<>();
        // The callback stores the result list; if the query fails and the list is null, `found`
        // stays null and the waitFor below times out.
        ParseQuery.getQuery(ParseRating.class).whereEqualTo("placeExternalId", venue.getId())
                .whereGreaterThan("createdAt", started).findInBackground((ratings, e) -> found.set(ratings));
        waitFor(() -> found.get() != null);
        // Exactly one rating for this venue since the test began, so the single click saved
        // exactly once.
        assertEquals(1, found.get().size());
        ParseRating saved = found.get().get(0);
        assertTrue(saved.getLike());
        assertEquals(venue.getName(), saved.getPlaceName());
        assertEquals(venue.getLocation().latitude, saved.getLocation().latitude, 1e-6);
    }

    @Test
    public void aRatingThatCannotBeSavedIsNotReportedAsSaved() throws Exception {
        start(VENUES);
        waitForCards();
        ControlsFragment controls = (ControlsFragment) fragment("CONTROLS");
        waitFor(() -> controls.getButtonsSliderState() == VerticalSlidingLayout.State.SHOWN);
        controls.getView().findViewById(R.id.like_button).performClick();
        waitFor(() -> controls.getPlacesSliderState() == VerticalSlidingLayout.State.SHOWN);

        // Parse is out of reach when the venue is picked.
        int closedPort;
        // Port 0 lets the system pick a free port; closing the socket at the end of the try leaves
        // nothing listening there, so saves fail with a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ParseTestHooks.setServer("http://127.0.0.1:" + closedPort + "/parse/", 10);
        try {
            ((ListView) controls.getView().findViewById(R.id.places_list)).performItemClick(null, 0, 0);
            waitFor(() -> !controls.isBlocked());
        } finally {
            // Restored in finally so later steps, and later tests in the same JVM, reach the real
            // Parse server even if the click throws.
            ParseTestHooks.setServer(activity().getString(R.string.parse_server_url), 1000);
        }
        // The user is told of the failed save rather than shown it as saved.
        assertEquals("Your rating could not be saved", ShadowToast.getTextOfLatestToast());
        // After the failure the controls return to the rating buttons and the cards leave LOCKED.
        waitFor(() -> controls.getButtonsSliderState() == VerticalSlidingLayout.State.SHOWN
                && ((PlacesFragment) fragment("PLACES")).getCurrentState() != PlacesFragment.State.LOCKED);
    }

    @Test
    public void aCameraOutOfTheAreaOffersToLoadTheAreaAtTheCameraTarget() throws Exception {
        start(area);
        waitFor(() -> !map().getMap().getCircles().isEmpty());
        ControlsFragment controls = (ControlsFragment) fragment("CONTROLS");
        // 0.05 degrees north is about 5.6 km away from the area centre.
        LatLng away = new LatLng(area.latitude + 0.05, area.longitude);

        map().getMap().moveCamera(CameraUpdateFactory.newLatLng(away));
        waitFor(() -> controls.getChangeLocationButtonSliderState() == VerticalSlidingLayout.State.SHOWN);
        // 600 ms lets the target marker's fade-in finish before its alpha is checked.
        idle(600);
        assertEquals(1, controls.getView().findViewById(R.id.map_target).getAlpha(), 0);

        controls.getView().findViewById(R.id.change_location_button).performClick();
        // The reloaded area's circle is centred exactly on the camera target, not on the GPS fix.
        waitFor(() -> away.equals(map().getMap().getCircles().get(0).getCenter()));
        waitFor(() -> controls.getChangeLocationButtonSliderState() == VerticalSlidingLayout.State.HIDDEN);
    }

    @Test
    public void theTutorialOpensByItselfUntilFinishedWithYes() throws Exception {
        start(null);
        // The tutorial opens by itself, so after 3 s of virtual time its slider is already shown.
        idle(3000);
        VerticalSlidingLayout slider = (VerticalSlidingLayout) activity().findViewById(R.id.in_game_help_slider);
        assertEquals(VerticalSlidingLayout.State.SHOWN, slider.getCurrentState());

        // The four steps play, then the finish button asks.
        idle(6000);
        activity().findViewById(R.id.button_finish).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // The Yes answer is stored in shared preferences, which outlast the activity teardown
        // below.
        assertFalse(LykeSharedPrefs.getShowTutorial());
        assertEquals(VerticalSlidingLayout.State.HIDDEN, slider.getCurrentState());
        assertEquals(0, activity().findViewById(R.id.button_show_in_game_help).getAlpha(), 0);

        // Full teardown and a fresh start() build a new activity that reads the stored preference,
        // so the tutorial view is never inflated.
        controller.pause().stop().destroy();
        start(null);
        assertNull(activity().findViewById(R.id.in_game_help_slider));
    }

    @Test
    public void recreationKeepsTheOpenCardAndARatingInProgress() throws Exception {
        start(VENUES);
        waitForCards();
        LykeMapFragment map = map();
        View cards = fragment("PLACES").getView();
        cards.findViewById(R.id.slide_icon).performClick();
        idle(1500);
        // Scrolled on to the second card, which opens.
        ((RecyclerView) cards.findViewById(R.id.places_list)).smoothScrollToPosition(1);
        idle(1500);
        String open = openCard().getText().toString();
        assertFalse(open.equals(text(((RecyclerView) cards.findViewById(R.id.places_list)).getChildAt(0), R.id.place_info_name)));

        // recreate() builds a new activity from the saved state; the fragment lookups below find
        // the new instances.
        controller.recreate();
        idle(1500);
        // The same map fragment object survives recreation, while the cards fragment is new but
        // keeps its state and open card.
        assertSame(map, map());
        assertEquals(PlacesFragment.State.SHOWN, ((PlacesFragment) fragment("PLACES")).getCurrentState());
        assertEquals(open, openCard().getText().toString());

        // The search sent at the press ends during the change and lists its venues on the new
        // fragment.
        fragment("CONTROLS").getView().findViewById(R.id.like_button).performClick();
        controller.recreate();
        ControlsFragment controls = (ControlsFragment) fragment("CONTROLS");
        waitFor(() -> controls.getPlacesSliderState() == VerticalSlidingLayout.State.SHOWN);
        assertTrue(controls.isBlocked());
        // More than one entry means at least one venue plus the UNKNOWN_PLACE entry.
        assertTrue(((ListView) controls.getView().findViewById(R.id.places_list)).getAdapter().getCount() > 1);
        // The cards stay locked while the rating is in progress.
        PlacesFragment places = (PlacesFragment) fragment("PLACES");
        // Trying to slide the cards in must fail while the rating is blocked.
        places.getView().findViewById(R.id.slide_icon).performClick();
        idle(1500);
        assertEquals(PlacesFragment.State.LOCKED, places.getCurrentState());
    }

    @Test
    public void theMapsCameraThreadOutlivesRecreationAndEndsWithTheActivity() throws Exception {
        // Counted before start() because camera threads from earlier tests may still be alive in
        // the same JVM.
        int before = cameraThreads();
        start(null);
        controller.recreate();
        // Recreation adds only one thread in all, so the new activity reuses the thread instead of
        // starting another.
        assertEquals(before + 1, cameraThreads());

        controller.pause().stop().destroy();
        // The thread ends some time after destroy, so the count is polled until it returns to its
        // starting value.
        waitFor(() -> cameraThreads() == before);
    }

    /**
     * Two places of the test's own area: "Two likes" at its centre and "Like and dislike" east of
     * it.
     */
    private void saveTwoPlaces() throws InterruptedException {
        // Stays null until the save callback runs, then holds true only if no exception came back.
        final AtomicReference<Boolean> saved = new AtomicReference<>();
        // Saved together in one batch, so either the ratings are stored or the assertion below
        // fails.
        ParseObject.saveAllInBackground(Arrays.asList(rating(area, true, "Two likes"), rating(area, true, "Two likes"),
                rating(east, true, "Like and dislike"), rating(east, false, "Like and dislike")), (ParseException e) -> saved.set(e == null));
        waitFor(() -> saved.get() != null);
        assertTrue(saved.get());
    }

    private static ParseRating rating(LatLng location, boolean like, String placeName) {
        ParseRating rating = new ParseRating();
        rating.setLocation(Utils.getParseGeoPointFromLatLng(location));
        rating.setLike(like);
        rating.setPlaceSource(DataSource.LYKE);
        // The name plus the LatLng's text gives each place its own id, while the two ratings of
        // one place share an id.
        rating.setPlaceExternalId(placeName + location);
        rating.setPlaceName(placeName);
        rating.setPlaceCategory("Coffee");
        rating.setPlaceCategoryId("4bf58dd8d48988d1e0931735");
        return rating;
    }

    /**
     * Starts LykeActivity with location on and a fix at the given place, or with location off.
     */
    private void start(LatLng at) throws InterruptedException {
        // Granted before the activity is built, so its permission checks during setup pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE));
        // The network provider is always off, so GPS alone decides whether location counts as on.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, at != null);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // setup() runs the activity through create, start and resume; the short idle runs the work
        // they posted.
        controller = Robolectric.buildActivity(LykeActivity.class).setup();
        idle(100);
        if (at != null) {
            fix(at);
        }
    }

    private void fix(LatLng at) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        // A 10 m accuracy and the current time make the fix fresh and precise for the activity's
        // location listener.
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        // Runs the listener callbacks the simulated location posted to the main looper.
        idle(10);
    }

    /**
     * Presses the prompt's button and comes back from the settings screen it opened.
     */
    private Intent returnFromLocationSettings() {
        fragment("LOCATION_SETTINGS").getView().findViewById(R.id.go_to_location_settings_button).performClick();
        ShadowActivity shadow = shadowOf(activity());
        // Consumes the recorded start, so a later call sees only the next settings screen that is
        // opened.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        // The same intent with RESULT_CANCELED stands for the user leaving settings with Back; the
        // activity then checks the provider again.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle(100);
        return settings;
    }

    /** The cards unlock once the area's clusters are on the map. */
    private void waitForCards() throws InterruptedException {
        waitFor(() -> ((PlacesFragment) fragment("PLACES")).getCurrentState() != PlacesFragment.State.LOCKED);
        // Waits a further second so the cards' unlock animation ends before the test touches them.
        idle(1000);
    }

    /** A tap on the map, dy dp below the given point. */
    private void tap(LatLng at, int dy) {
        View view = map().getView();
        // The projection gives the pin's point in pixels; dy is turned from dp to pixels with the
        // app's density.
        Point point = map().getMap().getProjection().toScreenLocation(at);
        float y = point.y + dy * LykeApplication.SCREEN_DENSITY;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same time and point make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point.x, y, 0));
        idle(1500);
    }

    /** The name on the open card (tint faded out) among the cards on screen. */
    private TextView openCard() {
        RecyclerView cards = (RecyclerView) fragment("PLACES").getView().findViewById(R.id.places_list);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // The first card whose tint alpha is exactly 0 is taken as open; with none, the helper
            // fails the test.
            if (cards.getChildAt(i).findViewById(R.id.card_tint).getAlpha() == 0) {
                return (TextView) cards.getChildAt(i).findViewById(R.id.place_info_name);
            }
        }
        throw new AssertionError("no open card");
    }

    /** The likes of the area clusters on the map. */
    private int areaLikes() {
        int likes = 0;
        for (Marker marker : map().getMap().getMarkers()) {
            LykeCluster cluster = cluster(marker);
            // Markers the renderer has no cluster for are skipped, and place clusters add nothing.
            if (cluster != null && cluster.getType() == Cluster.Type.AREA) {
                likes += cluster.getLikes();
            }
        }
        return likes;
    }

    private LykeCluster cluster(Marker marker) {
        return (LykeCluster) map().getRenderer().getCluster(marker);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private LykeActivity activity() {
        return controller.get();
    }

    private LykeMapFragment map() {
        // The map fragment is looked up by view id, while every other fragment is looked up by
        // tag.
        return (LykeMapFragment) activity().getFragmentManager().findFragmentById(R.id.map_fragment);
    }

    private Fragment fragment(String tag) {
        return activity().getFragmentManager().findFragmentByTag(tag);
    }

    /** The camera state providers' background threads alive now. */
    private static int cameraThreads() {
        int count = 0;
        // The key set of Thread.getAllStackTraces() covers the threads alive now, so a finished
        // thread drops out of the count.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("mapCalculationHandlerThread")) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper, with real time for the background work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // Each round runs 20 ms of virtual looper time, then sleeps 5 ms so background threads can
        // finish network work.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(20);
            Thread.sleep(5);
        }
        // Checks the condition once more, so a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given time and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
