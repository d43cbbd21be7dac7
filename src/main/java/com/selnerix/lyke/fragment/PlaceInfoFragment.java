/*
 * Shows a vertically sliding panel with details of a selected map cluster, using a place view when
 * the cluster has a Place and an area view otherwise. Each show builds a ClusterInfo once, caches
 * it on the cluster, then refreshes its distance from the last location pushed by the passive
 * location provider. If the panel is already fully shown, the old content is cross-faded out
 * through a screenshot overlay; otherwise content is swapped directly and the panel slides in on
 * the next layout pass of the root. Across configuration changes the selected cluster, location,
 * flag and slider state are handed to a ConfigurationChangeHandler and reapplied on the first
 * layout after restore.
 */
package com.selnerix.lyke.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnerix.lyke.R;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.configuration_change_handler.RestorableFragment;
import com.selnerix.lyke.data.geo_data_model.Place;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.map.clustering.ClusterInfo;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.ui.LykeButton;
import com.selnerix.lyke.ui.place_info.AreaInfoView;
import com.selnerix.lyke.ui.place_info.PlaceInfoView;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;
import com.selnerix.lyke.utils.LykeLog;
import com.selnerix.lyke.utils.Utils;

public class PlaceInfoFragment extends RestorableFragment implements PassiveLocationListener {

    private static final int ANIMATION_TIME = 500;

    private ViewGroup root;

    private VerticalSlidingLayout slider;

    /**
     * Kept so a listener set before the view exists can still be attached to the slider in
     * onViewCreated.
     */
    private VerticalSlidingLayout.VerticalSlidingLayoutListener sliderListener;

    private LykeButton getDirectionsButton;

    private ViewGroup infoContainer;
    /**
     * Image overlay holding a screenshot of the previous content during a cross-fade; invisible
     * otherwise.
     */
    private ImageView oldInfoContainer;

    private PlaceInfoView placeInfoView;
    private AreaInfoView areaInfoView;

    private LykeCluster currentCluster;
    private Location currentLocation;

