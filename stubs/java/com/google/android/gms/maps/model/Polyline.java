// Stand-in for com.google.android.gms.maps.model.Polyline (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line kept in its map's polyline list until removed.
 */
public final class Polyline {

    private final List<Polyline> map;
    private List<LatLng> points;
    private int color;
    private float width;
    private float zIndex;

    /**
     * Unlike the Maps SDK, which draws the line on the map, this stub only adds it to the given
     * list, and remove() takes it out.
     */
    public Polyline(List<Polyline> map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
