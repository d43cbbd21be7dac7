/*
 * Draws clustered places on a Google map and keeps at most one cluster marked as selected.
 * Best-place clusters get coloured category pins, and every rendered cluster gets an invisible
 * centred marker. onDataChanged rebuilds the pins and picks the best-and-nearest cluster, which
 * onClustersRendered selects after the next render. Selection goes through onClusterClick: it
 * unmarks the previous cluster, then recolours the new cluster's ground-overlay circle and pin,
 * then notifies OnClusterSelectedListener. Pins are made by changing the shared pinImageView and
 * pinBackground just before iconGenerator.makeIcon, so icons must be built one at a time, and the
 * selection listener must be set before data changes.
 */
package com.selnerix.lyke.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.AreaData;
import com.selnerix.lyke.map.FakeInfoWindowAdapter;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.ui.PinDrawable;
import com.selnerix.lyke.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LykeClusterRenderer extends DefaultClusterRendererModified<LykeClusterItem> implements PassiveLocationListener, ClusterManagerModified.OnClusterClickListener {

    private final GoogleMap map;
    private ClusterManagerModified clusterManager;
    private OnClustersRenderedListener onClustersRenderedListener;
    private OnClusterSelectedListener onClusterSelectedListener;

    /**
     * Cluster currently drawn as selected, or null; unMarkCluster resets it, so onClusterClick
     * assigns it only after markCluster.
     */
    private CentroidCluster selectedCluster;
    /**
     * Pin of the selected best cluster; the map click listener re-shows its info window so that a
     * click on empty map does not leave the pin without it.
     */
    private Marker selectedPlaceMarker;
    /**
     * Cluster that onDataChanged flagged as best and nearest; when several are flagged, the last
     * one in iteration order wins.
     */
    private CentroidCluster<LykeClusterItem> bestPlace;
    private ImageView pinImageView;
    private PinDrawable pinBackground;

    private PassiveLocationProvider passiveLocationProvider;
    private Context context;

    /**
     * Pin markers added by onDataChanged, kept so the next data change can remove them from the
     * map.
     */
    private Set<Marker> bestPlacesMarkers = new HashSet<>();
    /**
     * Lets markCluster and unMarkCluster find a best cluster's pin to recolour it.
     */
    private Map<CentroidCluster, Marker> placeClusterToMarker = new HashMap<>();
    private Set<CentroidCluster> placeClusters = new HashSet<>();
    /**
     * Transparent cluster icons keyed by pixel size; unlike the pin state, onDataChanged leaves
     * this cache intact.
     */
    private Map<Integer, BitmapDescriptor> clusterIcons = new HashMap<>();
    private final IconGenerator iconGenerator;
    /**
     * True until the first render after a data change that has a best place; onClustersRendered
     * then auto-selects that place.
     */
    boolean dataChanged = true;

    private SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();
    private SparseArray<BitmapDescriptor> selectedIconCache = new SparseArray<>();

    public LykeClusterRenderer(Context context, GoogleMap map, ClusterManagerModified<LykeClusterItem>clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        this.map = map;
        this.clusterManager = clusterManager;
        pinBackground = new PinDrawable(context);
        pinBackground.setBorderColor(Color.WHITE);
        iconGenerator = new IconGenerator(context);
        // The generator renders this ImageView on top of pinBackground, so changing either one
        // before makeIcon changes the next icon.
        iconGenerator.setContentView(makePinImageView(context));
        iconGenerator.setBackground(pinBackground);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if(selectedPlaceMarker!=null)
                    selectedPlaceMarker.showInfoWindow();
            }
        });
        map.setInfoWindowAdapter(new FakeInfoWindowAdapter(context));

    }

    private ImageView makePinImageView(Context context) {
        pinImageView = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pinImageView.setLayoutParams(layoutParams);
        return pinImageView;
    }

    private void moveCameraToBestPlace() {
        LatLng bestLocationCentroid = bestPlace.getCentroid();
        Point bestLocationPoint = map.getProjection().toScreenLocation(bestLocationCentroid);
        int randomOffsetX = (int) (Math.signum((0.5 - Math.random())) * Math.random() * 20 * LykeApplication.SCREEN_DENSITY);
        int randomOffsetY = (int) (Math.signum((0.5 - Math.random())) * Math.random() * 20 * LykeApplication.SCREEN_DENSITY);
        Point moveToPoint = new Point(bestLocationPoint.x + randomOffsetX, bestLocationPoint.y + randomOffsetY);
        LatLng moveToLatLng = map.getProjection().fromScreenLocation(moveToPoint);
        map.animateCamera(CameraUpdateFactory.newLatLng(moveToLatLng), 2000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                onClusterClick(bestPlace);
            }

            @Override
            public void onCancel() {
                onClusterClick(bestPlace);
            }
        });
    }

    @Override
    public void onClustersChanged(Set<? extends CentroidCluster<LykeClusterItem>> clusters) {
        super.onClustersChanged(clusters);

        // Only a selected non-best cluster is deselected and reported so; a selected best place
        // keeps its selection. onClusterSelectedListener must be set before clusters change.
        if(selectedCluster!=null && !selectedCluster.isBest()) {
            onClusterSelectedListener.onClustersDeselected();
            unMarkCluster(selectedCluster);
        }
    }

    @Override
    public void onDataChanged(AreaData areaData) {
        // Calls the selection listener without a null check, so setOnClusterSelectedListener must
        // run before the first data change.
        onClusterSelectedListener.onClustersDeselected();

        dataChanged = true;
        // Old pins are removed from the map before the sets are cleared, because once the sets are
        // cleared nothing refers to those markers any more.
        for (Marker marker : bestPlacesMarkers){
            marker.remove();
        }
        placeClusterToMarker.clear();
        bestPlacesMarkers.clear();
        placeClusters.clear();
        bestPlace = null;
        selectedCluster = null;
        selectedPlaceMarker = null;
        iconCache.clear();
        selectedIconCache.clear();

        //MARKERS
        for (CentroidCluster<LykeClusterItem> placeCluster : areaData.getPlacesClusters()) {
            if(placeCluster.isBest()) {
                placeCluster.getRatingPlace();
                BitmapDescriptor clusterBitmap = null;
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(placeCluster.getCentroid());
                markerOptions.title("title");
                if (clusterBitmap == null) {
                    // Icon state is set in this order: category image, then the cluster's own fill
                    // colour, then the white border, and only then makeIcon; the bitmap shows
                    // whatever state is current when makeIcon runs.
                    pinImageView.setImageResource(placeCluster.getPlace().getCategory().getResourceId());
                    pinBackground.setFillColor(placeCluster.getColor());
                    pinBackground.setBorderColor(Color.WHITE);
                    clusterBitmap = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
                }

                markerOptions.icon(clusterBitmap);
                Marker marker = map.addMarker(markerOptions);
                // Registering the pin in the manager's cluster marker collection and through
                // addMarkerToCluster links this marker to the cluster, so clicks on it are handled
                // like clicks on cluster markers.
                clusterManager.getClusterMarkerCollection().addMarker(marker);
                addMarkerToCluster(marker, placeCluster);
                bestPlacesMarkers.add(marker);
                placeClusterToMarker.put(placeCluster, marker);
                placeClusters.add(placeCluster);
            }
            if(placeCluster.isBestAndNearest()){
                bestPlace = placeCluster;
            }

        }
    }

    @Override
    protected void onBeforeClusterRendered(CentroidCluster<LykeClusterItem> cluster, MarkerOptions markerOptions) {
        // The icon is 20 density-independent pixels wide; for example, a SCREEN_DENSITY of 2.0
        // gives a 40 px bitmap, which is cached under the key 40.
        markerOptions.icon(getClusterMarkerIcon((int) (20.0F * LykeApplication.SCREEN_DENSITY)));
        markerOptions.position(cluster.getCentroid());
        // A centre anchor and a flat marker keep the invisible icon centred on the centroid as the
        // camera rotates or tilts.
        markerOptions.anchor(0.5F, 0.5F);

        markerOptions.flat(true);
    }

    @Override
    protected void onClusterRendered(CentroidCluster<LykeClusterItem> cluster, Marker marker) {
    }

    @Override
    protected void onClustersRendered() {
        // dataChanged is cleared only after a best place has been selected, so renders with no
        // best place leave it set.
        if(dataChanged && bestPlace!=null){
            onClusterClick(bestPlace);
            dataChanged = false;
        }
        if(onClustersRenderedListener!=null)
            onClustersRenderedListener.onClustersRendered();
    }

    @Override
    public boolean onClusterClick(CentroidCluster cluster) {

        // Clicking the cluster that is already selected does nothing and sends the listener no
        // second notice.
        if (selectedCluster != cluster) {
            if (selectedCluster != null){
                // Unmarking has to come first, because it sets selectedCluster to null; assigning
                // the new cluster afterwards keeps that reset from undoing the new selection.
                unMarkCluster(selectedCluster);
            }
            markCluster(cluster);
            selectedCluster = cluster;
            onClusterSelectedListener.onClusterSelected(cluster);
        }
        // Always returns true, for the clusters selected here and for ones already selected.
        return true;
    }

    private void unMarkCluster(CentroidCluster cluster) {
        // Circle
        if(cluster.getGroundOverlay()!=null){
            // The circle is redrawn with a diameter of twice the pixel radius in the cluster's own
            // colour; for example, a radius of 30.5 px gives (int) 61.0, a 61 px circle.
            cluster.getGroundOverlay().setImage(Utils.getCircleBitmapDescriptor((int) (cluster.getRadiusInPixels()* 2), cluster.getColor(), 0x00, cluster.getColor()));
        }

        //Marker
        if (cluster.isBest()) {
            // Only best clusters have an entry in placeClusterToMarker, which is why this lookup
            // runs only inside the isBest branch.
            Marker marker = placeClusterToMarker.get(cluster);
            cluster.getRatingPlace();
            BitmapDescriptor clusterBitmap = null;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(cluster.getCentroid());

            if (clusterBitmap == null) {
                pinImageView.setImageResource(cluster.getPlace().getCategory().getResourceId());
                // Rebuilds the pin in the cluster's own colour, the same look onDataChanged gave
                // it, which undoes the selected colour set by markCluster.
                pinBackground.setFillColor(cluster.getColor());
                pinBackground.setBorderColor(Color.WHITE);
                clusterBitmap = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
            }

            marker.setIcon(clusterBitmap);
            selectedPlaceMarker = null;
        }
        selectedCluster = null;
    }

    private void markCluster(CentroidCluster cluster) {

        // Circle
        if(cluster.getGroundOverlay()!=null){
            // The selected state uses BORDER_COLOR_SELECTED in place of the cluster colour, at the
            // same diameter as in unMarkCluster.
            cluster.getGroundOverlay().setImage(Utils.getCircleBitmapDescriptor((int) (cluster.getRadiusInPixels()* 2), CentroidCluster.BORDER_COLOR_SELECTED, 0x00, CentroidCluster.BORDER_COLOR_SELECTED));
        }


        //Marker
        if (cluster.isBest()) {
            Marker marker = placeClusterToMarker.get(cluster);
            // Stored so that a later map click can show this pin's info window again.
            selectedPlaceMarker = marker;

            cluster.getRatingPlace();
            BitmapDescriptor clusterBitmap = null;
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(cluster.getCentroid());

            if (clusterBitmap == null) {
                pinImageView.setImageResource(cluster.getPlace().getCategory().getResourceId());
                pinBackground.setFillColor(CentroidCluster.BORDER_COLOR_SELECTED);
                pinBackground.setBorderColor(Color.WHITE);
                clusterBitmap = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon());
            }

            marker.setIcon(clusterBitmap);
            // The info window content comes from the FakeInfoWindowAdapter set in the constructor.
            marker.showInfoWindow();
        }

    }

    /**
     * Gets a cached BitmapDescriptor containing a transparent circle of the given size.
     */
    private BitmapDescriptor getClusterMarkerIcon( int circleSize) {


        // Check if we've already cached a clusterIcon for this circleSize.
        BitmapDescriptor clusterIcon = clusterIcons.get( circleSize);
        // The oval is painted with Color.TRANSPARENT on a bitmap that starts transparent, so the
        // marker is placed at the centroid but shows nothing.
        if (clusterIcon == null) {
            // We don't already have this generated, so go ahead and create it.
            Bitmap bitmap = Bitmap.createBitmap( circleSize, circleSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.setBounds(0, 0, circleSize, circleSize);
            circle.getPaint().setColor(Color.TRANSPARENT);
            circle.draw(canvas);

            clusterIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
            clusterIcons.put( circleSize, clusterIcon);
        }
        return clusterIcon;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider) {
        // A null provider is ignored and leaves any earlier provider in place; otherwise this
        // renderer registers for location updates, whose handler is empty.
        if(passiveLocationProvider!=null){
            this.passiveLocationProvider = passiveLocationProvider;
            passiveLocationProvider.addPassiveLocationListener(this);
        }

    }

    /**
     * Clears the highlight without calling onClustersDeselected, unlike onClustersChanged and
     * onDataChanged; callers must update their own UI.
     */
    public void deselectAllClusters(){
        if (selectedCluster != null){
            unMarkCluster(selectedCluster);
        }
    }

    public void setOnClusterSelectedListener(OnClusterSelectedListener onClusterSelectedListener){
        this.onClusterSelectedListener = onClusterSelectedListener;
    }

    public void setOnClustersRenderedListener(OnClustersRenderedListener onClustersRenderedListener) {
        this.onClustersRenderedListener = onClustersRenderedListener;
    }


    /**
     * Fired by onClusterClick when a different cluster becomes selected, and by onClustersChanged
     * and onDataChanged when the selection is cleared.
     */
    public interface OnClusterSelectedListener{
        void onClusterSelected(CentroidCluster cluster);
        void onClustersDeselected();
    }

    /**
     * Called after each render pass, after any automatic selection of the best place.
     */
    public interface OnClustersRenderedListener{
        void onClustersRendered();
    }


}
