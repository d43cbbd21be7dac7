/*
 * Registration contract through which listeners subscribe to and unsubscribe from location
 * updates.
 */
package com.selnerix.lyke.map;

public interface PassiveLocationProvider {
    void addPassiveLocationListener(PassiveLocationListener passiveLocationListener);

    void removePassiveLocationListener(PassiveLocationListener passiveLocationListener);
}
