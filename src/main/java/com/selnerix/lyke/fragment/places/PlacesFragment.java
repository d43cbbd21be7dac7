/*
 * Runs a panel that slides up from the bottom holding a horizontal row of place cards, with an
 * icon that opens it. setAreaData brings new clusters, first updating their distances on a
 * background thread when a location is known. It then runs the UPDATE_ADAPTER command through the
 * configuration change handler, which calls loadList to rebuild the list and adapter. Card-open
 * callbacks set currentCluster and are forwarded to the PlacesFragmentListener. Across a
 * configuration change, saveData and restoreData carry the area data, selection, state, lock and
 * location, and onViewCreated reapplies them; without retained data the panel starts locked.
 */
package com.selnerix.lyke.fragment.places;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.R;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.configuration_change_handler.RestorableFragment;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.ui_elements.VerticalSlidingLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PlacesFragment extends RestorableFragment implements PassiveLocationListener, PlaceCardView.PlaceCardListener
{
    /**
     * Snapshot handed to the configuration change handler. restoreData reads back the area data,
     * selection, state, lock and location; the cluster list itself is rebuilt from areaData by
     * loadList.
     */
    private static class RetainedData
    {
        private AreaData areaData;
        private List<LykeCluster> clusters;
        private LykeCluster currentCluster;
        private State currentState;
        private LatLng latLng;
        private boolean locked;
        private Location location;
    }

    public interface PlacesFragmentListener
    {
        void onPlaceCardOpen(LykeCluster cluster);
    }

    /**
     * LOCKED is set by lock, which turns gestures off and hides the panel; unlock moves the state
     * to HIDDEN.
     */
    public enum State
    {
        SHOWN, HIDDEN, LOCKED
    }

    private static final String COMMAND_UPDATE_ADAPTER = "UPDATE_ADAPTER";
    private static final String DATA_KEY = PlacesFragment.class.getSimpleName();
    private static final int SLIDER_ICON_ANIMATION_TIME = 500;

    private ViewGroup root;

    private ImageView sliderIcon;
    private ViewPropertyAnimator sliderIconAnimator;
    private VerticalSlidingLayout slider;

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Final list handed to each new adapter; loadList clears and refills it in place.
     */
    private final List<LykeCluster> clusters = new ArrayList<LykeCluster>();

    private AreaData areaData;

    private LykeCluster currentCluster;
    private Location location;

    private VerticalSlidingLayout.VerticalSlidingLayoutListener sliderListener;
    private PlacesFragmentListener placesFragmentListener;

    private boolean locked = false;
    private State currentState = State.HIDDEN;
    /**
     * Set by restoreData when retained data exists. Cleared by the next loadList, which keeps the
     * restored selection, and after a restored SHOWN state has been reapplied.
     */
    private boolean canRestore = false;

    /**
     * With tension 1, the icon overshoots its target scale a little before settling.
     */
    private Interpolator interpolator = new OvershootInterpolator(1);

    /**
     * Left offset that centers a card when jumping to it; it uses the same formula as the offset
     * in PlaceCardView.
     */
    private int scrollOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_places, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        root = (ViewGroup) view.findViewById(R.id.root);
        sliderIcon = (ImageView) view.findViewById(R.id.slide_icon);
        sliderIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While locked, tapping the icon does nothing.
                if(!locked)
                {
                    show();
                }
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.places_list);
        slider = (VerticalSlidingLayout) view.findViewById(R.id.places_list_slider);
        slider.setGesturesEnabled(true);
        slider.setAutoLayout(false);
        slider.setAnimateOnResize(false);
        slider.setAnimateAlpha(false);
        slider.setVerticalSlidingLayoutListener(new VerticalSlidingLayout.VerticalSlidingLayoutListener()
        {
            @Override
            public void onHidden()
            {
                if(sliderListener != null)
                {
                    sliderListener.onHidden();
                }
                setCurrentState(State.HIDDEN);
                // The icon comes back only when the panel may be opened again.
                if(!locked)
                {
                    showSliderIcon();
                }
            }

            @Override
            public void onShown()
            {
                if(sliderListener != null)
                {
                    sliderListener.onShown();
                }
                setCurrentState(State.SHOWN);
                // Opening the panel with no selection selects and scrolls to the first card.
                if(currentCluster == null && clusters.size() > 0)
                {
                    openPlaceCard(0);
                }
                hideSliderIcon();
            }

            @Override
            public void onPositionChanged(float deltaY)
            {
                if(sliderListener != null)
                {
                    sliderListener.onPositionChanged(deltaY);
                }
            }
        });

        layoutManager = new SnapToCenterLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new SnapToCenterScrollListener(getActivity()));
        recyclerView.addOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance()));

        root.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted so it runs after layout, when the heights of root and the icon are known.
                // The hidden position puts the panel's top one icon height above root's bottom,
                // e.g. root 1000 px and icon 80 px give Y 920.
                int hiddenY = root.getHeight();
                int hiddenYOffset = -sliderIcon.getHeight();
                slider.setHiddenY(hiddenY);
                slider.setHiddenYOffset(hiddenYOffset);
                slider.setY(hiddenY + hiddenYOffset);
            }
        });

        int cardWidth = getResources().getDimensionPixelSize(R.dimen.place_card_width);
        scrollOffset = (LykeApplication.SCREEN_WIDTH - cardWidth) / 2;

        // canRestore is set by restoreData, which must run before this for the retained state to
        // apply.
        if(canRestore)
        {
            // restore
            // A panel locked before the change stays locked, its gestures off.
            slider.setGesturesEnabled(!locked);
            // Rebuilds the list while canRestore is still true, so loadList keeps the restored
            // currentCluster.
            if (areaData != null)
            {
                executeUICommand(COMMAND_UPDATE_ADAPTER);
            }
            switch(currentState)
            {
                case SHOWN:
                    // Posted so the adapter has laid out its items before the card is scrolled to
                    // and the panel is shown.
                    recyclerView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(currentCluster != null)
                            {
                                openPlaceCard(currentCluster);
                            }
                            show();
                            canRestore = false;
                        }
                    });
                    break;
            }
        }
        else
        {
            // init with hidden state
            lock();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        recyclerView.clearOnScrollListeners();
    }

    private void loadList()
    {
        // A fresh list drops the selection; only a load made while canRestore is set keeps it.
        if(!canRestore)
        {
            currentCluster = null;
        }
        canRestore = false;
        clusters.clear();
        clusters.addAll(areaData.getDisplayedPlacesClusters());
        // A new adapter is made on each load, reading the same clusters list.
        adapter = new PlacesAdapter(getActivity(), clusters, this);
        recyclerView.setAdapter(adapter);
    }

    private void hideSliderIcon()
    {
        animateSliderIcon(false);
    }

    private void showSliderIcon()
    {
        animateSliderIcon(true);
    }

    private void animateSliderIcon(boolean show)
    {
        float alpha = 0;
        float scaleX = 0;
        float scaleY = 0;
        if(show)
        {
            alpha = 1;
            scaleX = 1;
            scaleY = 1;
        }

        // Cancelling first keeps a quick hide and show from fighting over the same properties.
        if (sliderIconAnimator != null)
        {
            sliderIconAnimator.cancel();
        }

        sliderIconAnimator = sliderIcon.animate()
                .scaleX(scaleX)
                .scaleY(scaleY)
                .alpha(alpha)
                .setInterpolator(interpolator)
                .setDuration(SLIDER_ICON_ANIMATION_TIME);
        sliderIconAnimator.start();
    }

    public void show()
    {
        hideSliderIcon();
        slider.show();
    }

    public void hide()
    {
        slider.hide();
    }

    private void toggle()
    {
        slider.toggle();
    }

    public void lock()
    {
        if(!locked)
        {
            // Repeated calls do nothing. If the panel is up, onShown has already hidden the icon,
            // and onHidden leaves it hidden while locked.
            locked = true;
            setCurrentState(State.LOCKED);
            slider.setGesturesEnabled(false);
            if(slider.getCurrentState() == VerticalSlidingLayout.State.HIDDEN)
            {
                hideSliderIcon();
            }
            slider.hide();
        }
    }

    public void unlock()
    {
        // Stays locked while there are no clusters, so an empty panel cannot be opened.
        if(locked && clusters.size() > 0)
        {
            locked = false;
            setCurrentState(State.HIDDEN);
            slider.setGesturesEnabled(true);
            // If the panel is still up, onHidden shows the icon once the panel comes down, since
            // locked is now false.
            if(slider.getCurrentState() == VerticalSlidingLayout.State.HIDDEN)
            {
                showSliderIcon();
            }
        }
    }

    public void openPlaceCard(Cluster cluster)
    {
        // A cluster that is not in the list is ignored.
        if(clusters.contains(cluster))
        {
            int index = clusters.indexOf(cluster);
            openPlaceCard(index);
        }
    }

    private void openPlaceCard(int index)
    {
        currentCluster = clusters.get(index);
        // Smooth scrolling is used only while the panel is not hidden; a hidden panel jumps
        // straight to the card.
        scrollToCard(index, slider.getCurrentState() != VerticalSlidingLayout.State.HIDDEN);
    }

    public void scrollToCard(final int index, boolean smoothScroll)
    {
        if(smoothScroll)
        {
            layoutManager.smoothScrollToPosition(recyclerView, null, index);
        }
        else
        {
            // stopScroll first, so a running fling or smooth scroll does not carry the list away
            // from the jump.
            recyclerView.stopScroll();
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(index, scrollOffset);
            // Posted so the holder can exist after the layout that the jump triggers.
            recyclerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    PlaceCardViewHolder holder = (PlaceCardViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
                    // None while the card is not laid out or attached; it then stays closed.
                    if(holder != null)
                    {
                        holder.openCard(true);
                    }
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        setLocation(location);
    }

    @Override
    public void setPassiveLocationProvider(PassiveLocationProvider provider)
    {
        provider.addPassiveLocationListener(this);
    }

    @Override
    public void saveData(ConfigurationChangeHandler configurationChangeHandler)
    {
        RetainedData data = new RetainedData();
        configurationChangeHandler.saveData(DATA_KEY, data);

        data.areaData = areaData;
        data.clusters = clusters;
        data.currentCluster = currentCluster;
        data.currentState = currentState;
        data.locked = locked;
        data.location = location;
    }

    @Override
    public void restoreData(ConfigurationChangeHandler configurationChangeHandler)
    {
        RetainedData data = (RetainedData) configurationChangeHandler.getData(DATA_KEY);

        if(data != null)
        {
            // canRestore tells onViewCreated and the next loadList to keep this state instead of
            // starting locked with no selection.
            canRestore = true;

            areaData = data.areaData;
            currentCluster = data.currentCluster;
            currentState = data.currentState;
            locked = data.locked;
            location = data.location;
        }
    }

    @Override
    public void initUICommands(ConfigurationChangeHandler configurationChangeHandler)
    {
        // UPDATE_ADAPTER runs loadList. It is sent by setAreaData and by the restore path in
        // onViewCreated through executeUICommand.
        configurationChangeHandler.setCommandAction(COMMAND_UPDATE_ADAPTER, new Runnable()
        {
            @Override
            public void run()
            {
                loadList();
            }
        });
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public void setAreaData(AreaData areaData)
    {
        this.areaData = areaData;

        if(location != null)
        {
            // The location is captured now, so a setLocation during the loop cannot mix two
            // locations.
            final Location lockedLocation = location;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Distances are updated off the UI thread for every cluster of the given area
                    // data.
                    for (LykeCluster cluster : areaData.getDisplayedPlacesClusters())
                    {
                        cluster.getInfo().updateDistance(lockedLocation);
                    }
                    // Requested only after every distance has been updated.
                    executeUICommand(COMMAND_UPDATE_ADAPTER);
                }
            }).start();
        }
        else
        {
            executeUICommand(COMMAND_UPDATE_ADAPTER);
        }
    }

    public void setSliderListener(VerticalSlidingLayout.VerticalSlidingLayoutListener sliderListener)
    {
        this.sliderListener = sliderListener;
    }

    public void setPlacesFragmentListener(PlacesFragmentListener placesFragmentListener)
    {
        this.placesFragmentListener = placesFragmentListener;
    }

    public State getCurrentState()
    {
        return currentState;
    }

    private void setCurrentState(State currentState)
    {
        this.currentState = currentState;
    }

    @Override
    public void onPlaceCardOpen(LykeCluster cluster)
    {
        // Keeps the selection in step with the card that was opened.
        currentCluster = cluster;
        if(placesFragmentListener != null)
        {
            placesFragmentListener.onPlaceCardOpen(cluster);
        }
    }

    @Override
    public void onPlaceCardClose(LykeCluster cluster) { }

    public VerticalSlidingLayout.State getCurrentSliderState()
    {
        return slider.getCurrentState();
    }
}
