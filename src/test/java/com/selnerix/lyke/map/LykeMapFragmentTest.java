package com.selnerix.lyke.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.area_data.AreaDataTest;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterRenderer;
import com.selnerix.lyke.utils.Utils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Clustering on the Maps stand-in: place pins and area circles reach the map, and a zoom change
 * redraws the areas, even areas still fading out, while the pins stay; selection marks an area.
 * A camera move that cuts the move to the data short still clusters it, and the area circle takes
 * each area's size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LykeMapFragmentTest {

    private int rendered = 0;

    @Test
    public void clusterDrawsPlacePinsAndAreaCirclesAndZoomRedrawsTheAreas() throws Exception {
        LykeMapFragment fragment = fragment();
        // 30 m apart: one area up to zoom 16, two at zoom 17.
        AreaData areaData = AreaDataTest.process(Collections.<ParseRating>emptyList(),
                Arrays.asList(AreaDataTest.place("a", DataSource.LYKE, "A", AreaDataTest.CENTER, 3, 0),
                        AreaDataTest.place("b", DataSource.LYKE, "B", AreaDataTest.east(30), 0, 2)),
                Collections.<FoursquarePlace>emptyList());

        fragment.cluster(areaData);
        // The camera move to the data takes a second; areas and places render separately.
        idle(1000);
        waitForRenders(2, true);
        GoogleMap map = fragment.getMap();
        LykeClusterRenderer renderer = fragment.getRenderer();
        assertTrue(map.getCameraPosition().zoom < 17);
        assertEquals(1, map.getCircles().size());
        List<Marker> pins = markers(map, true);
        assertEquals(2, pins.size());
        for (LykeCluster place : areaData.getDisplayedPlacesClusters()) {
            assertTrue(pins.contains(place.getMarker()));
        }
        assertAreasShown(map, renderer, 1);

        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                Utils.calculateBoundsWithCenter(AreaDataTest.CENTER, 10f), 0));
        waitForRenders(4, true);
        assertEquals(pins, markers(map, true));
        assertAreasShown(map, renderer, 2);

        // Out and at once back in to zoom 17, while its areas still fade out: they are drawn
        // again and stay.
        // Animations now advance only with the looper's time, so the fades wait half-way.
        ShadowChoreographer.setPaused(true);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(areaData.getInitialBounds(), 0));
        waitForRenders(6, false);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                Utils.calculateBoundsWithCenter(AreaDataTest.CENTER, 10f), 0));
        waitForRenders(8, false);
        ShadowChoreographer.setPaused(false);
        idle(1000);
        assertEquals(pins, markers(map, true));
        assertAreasShown(map, renderer, 2);

        // A selected area drawn again after a zoom out and back in is marked when selected again;
        // selecting a pin gives its circle back its own colour.
        LykeCluster area = (LykeCluster) renderer.getCluster(markers(map, false).get(0));
        fragment.selectCluster(area);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(areaData.getInitialBounds(), 0));
        waitForRenders(10, true);
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                Utils.calculateBoundsWithCenter(AreaDataTest.CENTER, 10f), 0));
        waitForRenders(12, true);
        fragment.selectCluster(area);
        assertEquals(LykeCluster.BORDER_COLOR_SELECTED, centreColour(area));
        fragment.selectCluster(areaData.getDisplayedPlacesClusters().get(0));
        assertEquals(area.getColor(), centreColour(area));
    }

    private static int centreColour(LykeCluster area) {
        Bitmap circle = area.getGroundOverlay().getImage().getBitmap();
        return circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2);
    }

    @Test
    public void aCameraMoveDuringTheMoveToTheDataStillClustersIt() throws Exception {
        LykeMapFragment fragment = fragment();
        AreaData areaData = AreaDataTest.process(Collections.<ParseRating>emptyList(),
                Arrays.asList(AreaDataTest.place("a", DataSource.LYKE, "A", AreaDataTest.CENTER, 3, 0)),
                Collections.<FoursquarePlace>emptyList());

        fragment.cluster(areaData);
        idle(500);
        fragment.getMap().moveCamera(CameraUpdateFactory.newLatLng(AreaDataTest.east(100)));
        waitForRenders(2, true);
        assertEquals(1, fragment.getMap().getCircles().size());
        assertEquals(1, markers(fragment.getMap(), true).size());
    }

    @Test
    public void anAreaOfAnotherRadiusRedrawsTheAreaCircleAtItsSize() throws Exception {
        LykeMapFragment fragment = fragment();
        fragment.cluster(AreaDataTest.process(Collections.<ParseRating>emptyList(),
                Collections.<Place>emptyList(), Collections.<FoursquarePlace>emptyList()));
        idle(1000);
        AreaData smaller = AreaDataTest.process(Collections.<ParseRating>emptyList(),
                Collections.<Place>emptyList(), Collections.<FoursquarePlace>emptyList());
        smaller.setRadius(300f);

        fragment.cluster(smaller);
        idle(1000);
        assertEquals(300, fragment.getMap().getCircles().get(0).getRadius(), 0);
        assertEquals(600, fragment.getMap().getGroundOverlays().get(0).getWidth(), 0);
    }

    /**
     * A LykeMapFragment in an activity, with its map ready and the renderer's listeners set.
     */
    private LykeMapFragment fragment() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        LykeMapFragment fragment = new LykeMapFragment();
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        fragment.setOnClusterSelectedListener(new LykeClusterRenderer.OnClusterSelectedListener() {
            @Override
            public void onClustersDeselected() {
            }

            @Override
            public void onClusterSelected(LykeCluster cluster) {
            }
        });
        fragment.setOnClustersRenderedListener(new LykeClusterRenderer.OnClustersRenderedListener() {
            @Override
            public void onClustersRendered() {
                rendered++;
            }
        });
        idle(100);
        return fragment;
    }

    /**
     * Each area dot is fully shown and its cluster's marker both ways, and its cluster's circle is
     * on the map beside the area fill.
     */
    private static void assertAreasShown(GoogleMap map, LykeClusterRenderer renderer, int count) {
        List<Marker> dots = markers(map, false);
        assertEquals(count, dots.size());
        assertEquals(1 + count, map.getGroundOverlays().size());
        for (Marker dot : dots) {
            assertEquals(1f, dot.getAlpha(), 0);
            LykeCluster area = (LykeCluster) renderer.getCluster(dot);
            assertEquals(dot, renderer.getMarker(area));
            GroundOverlay circle = area.getGroundOverlay();
            assertTrue(map.getGroundOverlays().contains(circle));
            assertEquals(0.2f, circle.getTransparency(), 1e-6);
        }
    }

    /**
     * Runs the main looper's due work, without letting its time pass, while the clustering and
     * render threads work; then lets the 500 ms fades end if asked.
     */
    private void waitForRenders(int count, boolean settle) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (rendered < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(count, rendered);
        if (settle) {
            idle(1000);
        }
    }

    /**
     * Place pins carry a title, area dots none.
     */
    private static List<Marker> markers(GoogleMap map, boolean pins) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if ((marker.getTitle() != null) == pins) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
