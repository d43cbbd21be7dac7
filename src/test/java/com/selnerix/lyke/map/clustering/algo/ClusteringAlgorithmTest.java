/*
 * Checks LykeClusteringAlgorithm, and the PreCachingAlgorithm around it, on two places 30 m apart
 * that AreaDataTest.process prepares before each test. The first test reads area clusters at a
 * close and a far zoom, and the place clusters kept by AreaData. The second wraps the algorithm in
 * a subclass that logs each real computation, so cache hits and background pre-computation of
 * neighbouring zooms can be told apart.
 */
package com.selnerix.lyke.map.clustering.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.data.DataSource;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.area_data.AreaDataTest;
import com.selnerix.lyke.data.foursquare.FoursquarePlace;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.LykeCluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClusteringAlgorithmTest {

    private AreaData areaData;

    /**
     * Place A has 3 likes, place B 30 m east of it 2 dislikes: apart at zoom 17 (20 m merge
     * radius), together from zoom 16 (40 m).
     */
    @Before
    public void setUp() throws Exception {
        areaData = AreaDataTest.process(Collections.<ParseRating>emptyList(),
                Arrays.asList(AreaDataTest.place("a", DataSource.LYKE, "A", AreaDataTest.CENTER, 3, 0),
                        AreaDataTest.place("b", DataSource.LYKE, "B", AreaDataTest.east(30), 0, 2)),
                Collections.<FoursquarePlace>emptyList());
    }

    @Test
    public void itemsMergeIntoAreaClustersByZoomWhilePlaceClustersKeepTheirPlace() {
        LykeClusteringAlgorithm algorithm = new LykeClusteringAlgorithm();
        algorithm.addData(areaData);

        Set<LykeCluster> apart = algorithm.getClusters(17.5);
        assertEquals(2, apart.size());
        for (LykeCluster cluster : apart) {
            assertEquals(Cluster.Type.AREA, cluster.getType());
            // Zoom 17.5 is asked for, but the clusters carry level 17, the whole part of it.
            assertEquals(17, cluster.getZoomLevel());
            // A has 3 likes and B 2 dislikes, and a cluster's size is its likes plus dislikes, so
            // the size-3 area is A's and the other is B's.
            assertEquals(cluster.getSize() == 3 ? 3 : 0, cluster.getLikes());
            assertEquals(cluster.getSize() == 3 ? 0 : 2, cluster.getDislikes());
            assertNotNull(cluster.getGroundOverlayOptions());
        }

        // Zoom 13.2 is below 16, so A and B share one area holding all five items.
        Set<LykeCluster> together = algorithm.getClusters(13.2);
        assertEquals(1, together.size());
        LykeCluster area = together.iterator().next();
        assertEquals(Cluster.Type.AREA, area.getType());
        assertEquals(3, area.getLikes());
        assertEquals(2, area.getDislikes());
        assertEquals(3f, area.getSimpleRating(), 0);
        // The plain mean of the five items: 2/5 of the way to B.
        assertEquals(AreaDataTest.CENTER.longitude
                + 0.4 * (AreaDataTest.east(30).longitude - AreaDataTest.CENTER.longitude),
                area.getCentroid().longitude, 1e-9);

        for (LykeCluster placeCluster : areaData.getDisplayedPlacesClusters()) {
            Place place = placeCluster.getPlace();
            assertEquals(Cluster.Type.PLACE, placeCluster.getType());
            assertEquals(place.getLocation(), placeCluster.getCentroid());
            assertEquals(place.getLikes() + place.getDislikes(), placeCluster.getSize());
        }
    }

    @Test
    public void preCachingReturnsTheSameSetAndComputesOnlyZooms13To17() throws Exception {
        final List<Integer> computed = Collections.synchronizedList(new ArrayList<Integer>());
        // Only calls that reach the inner algorithm are logged, by whole zoom; the list is
        // synchronized because pre-computations call in from other threads.
        PreCachingAlgorithm algorithm = new PreCachingAlgorithm(new LykeClusteringAlgorithm() {
            @Override
            public Set<LykeCluster> getClusters(double zoom) {
                computed.add((int) zoom);
                return super.getClusters(zoom);
            }
        });
        algorithm.addData(areaData);

        // 20.3 and 17 return the same set, and 3 and 13.9 another, so requests are cached by a
        // zoom held to 13..17 and cut to its whole part.
        Set<LykeCluster> at20 = algorithm.getClusters(20.3);
        assertSame(at20, algorithm.getClusters(17));
        assertEquals(2, at20.size());
        Set<LykeCluster> at3 = algorithm.getClusters(3);
        assertSame(at3, algorithm.getClusters(13.9));
        assertEquals(1, at3.size());

        // The neighbours 14 and 16 are computed in the background, each once.
        long deadline = System.currentTimeMillis() + 10000;
        // Four logged computations are expected: 17 and 13 for the requests, then 16 and 14 as
        // their neighbours inside 13..17, while 18 and 12 lie outside it; this polls for up to 10
        // s.
        while (computed.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // Waits for running pre-computations; later ones find the data gone.
        algorithm.clearItems();
        List<Integer> zooms = new ArrayList<>(computed);
        Collections.sort(zooms);
        assertEquals(Arrays.asList(13, 14, 16, 17), zooms);

        // New data empties the cache.
        algorithm.addData(areaData);
        // addData drops the cached sets, so zoom 17 is computed again into a new set.
        assertNotSame(at20, algorithm.getClusters(17));
        algorithm.clearItems();
    }
}
