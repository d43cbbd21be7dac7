// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one GoogleMap in a plain view (no tiles). The map is made with the first view and kept
 * for the fragment's life, so a retained fragment keeps its markers and overlays across views.
 */
public class MapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap(inflater.getContext().getApplicationContext());
        }
        return map.createView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            postReady(callback);
        }
        pendingCallbacks.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.startLocationUpdates();
    }

    @Override
    public void onPause() {
        map.stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        map.detachView();
        super.onDestroyView();
    }

    /**
     * The callback runs on the main looper once the fragment's view exists, in the order of the
     * calls.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            pendingCallbacks.add(callback);
        } else {
            postReady(callback);
        }
    }

    /** The map, or null before the first view. */
    public final GoogleMap getMap() {
        return map;
    }

    private void postReady(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
