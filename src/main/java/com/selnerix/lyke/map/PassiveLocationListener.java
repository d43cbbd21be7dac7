/*
 * Receives location updates, plus a reference to the provider that delivers them.
 */
package com.selnerix.lyke.map;

import android.location.Location;

public interface PassiveLocationListener {
    void setPassiveLocationProvider(PassiveLocationProvider passiveLocationProvider);

    void onLocationChanged(Location location);
}
