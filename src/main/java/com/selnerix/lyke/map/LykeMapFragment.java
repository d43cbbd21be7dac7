/*
 * Wraps a Google map fragment that draws an area as a circle, clusters the area's data and feeds a
 * camera-state provider. Every map action goes through getMapAsync, so a call made before the map
 * is ready takes effect once it is. onResume sets the map field through initMapIfNeeded, and
 * updateAreaDataCircle and prepareClusterManager then use that field. cluster locks gestures and
 * animates to the area's bounds, then unlocks and runs clusterInternal, which draws or moves the
 * circle and rebuilds the cluster data. Whenever the camera-state provider asks for data, it is
 * given the camera target, the visible bounds, the last my-location fix and the area.
 */
package com.selnerix.lyke.map;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.selnerix.lyke.LykeApplication;
import com.selnerix.lyke.data.area_data.AreaData;
import com.selnerix.lyke.map.clustering.ClusterManager;
import com.selnerix.lyke.map.clustering.LykeCluster;
import com.selnerix.lyke.map.clustering.LykeClusterRenderer;
import com.selnerix.lyke.map.clustering.algo.LykeClusteringAlgorithm;
import com.selnerix.lyke.map.clustering.algo.PreCachingAlgorithm;
import com.selnerix.lyke.utils.LykeLog;
import com.selnerix.lyke.utils.Utils;

public class LykeMapFragment extends MapFragment implements PassiveLocationListener {

    /**
     * Set as soon as setUpInitialLocation is called, before its camera animation runs or ends.
     */
    private boolean hasSetUpInitialLocation = false;
    private boolean mapInitialized = false;
    /**
     * Changed only inside map-ready callbacks, so it lags behind lockMap and unlockMap until the
     * map is ready.
     */
    private boolean locked = false;
    /**
     * Kept so that a renderer created later by prepareClusterManager gets it; the setter also
     * passes it on at once if the renderer already exists.
     */
    private LykeClusterRenderer.OnClusterSelectedListener onClusterSelectedListener;
    private ClusterManager clusterManager;
    private LykeClusterRenderer renderer;
    private PassiveLocationProvider passiveLocationProvider;
    private AreaData areaData;
    private GoogleMap map;
    private Circle areaDataCircleStroke;
    private GroundOverlay areaDataCircleFill;
    private LykeClusterRenderer.OnClustersRenderedListener onClustersRenderedListener;
    /**
     * cameraLatLng and mapLatLngBounds stay null until prepareClusterManager first runs, then
     * follow each camera change reported through the cluster manager.
     */
    private LatLng cameraLatLng;
    private LatLngBounds mapLatLngBounds;
    /**
     * The data callback reads this fragment's fields at the moment it is asked, so the provider
     * gets the latest location, camera target, area and bounds, or null for any not yet known.
     */
    private final MapCameraStateProvider mapCameraStateProvider = new MapCameraStateProvider(new MapCameraStateProvider.DataProvider() {
        @Override
        public void provideData() {
            mapCameraStateProvider.setData(location, cameraLatLng, areaData, mapLatLngBounds);
        }
    });

    /**
     * Camera padding in dp, turned into pixels by multiplying by LykeApplication.SCREEN_DENSITY;
     * at a density of 2 the bounds get 50 px of padding.
     */
    private static final int PADDING = 25;

