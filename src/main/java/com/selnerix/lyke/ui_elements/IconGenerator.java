package com.selnerix.lyke.ui_elements;

import android.content.Context;

/**
 * Renders a content view on a background into a marker icon bitmap; the maps-utils generator with
 * its own amu_* resources.
 */
public class IconGenerator extends com.google.maps.android.ui.IconGenerator {

    public IconGenerator(Context context) {
        super(context);
    }
}
