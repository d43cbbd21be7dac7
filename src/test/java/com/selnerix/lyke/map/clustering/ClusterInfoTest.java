/*
 * Checks ClusterInfo's distance text, and that building it for an area cluster attaches it, names
 * it and leaves the distance unset until a user location is given.
 */
package com.selnerix.lyke.map.clustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClusterInfoTest {

    @Test
    public void distanceTextIsInWholeMetresThenInKilometres() {
        // Below 1000 m the text is whole metres; from 1000 m it is kilometres to one decimal, so
        // 1549 m gives 1.5 km.
        assertEquals("999 m", ClusterInfo.getDistanceDescription(999));
        assertEquals("1.0 km", ClusterInfo.getDistanceDescription(1000));
        assertEquals("1.5 km", ClusterInfo.getDistanceDescription(1549));
    }

    @Test
    public void updateDistanceMeasuresFromTheUserToTheCentroid() {
        LatLng centroid = new LatLng(53.55, 10.0);
        LykeCluster area = new LykeCluster(centroid, Cluster.Type.AREA);
        area.setCentroid(centroid);
        ClusterInfo info = new ClusterInfo(area);
        assertSame(info, area.getInfo());
        assertEquals("Area", info.getName());
        assertEquals(ClusterInfo.Type.AREA, info.getType());
        assertNull(info.getDistanceStr());

        // The user sits 152.6 m north of the centroid, placed with calculateLatLngOffset; the text
        // reads 152 m, so part metres are dropped, not rounded up.
        LatLng user = new LatLng(53.55 + Utils.calculateLatLngOffset(centroid, true, 152.6, 1, 0.01f), 10.0);
        info.updateDistance(Utils.getLocationFromLatLng(user));
        assertEquals("152 m", info.getDistanceStr());
    }
}
