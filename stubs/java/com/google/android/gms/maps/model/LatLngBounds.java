// Stand-in for com.google.android.gms.maps.model.LatLngBounds (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

/**
 * A latitude/longitude rectangle; its west edge may lie east of its east edge when it crosses
 * the 180th meridian.
 */
public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) return false;
        double west = southwest.longitude;
        double east = northeast.longitude;
        return west <= east
                ? west <= point.longitude && point.longitude <= east
                : point.longitude >= west || point.longitude <= east;
    }
}
