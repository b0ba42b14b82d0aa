// Stand-in for com.google.android.gms.maps.model.PolygonOptions (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps only points and clickable, unlike the SDK's stroke, fill and holes.
 */
public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();
    boolean clickable;

    public PolygonOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
