package com.selnerix.lyke.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.selnerix.lyke.data.AreaData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws each CentroidCluster as one marker in the cluster manager's collection, plus its ground
 * overlay. Rendering is immediate, without animation, so onClustersChanged must be called on the
 * main thread.
 */
public class DefaultClusterRendererModified<T extends ClusterItem> implements ClusterRendererModified<T> {

    private final GoogleMap map;
    private final ClusterManagerModified<T> clusterManager;

    private ClusterManagerModified.OnClusterClickListener<T> clickListener;
    private ClusterManagerModified.OnClusterInfoWindowClickListener<T> infoWindowClickListener;

    /**
     * Every marker that stands for a cluster, whether rendered here or added by a subclass through
     * addMarkerToCluster. Clicks on these markers reach the cluster listeners.
     */
    private final Map<Marker, CentroidCluster<T>> markerToCluster = new HashMap<>();
    /**
     * The clusters of the last render. Only their markers and overlays are removed on the next one.
     */
    private final Set<CentroidCluster<T>> renderedClusters = new HashSet<>();

    public DefaultClusterRendererModified(Context context, GoogleMap map, ClusterManagerModified<T> clusterManager) {
        this.map = map;
        this.clusterManager = clusterManager;
    }

    /**
     * Lets a marker made elsewhere report clicks for the cluster. The marker is not removed on the
     * next render.
     */
    protected void addMarkerToCluster(Marker marker, CentroidCluster<T> cluster) {
        markerToCluster.put(marker, cluster);
    }

    @Override
    public void onAdd() {
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                CentroidCluster<T> cluster = markerToCluster.get(marker);
                return clickListener != null && cluster != null && clickListener.onClusterClick(cluster);
            }
        });
        clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                CentroidCluster<T> cluster = markerToCluster.get(marker);
                if (infoWindowClickListener != null && cluster != null) {
                    infoWindowClickListener.onClusterInfoWindowClick(cluster);
                }
            }
        });
    }

    @Override
    public void onRemove() {
        clusterManager.getClusterMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getClusterMarkerCollection().setOnInfoWindowClickListener(null);
    }

    /**
     * Removes the markers and overlays of the last render, then adds a marker and the ground
     * overlay of each new cluster. The overlay's transparency follows the cluster's alpha (0-255).
     */
    @Override
    public void onClustersChanged(Set<? extends CentroidCluster<T>> clusters) {
        for (CentroidCluster<T> cluster : renderedClusters) {
            Marker marker = cluster.getMarker();
            if (marker != null) {
                clusterManager.getClusterMarkerCollection().remove(marker);
                markerToCluster.remove(marker);
                cluster.setMarker(null);
            }
            if (cluster.getGroundOverlay() != null) {
                cluster.getGroundOverlay().remove();
                cluster.setGroundOverlay(null);
            }
        }
        renderedClusters.clear();

        for (CentroidCluster<T> cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getCentroid());
            onBeforeClusterRendered(cluster, markerOptions);
            Marker marker = clusterManager.getClusterMarkerCollection().addMarker(markerOptions);
            cluster.setMarker(marker);
            markerToCluster.put(marker, cluster);
            if (cluster.getGroundOverlayOptions() != null) {
                cluster.setGroundOverlay(map.addGroundOverlay(cluster.getGroundOverlayOptions()));
                cluster.getGroundOverlay().setTransparency(1 - cluster.getAlpha() / 255f);
            }
            renderedClusters.add(cluster);
            onClusterRendered(cluster, marker);
        }
        onClustersRendered();
    }

    @Override
    public void setOnClusterClickListener(ClusterManagerModified.OnClusterClickListener<T> listener) {
        clickListener = listener;
    }

    @Override
    public void setOnClusterInfoWindowClickListener(ClusterManagerModified.OnClusterInfoWindowClickListener<T> listener) {
        infoWindowClickListener = listener;
    }

    /**
     * Items have no markers of their own, so this listener would never be called and is not kept.
     */
    @Override
    public void setOnClusterItemClickListener(ClusterManagerModified.OnClusterItemClickListener<T> listener) {
    }

    /**
     * Items have no markers of their own, so this listener would never be called and is not kept.
     */
    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManagerModified.OnClusterItemInfoWindowClickListener<T> listener) {
    }

    @Override
    public void onDataChanged(AreaData areaData) {
    }

    /**
     * Called before the cluster's marker is added to the map. The default keeps the options as
     * they are: a marker at the centroid.
     */
    protected void onBeforeClusterRendered(CentroidCluster<T> cluster, MarkerOptions markerOptions) {
    }

    /**
     * Called after the cluster's marker and overlay have been added.
     */
    protected void onClusterRendered(CentroidCluster<T> cluster, Marker marker) {
    }

    /**
     * Called once every cluster of a change has been rendered.
     */
    protected void onClustersRendered() {
    }
}