    @Override
    public void onStart() {
        super.onStart();
        // The provider runs only between onStart and onStop, and is quit for good in onDestroy.
        mapCameraStateProvider.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapCameraStateProvider.stop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives configuration changes, so the cluster manager, renderer,
        // circle shapes and listeners kept in fields are reused instead of rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapCameraStateProvider.quit();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public void setPadding(final int left, final int top, final int right, final int bottom) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setPadding(left, top, right, bottom);
                // Padding changes the visible region, so the camera state is pushed to the
                // provider right away instead of waiting for the next camera change.
                forceToProvideMapCameraState();
            }
        });
    }

    public void setUpInitialLocation(LatLng myLatLng, float radiusInMeters,
                                     final int duration, final GoogleMap.CancelableCallback callback) {
        hasSetUpInitialLocation = true;
        // The bounds are built now from the center and radius, and the camera animates to fit them
        // once the map is ready; callback hears either the end or a cancellation.
        final LatLngBounds bounds = Utils.calculateBoundsWithCenter(myLatLng, radiusInMeters);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) (PADDING * LykeApplication.SCREEN_DENSITY)), duration, callback);
            }
        });
    }

    public void moveAndZoom(final LatLngBounds latLngBounds,
                            final int duration,
                            final GoogleMap.CancelableCallback callback) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (PADDING * LykeApplication.SCREEN_DENSITY)), duration, callback);
            }
        });
    }

    /**
     * Pans by x and y screen pixels at once, without animation.
     */
    public void moveCamera(final float x, final float y) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(CameraUpdateFactory.scrollBy(x, y));
            }
        });
    }

    /**
     * Last fix from the map's my-location layer; null until the first fix arrives after
     * initMapIfNeeded has run its callback.
     */
    Location location;
    @Override
    public void onResume() {
        super.onResume();
        initMapIfNeeded();
    }

    public void initMapIfNeeded() {
        // Queues another callback while an earlier one is still pending, since mapInitialized and
        // map are set only inside the callback.
        if(!mapInitialized || map == null) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setIndoorEnabled(false);
                    map.setMyLocationEnabled(true);
                    map.getUiSettings().setZoomControlsEnabled(false);
                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location loc) {
                            location = loc;
                        }
                    });
                    mapInitialized = true;

                    LykeLog.d("map is initialized");
                }
            });
        }
    }

    public void lockMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                locked = true;
                LykeLog.d("map is locked");
            }
        });
    }

    public void unlockMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                locked = false;
                LykeLog.d("map is unlocked");
            }
        });
    }

    public boolean isHasSetUpInitialLocation() {
        return hasSetUpInitialLocation;
    }

    /**
     * The steps run in this order: the area is stored for the camera-state provider, the circle is
     * drawn or moved, and the manager is created or cleared. Only then are the new items added and
     * clustered, so items of a previous area never mix with the new ones.
     */
    private void clusterInternal(AreaData areaData) {
        this.areaData = areaData;

        updateAreaDataCircle(areaData);
        prepareClusterManager();
        clusterManager.addData(areaData);

        clusterManager.cluster();
    }

    /**
     * Gestures are disabled for the 1000 ms camera move. The map is unlocked and clustered when the
     * move ends, or when another camera move cancels it.
     */
    public void cluster(final AreaData areaData) {
        lockMap();
        moveAndZoom(areaData.getInitialBounds(), 1000, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                unlockMap();
                clusterInternal(areaData);
            }

            @Override
            public void onCancel() {
                unlockMap();
                clusterInternal(areaData);
            }
        });

    }

    /**
     * Needs map to be set by initMapIfNeeded. The stroke circle and fill overlay are created once;
     * on later calls their center and radius follow the new area.
     */
    public void updateAreaDataCircle(AreaData areaData) {
        // The first call creates both shapes and fades the fill in; the check below then finds
        // them already matching the area.
        if(areaDataCircleStroke == null) {
            areaDataCircleStroke = map.addCircle(new CircleOptions()
                    .center(areaData.getLocation())
                    .radius(areaData.getRadius()));
            int c = Color.LTGRAY;
            int alpha = 200;
            areaDataCircleStroke.setStrokeColor(Color.argb(alpha, Color.red(c), Color.green(c), Color.blue(c)));
            areaDataCircleStroke.setStrokeWidth(2 * LykeApplication.SCREEN_DENSITY);
            areaDataCircleStroke.setFillColor(Color.TRANSPARENT);
            areaDataCircleStroke.setZIndex(0.1f);

            GroundOverlayOptions groundOverlayOptions = new GroundOverlayOptions();
            // The bitmap side is 256 times the density, capped at 1024: 768 px at density 3, and
            // 1024 px instead of 1152 at density 4.5.
            groundOverlayOptions.image(Utils.getCircleBitmapDescriptor(Math.min((int)(256 * LykeApplication.SCREEN_DENSITY), 1024), Color.WHITE));
            // The width in meters is the diameter, so the overlay covers the same disk as the
            // stroke circle.
            groundOverlayOptions.position(areaData.getLocation(), areaData.getRadius() * 2);

            areaDataCircleFill = getMap().addGroundOverlay(groundOverlayOptions);
            areaDataCircleFill.setZIndex(0f);
            // Starts fully transparent so the animation below fades it in from alpha 0 to 140 over
            // 1000 ms.
            areaDataCircleFill.setTransparency(1f);
            getAreaDataCircleAnimation(1000, 140).start();
        }


        // Compares against the current shapes so that an unchanged area causes no map updates.
        if(!areaDataCircleStroke.getCenter().equals(areaData.getLocation()) || areaDataCircleStroke.getRadius() != areaData.getRadius()) {
            areaDataCircleStroke.setCenter(areaData.getLocation());
            areaDataCircleStroke.setRadius(areaData.getRadius());
            areaDataCircleFill.setPosition(areaData.getLocation());
            areaDataCircleFill.setDimensions(areaData.getRadius() * 2);
        }
    }

    private void prepareClusterManager() {
        // The first call builds the manager and renderer on the current map; later calls keep them
        // and only drop the old data.
        if(clusterManager == null) {

            LykeClusteringAlgorithm algo = new LykeClusteringAlgorithm();

            clusterManager = new ClusterManager(getActivity(), map, new PreCachingAlgorithm(algo));
            renderer = new LykeClusterRenderer(getActivity(), map, clusterManager);
            renderer.setOnClusterSelectedListener(onClusterSelectedListener);
            renderer.setOnClustersRenderedListener(onClustersRenderedListener);

            // The renderer receives the passive location provider only here, when it is created.
            if(passiveLocationProvider != null) {
                renderer.setPassiveLocationProvider(passiveLocationProvider);
            }

            // The cluster manager takes the map's camera changes and marker clicks, and the
            // renderer handles cluster clicks.
            map.setOnCameraChangeListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);
            clusterManager.setOnClusterClickListener(renderer);
            clusterManager.setRenderer(renderer);
            clusterManager.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    cameraLatLng = cameraPosition.target;
                    mapLatLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
                }
            });
            // The listener hears only later changes, so the camera of now is recorded too.
            cameraLatLng = map.getCameraPosition().target;
            mapLatLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        } else {
            clusterManager.clearData();
        }

    }

    private ValueAnimator getAreaDataCircleAnimation(final long duration, final int alphaTo) {
        // The starting alpha comes from the fill's current transparency: transparency 1 gives 0,
        // and transparency 0 gives 255.
        final int alphaFrom = (int)((1 - areaDataCircleFill.getTransparency()) * 255);

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setRepeatCount(0);
        valueAnimator.setFloatValues(0, 1f);
        valueAnimator.setDuration(duration);
        valueAnimator.setEvaluator(new FloatEvaluator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Linear blend from alphaFrom to alphaTo: going from 0 to 140, halfway gives alpha
                // 70 and a transparency of 1 - 70/255, about 0.73.
                float alpha = alphaFrom + (alphaTo - alphaFrom) * fraction;
                areaDataCircleFill.setTransparency(1f - alpha / 255f);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends at the target transparency, 1 - 140/255 (about 0.45) for the call in
                // updateAreaDataCircle.
                areaDataCircleFill.setTransparency(1f - alphaTo / 255f);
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

    public void selectCluster(LykeCluster cluster) {
        if(renderer != null) {
            // Handled as a click on the cluster; does nothing until the first clustering has
            // created the renderer.
            renderer.onClusterClick(cluster);
        }
    }

    public void forceToProvideMapCameraState() {
        mapCameraStateProvider.forceToProvideState(true);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider) {
        this.passiveLocationProvider = passiveLocationProvider;
        // Registers this fragment for updates, but onLocationChanged ignores them, so the provider
        // matters here only as what the renderer is given.
        this.passiveLocationProvider.addPassiveLocationListener(this);
    }

    public void setOnClusterSelectedListener(LykeClusterRenderer.OnClusterSelectedListener onClusterSelectedListener) {
        this.onClusterSelectedListener = onClusterSelectedListener;
        if(renderer != null) {
            renderer.setOnClusterSelectedListener(onClusterSelectedListener);
        }
    }

    public void setOnClustersRenderedListener(LykeClusterRenderer.OnClustersRenderedListener onClustersRenderedListener) {
        this.onClustersRenderedListener = onClustersRenderedListener;
        if(renderer != null) {
            renderer.setOnClustersRenderedListener(onClustersRenderedListener);
        }
    }

    public LykeClusterRenderer getRenderer() {
        return renderer;
    }

    public void setAreaData(AreaData areaData) {
        // Only stores the area for the camera-state provider; nothing is drawn or clustered.
        this.areaData = areaData;
    }

    public void setMapCameraListener(MapCameraStateProvider.MapCameraStateListener mapCameraListener) {
        if(mapCameraStateProvider != null) {
            mapCameraStateProvider.setMapCameraListener(mapCameraListener);
        }
    }
}
