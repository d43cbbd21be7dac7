package com.selnerix.lyke.map.clustering;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.map.FakeInfoWindowAdapter;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.ui_elements.IconGenerator;
import com.selnerix.lyke.ui_elements.PinDrawable;
import com.selnerix.lyke.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for:
 * - Styling the markers of area and place clusters
 * - Handling map interaction (selecting cluster, changing map view)
 */
public class LykeClusterRenderer extends DefaultClusterRenderer implements PassiveLocationListener, ClusterManager.OnClusterClickListener {
    private final static float PLACE_MARKER_SCALE_NORMAL = 1.0f;
    private final static float PLACE_MARKER_SCALE_SELECTED = 1.25f;
    private final static int PLACE_MARKER_ANIMATION_TIME = 200;
    /**
     * Circle icons for area markers, cached by diameter in pixels.
     */
    private Map<Integer, BitmapDescriptor> clusterIcons = new HashMap<>();
    /**
     * A tension of 1 makes the pin grow slightly past its target size before settling.
     */
    private Interpolator markerInterpolator = new OvershootInterpolator(1);
    private Marker selectedPlaceMarker;
    private Context context;
    private ClusterManager clusterManager;
    private LykeCluster selectedCluster;
    private OnClusterSelectedListener onClusterSelectedListener;
    private OnClustersRenderedListener onClustersRenderedListener;
    private final IconGenerator iconGenerator;
    /**
     * The same background and image view are restyled and then rendered by iconGenerator for every
     * place icon. Each icon must be generated before the next place restyles them.
     */
    private PinDrawable pinBackground;
    private ImageView pinImageView;
    private PassiveLocationProvider passiveLocationProvider;
    private final GoogleMap map;


    public LykeClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        this.map = map;
        this.clusterManager = clusterManager;

        pinBackground = new PinDrawable(context);
        pinBackground.setBorderColor(Color.WHITE);
        iconGenerator = new IconGenerator(context);
        // makePinImageView also assigns pinImageView, which onBeforeClusterRendered restyles for
        // each place.
        iconGenerator.setContentView(makePinImageView(context));
        iconGenerator.setBackground(pinBackground);

