package com.selnerix.lyke;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selnerix.lyke.configuration_change_handler.ConfigurationChangeHandler;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.data.area_data.AreaDataHandler;
import com.selnerix.lyke.data.async_data_model.AsyncDataListener;
import com.selnerix.lyke.data.parse.ParseRating;
import com.selnerix.lyke.fragment.LocationSettingsFragment;
import com.selnerix.lyke.fragment.PlaceInfoFragment;
import com.selnerix.lyke.fragment.TutorialFragment;
import com.selnerix.lyke.fragment.controls.ControlsFragment;
import com.selnerix.lyke.fragment.places.PlacesFragment;
import com.selnerix.lyke.map.LykeMapFragment;
import com.selnerix.lyke.map.MapCameraStateProvider;
import com.selnerix.lyke.map.PassiveLocationListener;
import com.selnerix.lyke.map.PassiveLocationProvider;
import com.selnerix.lyke.map.clustering.Cluster;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterRenderer;
import com.selnerix.lyke.ui_elements.RadioWavesView;
import com.selnerix.lyke.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The launcher. It hosts the map, the rating controls, the place cards, the info panel, the
 * tutorial and the location settings prompt, and joins them: location fixes go to every passive
 * location listener, the first one frames the map and loads the area around the user, the loaded
 * area is clustered on the map and listed as cards, and selections, camera states and ratings are
 * passed between the parts.
 */
