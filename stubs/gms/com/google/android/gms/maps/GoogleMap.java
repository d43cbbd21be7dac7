// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map of a MapFragment: camera, padding, UI settings, markers, circles and ground overlays as
 * state, Web-Mercator maths over the fragment's view (Projection), and the listeners the real map
 * calls. An animated camera move jumps to its end when its duration has passed on the main looper.
 * One instance per MapFragment; it outlives the fragment's views.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Camera move when a marker tap is left to the map (no listener, or it returned false). */
    private static final int MARKER_CLICK_ANIMATION_MS = 300;
    /** No throttling: every fix is reported. */
    private static final long LOCATION_INTERVAL_MS = 0;

    private final Context context;
    private final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new CopyOnWriteArrayList<>();
    final List<Circle> circles = new CopyOnWriteArrayList<>();
    final List<GroundOverlay> groundOverlays = new CopyOnWriteArrayList<>();
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            View v = view;
            if (v != null) {
                v.postInvalidate();
            }
        }
    };

    private volatile View view;
    private volatile CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private volatile int paddingLeft;
    private volatile int paddingTop;
    private volatile int paddingRight;
    private volatile int paddingBottom;
    private Runnable pendingMove;
    private CancelableCallback pendingCallback;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    /** Kept only: the stand-in draws no info windows. */
    private InfoWindowAdapter infoWindowAdapter;
    private boolean indoorEnabled = true;

    private boolean myLocationEnabled;
    private boolean listeningToLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            reportMyLocation(location);
        }
    };

    GoogleMap(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        /** @return true if the click was handled; false leaves the map's default (centre on it). */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        View v = view;
        int width = v == null ? 0 : v.getWidth();
        int height = v == null ? 0 : v.getHeight();
        return new Projection(camera, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        redraw.run();
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles, redraw);
        circles.add(circle);
        redraw.run();
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays, redraw);
        groundOverlays.add(overlay);
        redraw.run();
        return overlay;
    }

    /** Stand-in only: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: the circles now on the map, in the order they were added. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(circles));
    }

    /** Stand-in only: the ground overlays now on the map, in the order they were added. */
    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    /** Cancels a pending animated move, sets the camera and reports it. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition position = resolve(update);
        cancelPendingMove();
        setCamera(position);
    }

    /**
     * The target camera is worked out now; after {@code durationMs} on the main looper the camera
     * takes it, the camera listener hears of it, then {@code callback.onFinish()}. A newer camera
     * move before then calls {@code callback.onCancel()} instead and the camera stays.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        final CameraPosition position = resolve(update);
        cancelPendingMove();
        pendingCallback = callback;
        pendingMove = new Runnable() {
            @Override
            public void run() {
                pendingMove = null;
                pendingCallback = null;
                setCamera(position);
                if (callback != null) {
                    callback.onFinish();
                }
            }
        };
        mainHandler.postDelayed(pendingMove, durationMs);
    }

    private void cancelPendingMove() {
        if (pendingMove != null) {
            mainHandler.removeCallbacks(pendingMove);
            pendingMove = null;
            CancelableCallback callback = pendingCallback;
            pendingCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        redraw.run();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
    }

    private CameraPosition resolve(CameraUpdate update) {
        switch (update.kind) {
            case CameraUpdate.NEW_LAT_LNG:
                return CameraPosition.fromLatLngZoom(update.latLng, camera.zoom);
            case CameraUpdate.SCROLL_BY:
                return CameraPosition.fromLatLngZoom(
                        getProjection().fromTargetOffset(update.xPixel, update.yPixel), camera.zoom);
            default:
                return fitBounds(update.bounds, update.padding);
        }
    }

    /**
     * Centres the bounds (in Mercator space) and takes the largest zoom at which they fit into the
     * view less the map padding and {@code padding} on each side.
     */
    private CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        View v = view;
        if (v == null || v.getWidth() == 0 || v.getHeight() == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0."
                    + " Most likely, layout has not yet occurred for the map view.");
        }
        double width = Math.max(1, v.getWidth() - paddingLeft - paddingRight - 2 * padding);
        double height = Math.max(1, v.getHeight() - paddingTop - paddingBottom - 2 * padding);
        double west = Projection.worldX(bounds.southwest);
        double east = Projection.worldX(bounds.northeast);
        if (east < west) {
            east += 1;
        }
        double north = Projection.worldY(bounds.northeast);
        double south = Projection.worldY(bounds.southwest);
        double zoom0 = Projection.worldSize(0, density);
        double zoom = Math.log(Math.min(width / ((east - west) * zoom0), height / ((south - north) * zoom0))) / Math.log(2);
        float clamped = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return CameraPosition.fromLatLngZoom(Projection.toLatLng((west + east) / 2, (north + south) / 2), clamped);
    }

    /**
     * The my-location layer: while enabled (and the fragment resumed) the map listens to the GPS
     * and network providers on the main looper and reports each fix, first the newest last known
     * one, to the OnMyLocationChangeListener. Needs location permission, as the real layer does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }
    }

    void startLocationUpdates() {
        if (!myLocationEnabled || listeningToLocation) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getAllProviders();
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (providers.contains(provider)) {
                locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL_MS, 0, locationListener, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
            }
        }
        listeningToLocation = true;
        if (last != null) {
            final Location fix = last;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeningToLocation) {
                        reportMyLocation(fix);
                    }
                }
            });
        }
    }

    void stopLocationUpdates() {
        if (listeningToLocation) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
            listeningToLocation = false;
        }
    }

    private void reportMyLocation(Location location) {
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    View createView(Context viewContext) {
        view = new MapSurface(viewContext, this);
        return view;
    }

    void detachView() {
        view = null;
    }

    /**
     * A tap on the view: the topmost marker whose icon covers the point goes to the
     * OnMarkerClickListener (if there is none or it returns false, the camera centres on the
     * marker); a tap elsewhere goes to the OnMapClickListener.
     */
    void onTap(float x, float y) {
        Projection projection = getProjection();
        List<Marker> snapshot = new ArrayList<>(markers);
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            Marker marker = snapshot.get(i);
            if (marker.getIcon() == null) {
                continue;
            }
            Bitmap icon = marker.getIcon().getBitmap();
            Point p = projection.toScreenLocation(marker.getPosition());
            float left = p.x - marker.getAnchorU() * icon.getWidth();
            float top = p.y - marker.getAnchorV() * icon.getHeight();
            if (x >= left && x < left + icon.getWidth() && y >= top && y < top + icon.getHeight()) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), MARKER_CLICK_ANIMATION_MS, null);
                    marker.showInfoWindow();
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreen(x, y));
        }
    }
}