        //Map listeners
        //Keep the info window of the selected place marker shown when the map is clicked
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (selectedPlaceMarker != null)
                    selectedPlaceMarker.showInfoWindow();
            }
        });

        //Set the fake infowindow adapter, not a real infowindow, really just here for aligning
        //the custom infowindow we're making with the precise placement of the marker.
        map.setInfoWindowAdapter(new FakeInfoWindowAdapter(context));
    }

    public interface OnClustersRenderedListener {
        void onClustersRendered();
    }

    public interface OnClusterSelectedListener {
        void onClustersDeselected();
        void onClusterSelected(LykeCluster cluster);
    }

    private ImageView makePinImageView(Context context) {
        pinImageView = new ImageView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pinImageView.setLayoutParams(layoutParams);
        return pinImageView;

    }

    /**
     * Meant to move the camera to see the best place; currently does nothing.
     */
    private void moveCameraToBestPlace() {
    }

    private void animateCameraToSelectedCluster(LykeCluster cluster) {
        LatLng moveToLatLng = cluster.getLocation();
        map.animateCamera(CameraUpdateFactory.newLatLng(moveToLatLng), 1000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void onAreasClustersChanged(Set<LykeCluster> clusters) {
        super.onAreasClustersChanged(clusters);
        //Remove selected cluster if it was an area (since they are regrouped so it may not be the same area)
        if (selectedCluster != null && selectedCluster.getType() == Cluster.Type.AREA) {
            onClusterSelectedListener.onClustersDeselected();
            unMarkCluster(selectedCluster);
        }
    }

    @Override
    public void onDataChanged(AreaData areaData) {
        // Any selection refers to clusters from the previous data, so it is dropped. This assumes
        // an OnClusterSelectedListener has been set.
        onClusterSelectedListener.onClustersDeselected();
        selectedCluster = null;
        selectedPlaceMarker = null;
    }

    @Override
    protected void onBeforeClusterRendered(LykeCluster cluster) {
        // Options are built only once per cluster. Later renders reuse the stored options.
        if (cluster.getMarkerOptions() == null) {
            MarkerOptions markerOptions = new MarkerOptions();

            //Style the markerOptions of areas.
            if (cluster.getType() == Cluster.Type.AREA) {
                // A 20 dp circle. At a density of 2.0 this is 40 px, and one icon is cached per
                // pixel size.
                markerOptions.icon(getClusterMarkerIcon((int) (20 * LykeApplication.SCREEN_DENSITY)));
                markerOptions.position(cluster.getCentroid());
                // Centred so the dot sits on the centroid. Flat makes it lie on the map surface.
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.flat(true);
            }
            //Style the markerOptions of places. Assume the place exists (and isn't null)
            else if (cluster.getType() == Cluster.Type.PLACE) {
                markerOptions.position(cluster.getCentroid());
                markerOptions.title("title");

                pinImageView.setImageResource(cluster.getPlace().getCategory().getResourceId());
                pinBackground.setFillColor(cluster.getColor());
                pinBackground.setBorderColor(Color.WHITE);
                Bitmap markerIcon = iconGenerator.makeIcon();

                // The unscaled icon is stored on the cluster because a marker's bitmap can't be
                // read back. getMarkerAnimation scales from this stored copy.
                cluster.setMarkerIcon(markerIcon);

                // A k of 1 leaves the icon at its generated size.
                float k = 1.f;
                markerIcon = Bitmap.createScaledBitmap(markerIcon, (int) (markerIcon.getWidth() * k), (int) (markerIcon.getHeight() * k), false);

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
            }
            cluster.setMarkerOptions(markerOptions);
        }
    }

    /**
     * An area is drawn as its ground overlay, added fully transparent and faded in to the
     * cluster's alpha.
     */
    @Override
    protected void onClusterRendered(LykeCluster lykeCluster, Marker marker) {
        if (lykeCluster.getType() == Cluster.Type.AREA) {
            GroundOverlay groundOverlay = map.addGroundOverlay(lykeCluster.getGroundOverlayOptions());
            lykeCluster.setGroundOverlay(groundOverlay);
            ObjectAnimator.ofFloat(groundOverlay, "transparency", 1f, 1f - lykeCluster.getAlpha())
                    .setDuration(500).start();
        }
    }

    @Override
    protected void onClustersRendered() {
        if (onClustersRenderedListener != null)
            onClustersRenderedListener.onClustersRendered();
    }

    /**
     * If an unselected cluster is clicked, an appropriate map interaction should take place, along
     * with notifying all listeners.
     * @return true to signal that we've caught this event.
     */
    @Override
    public boolean onClusterClick(LykeCluster cluster) {
        //Select it if it wasn't already selected
        if (selectedCluster != cluster)
        {
            // The previous selection is unmarked first, so its pin shrinks back and
            // selectedPlaceMarker is cleared before the new cluster is marked.
            if (selectedCluster != null)
                unMarkCluster(selectedCluster);

            markCluster(cluster);
            selectedCluster = cluster;
        }

        // The listener call and the camera move also run when the already selected cluster is
        // clicked again.
        onClusterSelectedListener.onClusterSelected(cluster);
        animateCameraToSelectedCluster(cluster);
        // Returning true reports the click as handled.
        return true;
    }

    private void unMarkCluster(LykeCluster lykeCluster) {
        if (lykeCluster.getType() == Cluster.Type.PLACE)
        {
            // Scaling starts from the stored unscaled icon.
            getMarkerAnimation(lykeCluster.getMarker(), lykeCluster.getMarkerIcon(),
                    PLACE_MARKER_ANIMATION_TIME, PLACE_MARKER_SCALE_NORMAL).start();
            // Cleared so that a map click no longer re-shows this marker's info window.
            selectedPlaceMarker = null;
        } else if (lykeCluster.getType() == Cluster.Type.AREA && lykeCluster.getGroundOverlay() != null) {
            // Back to the cluster's own colour; an area drawn away meanwhile has no overlay.
            lykeCluster.getGroundOverlay().setImage(Utils.getCircleBitmapDescriptor((int) (lykeCluster.getRadiusInPixels() * 2),
                    lykeCluster.getColor(), 0, lykeCluster.getColor()));
        }
        selectedCluster = null;
    }

    /**
     * Return a ValueAnimator which has been initialized to form an animation on the given marker
     * from 1x to scaleTo times size. Note that we need the original bitmap we put on the
     * marker since we can't get its bitmap directly. Place this in the value animator, and creating
     * a new bitmap when needed.
     */
    private ValueAnimator getMarkerAnimation(final Marker marker, final Bitmap markerBitmap, long time, final float scaleTo) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setRepeatCount(0);
        valueAnimator.setFloatValues(0, 1);
        valueAnimator.setDuration(time);
        valueAnimator.setEvaluator(new FloatEvaluator());
        valueAnimator.setInterpolator(markerInterpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();

                //Scale interpolated linearly from 1 to scaleTo
                float k = 1.f * scaleTo - 1 + (1 - animatedFraction) * (1 - scaleTo) + 1;
                // Every frame scales the original bitmap, so rounding does not build up from frame
                // to frame.
                Bitmap newBitmap = Bitmap.createScaledBitmap(markerBitmap, (int) (markerBitmap.getWidth() * k), (int) (markerBitmap.getHeight() * k), false);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));
                // The selected marker's info window is re-shown each frame so it follows the
                // resized icon.
                if (marker == selectedPlaceMarker)
                    marker.showInfoWindow();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The final size is set to exactly scaleTo, whatever fraction the last update
                // used.
                Bitmap newBitmap = Bitmap.createScaledBitmap(markerBitmap, (int) (markerBitmap.getWidth() * scaleTo), (int) (markerBitmap.getHeight() * scaleTo), false);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(newBitmap));
                if (marker == selectedPlaceMarker)
                    marker.showInfoWindow();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        return valueAnimator;
    }

    private void markCluster(LykeCluster lykeCluster) {
        if (lykeCluster.getType() == Cluster.Type.PLACE)
        {
            getMarkerAnimation(lykeCluster.getMarker(), lykeCluster.getMarkerIcon(),
                    PLACE_MARKER_ANIMATION_TIME, PLACE_MARKER_SCALE_SELECTED).start();
            // The map-click listener re-shows the info window of this marker.
            selectedPlaceMarker = lykeCluster.getMarker();
            selectedPlaceMarker.showInfoWindow();
        } else if (lykeCluster.getType() == Cluster.Type.AREA) {
            // The diameter is twice the radius in pixels. The selected border colour is passed for
            // both colour arguments.
            lykeCluster.getGroundOverlay().setImage(Utils.getCircleBitmapDescriptor((int) (lykeCluster.getRadiusInPixels() * 2),
                        LykeCluster.BORDER_COLOR_SELECTED, 0, LykeCluster.BORDER_COLOR_SELECTED));
        }
    }

    /**
     * Deselect all clusters.
     */
    public void deselectAllClusters() {
        if (selectedCluster != null)
            unMarkCluster(selectedCluster);
    }

    /**
     * Generate a circular icon for usage for clusters, cached per diameter.
     */
    private BitmapDescriptor getClusterMarkerIcon(int diameter) {
        // Each diameter is drawn once. A new size creates a black circle and stores it for reuse.
        BitmapDescriptor circleIcon = this.clusterIcons.get(diameter);
        if (circleIcon == null) {
            Bitmap circle = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circle);

            ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
            shapeDrawable.setBounds(0, 0, diameter, diameter);
            shapeDrawable.getPaint().setColor(Color.BLACK);
            shapeDrawable.draw(canvas);

            circleIcon = BitmapDescriptorFactory.fromBitmap(circle);
            this.clusterIcons.put(diameter, circleIcon);
        }

        return circleIcon;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider) {
        // A null provider is ignored, and any earlier provider stays in place.
        if (passiveLocationProvider != null) {
            this.passiveLocationProvider = passiveLocationProvider;
            passiveLocationProvider.addPassiveLocationListener(this);
        }
    }

    public void setOnClusterSelectedListener(OnClusterSelectedListener onClusterSelectedListener) {
        this.onClusterSelectedListener = onClusterSelectedListener;
    }

    public void setOnClustersRenderedListener(
            OnClustersRenderedListener onClustersRenderedListener) {
        this.onClustersRenderedListener = onClustersRenderedListener;
    }

}