    /**
     * Set by showInfo so the next layout change of root slides the panel in, then cleared there.
     */
    private boolean showInfo = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both info views are created once per attach and added to infoContainer in onViewCreated;
        // only one is visible at a time.
        placeInfoView = new PlaceInfoView(getActivity());
        areaInfoView = new AreaInfoView(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_place_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        root = (ViewGroup) view.findViewById(R.id.root);

        slider = (VerticalSlidingLayout) view.findViewById(R.id.slider);
        slider.setAllowStopSliding(false);
        slider.setGesturesEnabled(true);
        slider.setVerticalSlidingLayoutListener(sliderListener);

        getDirectionsButton = (LykeButton) view.findViewById(R.id.get_directions_button);

        oldInfoContainer = (ImageView) view.findViewById(R.id.old_info_container);

        infoContainer = (ViewGroup) view.findViewById(R.id.info_container);
        infoContainer.addView(placeInfoView);
        infoContainer.addView(areaInfoView);

        oldInfoContainer.setVisibility(View.INVISIBLE);

        getDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LykeLog.d("directions button pressed");
                // Opens a maps directions URL built from the centroid of the cluster last set by
                // preloadInfo.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?f=d&daddr="
                                + currentCluster.getCentroid().latitude + ","
                                + currentCluster.getCentroid().longitude));
                startActivity(intent);
            }
        });

        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v,
                                       int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Restore runs here rather than in restoreData because the panel's hidden position
                // needs the root's measured height, which only exists after layout.
                if (needToRestore) {
                    slider.setHiddenY(v.getHeight());
                    // A panel that was showing or sliding in is rebuilt for the saved cluster; any
                    // other saved state just hides it.
                    if (sliderState == VerticalSlidingLayout.State.SHOWING || sliderState == VerticalSlidingLayout.State.SHOWN) {
                        show(currentCluster);
                    }
                    else {
                        slider.hide();
                    }
                    needToRestore = false;
                } else if (showInfo) {
                    slider.show();
                    showInfo = false;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void showInfoWithAnimation(LykeCluster cluster) {
        preloadInfo(cluster);

        // The screenshot must be taken before showInfo swaps the views, so the overlay shows the
        // old content while the new content fades in under it.
        Bitmap oldInfoContainerScreenShot = Utils.getViewScreenShot(infoContainer);
        oldInfoContainer.setImageBitmap(oldInfoContainerScreenShot);
        oldInfoContainer.setAlpha(1f);
        oldInfoContainer.setVisibility(View.VISIBLE);

        // New content starts transparent and rises to alpha 1 while the overlay drops to 0, over
        // ANIMATION_TIME.
        infoContainer.setAlpha(0);

        showInfo(cluster);

        ObjectAnimator hideOldInfoContainerAnimation = ObjectAnimator
                .ofFloat(oldInfoContainer, "alpha", 0);

        ObjectAnimator showNewInfoContainerAnimation = ObjectAnimator
                .ofFloat(infoContainer, "alpha", 1);

        AnimatorSet infoContainerAnimations = new AnimatorSet();

        infoContainerAnimations.play(showNewInfoContainerAnimation).with(hideOldInfoContainerAnimation);

        infoContainerAnimations.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                oldInfoContainer.setVisibility(View.GONE);
                // Dropping the bitmap lets the screenshot be freed once the fade is done.
                oldInfoContainer.setImageBitmap(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        infoContainerAnimations.setDuration(ANIMATION_TIME);
        infoContainerAnimations.start();

    }

    private void preloadInfo(LykeCluster cluster) {
        currentCluster = cluster;
        ClusterInfo info = cluster.getInfo();
        // ClusterInfo is built only the first time a cluster is shown and then reused from the
        // cluster; a cluster with a Place takes its name and category and becomes PLACE, otherwise
        // it is labelled Area with an empty category.
        if (info == null) {
            String solidRatingString = String.valueOf(cluster.getSimpleRating());
            int color = cluster.getColor();

            int likes = cluster.getLikes();
            int dislikes = cluster.getDislikes();

            String name = "Area";
            String category = "";
            ClusterInfo.Type type = ClusterInfo.Type.AREA;

            if (cluster.getPlace() != null) {
                Place place = cluster.getPlace();
                name = place.getName();
                category = place.getCategory().getName();
                type = ClusterInfo.Type.PLACE;
            }

            info = new ClusterInfo(name, solidRatingString, color, category, type);
            info.setLikes(likes);
            info.setDislikes(dislikes);

            cluster.setInfo(info);
        }

        // Distance is recomputed on every show because the location may have changed;
        // Location.distanceTo gives metres as a float, truncated here, so 123.7 becomes 123. With
        // no location yet it stays 0 and the description is null.
        int distance = 0;
        String distanceStr = null;
        if (currentLocation != null) {
            distance = (int) currentLocation.distanceTo(Utils.getLocationFromLatLng
                    (cluster.getCentroid()));
            distanceStr = ClusterInfo.getDistanceDescription(distance);
        }
        info.setDistance(distance);
        info.setDistanceStr(distanceStr);
    }

    private void showInfo(LykeCluster cluster) {
        showInfo = true;
        ClusterInfo info = cluster.getInfo();
        // The type picks which of the two views is made visible; with no info nothing is changed,
        // though the slide-in flag is still set.
        if (info != null) {
            switch (info.getType()) {
                case PLACE:
                    showPlaceInfo(cluster);
                    break;
                case AREA:
                    showAreaInfo(cluster);
                    break;
            }
        }
    }

    public void hide() {
        slider.hide();
    }

    public void show(LykeCluster cluster) {
        // Cross-fading only makes sense when the old content is fully on screen; in any other
        // slider state the content is swapped immediately.
        if (slider.getCurrentState() == VerticalSlidingLayout.State.SHOWN) {
            showInfoWithAnimation(cluster);
        }
        else {
            showInfoWithoutAnimation(cluster);
        }
    }

    private void showPlaceInfo(LykeCluster cluster) {
        areaInfoView.setVisibility(View.GONE);
        placeInfoView.showInfo(cluster);
        placeInfoView.setVisibility(View.VISIBLE);
    }

    private void showAreaInfo(LykeCluster cluster) {
        placeInfoView.setVisibility(View.GONE);
        areaInfoView.showInfo(cluster);
        areaInfoView.setVisibility(View.VISIBLE);
    }

    private void showInfoWithoutAnimation(LykeCluster cluster) {
        preloadInfo(cluster);
        showInfo(cluster);
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider) {
        // Registers this fragment so onLocationChanged receives updates that feed the distance in
        // preloadInfo.
        passiveLocationProvider.addPassiveLocationListener(this);
    }

    @Override
    public void saveData(ConfigurationChangeHandler configurationHandler) {
        RetainedData dataToSave = new RetainedData();
        dataToSave.currentCluster = currentCluster;
        dataToSave.currentLocation = currentLocation;
        dataToSave.showInfo = showInfo;
        // The slider state is read live so a restore can tell whether the panel was showing or
        // sliding in.
        dataToSave.sliderState = slider.getCurrentState();

        configurationHandler.saveData(DATA_KEY, dataToSave);
    }

    @Override
    public void restoreData(ConfigurationChangeHandler configurationHandler) {
        RetainedData retainedData = (RetainedData) configurationHandler.getData(DATA_KEY);
        // needToRestore is raised only when saved data exists, so a fresh start skips the restore
        // branch in the layout listener.
        if (retainedData != null) {
            currentCluster = retainedData.currentCluster;
            currentLocation = retainedData.currentLocation;

            showInfo = retainedData.showInfo;
            sliderState = retainedData.sliderState;
            needToRestore = true;
        }
    }

    public void setSliderListener(VerticalSlidingLayout.VerticalSlidingLayoutListener sliderListener) {
        this.sliderListener = sliderListener;
        // The slider is null before onViewCreated; then the listener is only stored and attached
        // there.
        if (slider != null) {
            slider.setVerticalSlidingLayoutListener(sliderListener);
        }
    }

    private static final String DATA_KEY = "PLACE_INFO_FRAGMENT";

    private boolean needToRestore = false;
    private VerticalSlidingLayout.State sliderState;

    /**
     * Holder handed to the ConfigurationChangeHandler under DATA_KEY; it carries the fields needed
     * to rebuild the panel after a configuration change.
     */
    private static class RetainedData {
        private LykeCluster currentCluster;
        private Location currentLocation;

        private boolean showInfo;
        private VerticalSlidingLayout.State sliderState;

    }
}
