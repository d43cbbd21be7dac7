package com.selnerix.lyke.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selnerix.lyke.R;

/**
 * Info window that shows nothing: an empty, transparent view. Showing it only keeps the selected
 * marker drawn above the others.
 */
public class FakeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View window;

    public FakeInfoWindowAdapter(Context context) {
        window = LayoutInflater.from(context).inflate(R.layout.layout_fake_info_window, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return window;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