public class LykeActivity extends Activity implements ConfigurationChangeHandler.Provider,
        PassiveLocationProvider, ControlsFragment.ControlsFragmentListener,
        PlacesFragment.PlacesFragmentListener, LykeClusterRenderer.OnClusterSelectedListener,
        LykeClusterRenderer.OnClustersRenderedListener,
        MapCameraStateProvider.MapCameraStateListener, LocationSettingsFragment.Callback {

    // Commands sent by background work; they run on the activity of the moment
    private static final String COMMAND_ON_AREA_DATA_RECEIVED = "COMMAND_ACTIVITY_ON_AREA_DATA_RECEIVED";
    private static final String COMMAND_CLUSTER_AREA_DATA = "COMMAND_ACTIVITY_CLUSTER_AREA_DATA";

    // Tags
    private static final String DATA_KEY = "LYKE_ACTIVITY";
    private static final String TAG_CONTROLS = "CONTROLS";
    private static final String TAG_PLACES = "PLACES";
    private static final String TAG_PLACE_INFO = "PLACE_INFO";
    private static final String TAG_LOCATION_SETTINGS = "LOCATION_SETTINGS";

    private static final int INITIAL_LOCATION_ANIMATION_TIME = 1000;
    /**
     * On a first start the tutorial button grows in after this many ms, then the tutorial opens.
     */
    private static final int TUTORIAL_DELAY = 1000;

    private ConfigurationChangeHandler configurationChangeHandler;
    private RetainedData data;

    private final Set<PassiveLocationListener> passiveLocationListeners = new LinkedHashSet<>();
    private LocationManager locationManager;

    private LykeMapFragment mapFragment;
    private ControlsFragment controlsFragment;
    private PlacesFragment placesFragment;
    private PlaceInfoFragment placeInfoFragment;
    private RadioWavesView radioWavesView;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, which recreates the fragments that restore from it.
        configurationChangeHandler = (ConfigurationChangeHandler) getLastNonConfigurationInstance();
        if (configurationChangeHandler == null) {
            configurationChangeHandler = new ConfigurationChangeHandler();
        }
        data = (RetainedData) configurationChangeHandler.getData(DATA_KEY);
        if (data == null) {
            data = new RetainedData();
            configurationChangeHandler.saveData(DATA_KEY, data);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyke);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        radioWavesView = (RadioWavesView) findViewById(R.id.radio_waves_view);

        FragmentManager fragmentManager = getFragmentManager();
        // Retained, so after a configuration change it is the same instance with its map.
        mapFragment = (LykeMapFragment) fragmentManager.findFragmentById(R.id.map_fragment);
        if (savedInstanceState == null) {
            controlsFragment = new ControlsFragment();
            placesFragment = new PlacesFragment();
            placeInfoFragment = new PlaceInfoFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .add(R.id.controls_fragment_container, controlsFragment, TAG_CONTROLS)
                    .add(R.id.places_fragment_container, placesFragment, TAG_PLACES)
                    .add(R.id.place_info_fragment_container, placeInfoFragment, TAG_PLACE_INFO);
            if (LykeSharedPrefs.getShowTutorial()) {
                TutorialFragment tutorialFragment = new TutorialFragment();
                tutorialFragment.setShowOnStart(true);
                tutorialFragment.setTutorialDelay(TUTORIAL_DELAY);
                transaction.add(R.id.tutorial_fragment_container, tutorialFragment);
            }
            transaction.commit();
        } else {
            // Recreated by the fragment manager; they restore their state from the handler.
            controlsFragment = (ControlsFragment) fragmentManager.findFragmentByTag(TAG_CONTROLS);
            placesFragment = (PlacesFragment) fragmentManager.findFragmentByTag(TAG_PLACES);
            placeInfoFragment = (PlaceInfoFragment) fragmentManager.findFragmentByTag(TAG_PLACE_INFO);
            LocationSettingsFragment locationSettingsFragment = (LocationSettingsFragment) fragmentManager.findFragmentByTag(TAG_LOCATION_SETTINGS);
            if (locationSettingsFragment != null) {
                locationSettingsFragment.setCallback(this);
            }
        }

        // Set before the first clustering; the renderer calls them without a null check.
        mapFragment.setOnClusterSelectedListener(this);
        mapFragment.setOnClustersRenderedListener(this);
        mapFragment.setMapCameraListener(this);
        mapFragment.setPassiveLocationProvider(this);
        controlsFragment.setPassiveLocationProvider(this);
        placesFragment.setPassiveLocationProvider(this);
        placesFragment.setPlacesFragmentListener(this);
        placeInfoFragment.setPassiveLocationProvider(this);

        configurationChangeHandler.setCommandAction(COMMAND_ON_AREA_DATA_RECEIVED, new Runnable() {
            @Override
            public void run() {
                radioWavesView.stopAnimation(new AnimatorListenerAdapter() {
                });
                mapFragment.cluster(data.areaData);
                placesFragment.setAreaData(data.areaData);
            }
        });
        configurationChangeHandler.setCommandAction(COMMAND_CLUSTER_AREA_DATA, new Runnable() {
            @Override
            public void run() {
                mapFragment.cluster(data.areaData);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        configurationChangeHandler.resume();
        checkLocation();
    }

    @Override
    protected void onPause() {
        configurationChangeHandler.pause();
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return configurationChangeHandler;
    }

    @Override
    public ConfigurationChangeHandler getConfigurationChangeHandler() {
        return configurationChangeHandler;
    }

    /**
     * With location on, the settings prompt goes and fixes are asked for, the last known one
     * first; with location off, the prompt is shown.
     */
    private void checkLocation() {
        FragmentManager fragmentManager = getFragmentManager();
        LocationSettingsFragment locationSettingsFragment = (LocationSettingsFragment) fragmentManager.findFragmentByTag(TAG_LOCATION_SETTINGS);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (locationSettingsFragment != null) {
                fragmentManager.beginTransaction().remove(locationSettingsFragment).commit();
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                    Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                    if (lastKnownLocation != null) {
                        onNewLocation(lastKnownLocation);
                    }
                }
            }
        } else if (locationSettingsFragment == null) {
            locationSettingsFragment = new LocationSettingsFragment();
            locationSettingsFragment.setCallback(this);
            fragmentManager.beginTransaction()
                    .add(R.id.location_settings_fragment_container, locationSettingsFragment, TAG_LOCATION_SETTINGS)
                    .commit();
        }
    }

    /**
     * Relays the fix; the first one frames the search radius around the user on the map and then
     * loads that area.
     */
    private void onNewLocation(Location location) {
        for (PassiveLocationListener listener : new ArrayList<>(passiveLocationListeners)) {
            listener.onLocationChanged(location);
        }
        if (!mapFragment.isHasSetUpInitialLocation()) {
            final LatLng latLng = Utils.getLatLngFromLocation(location);
            mapFragment.setUpInitialLocation(latLng, LykeApplication.PARSE_SEARCH_RADIUS,
                    INITIAL_LOCATION_ANIMATION_TIME, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            loadAreaData(latLng);
                        }

                        @Override
                        public void onCancel() {
                            loadAreaData(latLng);
                        }
                    });
        }
    }

    /**
     * Radio waves run at the map's centre while the area around latLng loads; the area arrives on
     * a worker thread and goes on through a command.
     */
    private void loadAreaData(LatLng latLng) {
        placesFragment.lock();
        View mapView = mapFragment.getView();
        radioWavesView.setRadius(Math.min(mapView.getWidth(), mapView.getHeight()) / 2);
        radioWavesView.setColor(getResources().getColor(R.color.area_border_selected));
        radioWavesView.startAnimation();
        data.areaDataHandler.getData(latLng, LykeApplication.PARSE_SEARCH_RADIUS, new AsyncDataListener<AreaData>() {
            @Override
            public void onDataReceived(AreaData areaData) {
                data.areaData = areaData;
                configurationChangeHandler.executeUICommand(COMMAND_ON_AREA_DATA_RECEIVED);
            }
        });
    }

    @Override
    public void addPassiveLocationListener(PassiveLocationListener passiveLocationListener) {
        passiveLocationListeners.add(passiveLocationListener);
    }

    @Override
    public void removePassiveLocationListener(PassiveLocationListener passiveLocationListener) {
        passiveLocationListeners.remove(passiveLocationListener);
    }

    @Override
    public void onFinish() {
        checkLocation();
    }

    @Override
    public void onClustersRendered() {
        // While a rating is in progress the cards stay locked until it is saved.
        if (!controlsFragment.isBlocked()) {
            placesFragment.unlock();
        }
    }

    /**
     * An area shows its info panel; a place opens its card, and the cards slide in if hidden.
     */
    @Override
    public void onClusterSelected(LykeCluster cluster) {
        if (cluster.getType() == Cluster.Type.AREA) {
            placesFragment.hide();
            placeInfoFragment.show(cluster);
        } else {
            placeInfoFragment.hide();
            placesFragment.openPlaceCard(cluster);
            if (placesFragment.getCurrentState() == PlacesFragment.State.HIDDEN) {
                placesFragment.show();
            }
        }
    }

    @Override
    public void onClustersDeselected() {
        placeInfoFragment.hide();
    }

    @Override
    public void onPlaceCardOpen(LykeCluster cluster) {
        mapFragment.selectCluster(cluster);
    }

    @Override
    public void onMapCameraStateChanged(MapCameraStateProvider.MapCameraState newState) {
        if (newState.inAreaData) {
            controlsFragment.hideChangeLocationButton();
        } else {
            controlsFragment.showChangeLocationButton();
        }
        if (newState.nearLocation) {
            controlsFragment.showControls();
        } else {
            controlsFragment.hideRatingButtons();
        }
    }

    @Override
    public void onRatingButtonPressed(LatLng latLng) {
        placesFragment.lock();
    }

    @Override
    public void onPlaceSelected(ParseRating rating, LatLng latLng) {
        data.areaData.setCenterLocationRating(rating, new AreaData.OnSetCenterLocationRatingListener() {
            @Override
            public void onSetCenterLocationRating() {
                configurationChangeHandler.executeUICommand(COMMAND_CLUSTER_AREA_DATA);
            }
        });
    }

    @Override
    public void onRatingSaved(ParseRating rating) {
        placesFragment.unlock();
        // The camera has not moved, so the state that brings the buttons back is asked for.
        mapFragment.forceToProvideMapCameraState();
    }

    /**
     * The rating was not saved; the controls have told the user, and the cards and buttons come
     * back as after a save.
     */
    @Override
    public void onRatingNotSaved(ParseRating rating) {
        placesFragment.unlock();
        mapFragment.forceToProvideMapCameraState();
    }

    @Override
    public void onChangeLocationButtonPressed() {
        loadAreaData(mapFragment.getMap().getCameraPosition().target);
    }

    /**
     * What the activity keeps across a configuration change, in the ConfigurationChangeHandler.
     */
    private static class RetainedData {
        private final AreaDataHandler areaDataHandler = new AreaDataHandler();
        /**
         * The area on the map; written by the loading thread before its command is sent.
         */
        private volatile AreaData areaData;
    }
}
