// Stand-in for com.google.android.gms.maps.model.Polygon (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon kept in its map's polygon list until removed.
 */
public final class Polygon {

    private final List<Polygon> map;
    private final List<LatLng> points;
    private boolean clickable;
    private float strokeWidth = 10f;
    private int strokeJointType;
    private int strokeColor = 0xff000000;
    private int fillColor;

    public Polygon(List<Polygon> map, PolygonOptions options) {
        this.map = map;
        points = new ArrayList<>(options.getPoints());
        clickable = options.clickable;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public List<LatLng> getPoints() {
        // This gives the live list, so edits change the polygon, while the real getPoints returns
        // a copy.
        return points;
    }

    public boolean isClickable() {
        return clickable;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public int getStrokeJointType() {
        return strokeJointType;
    }

    public void setStrokeJointType(int jointType) {
        strokeJointType = jointType;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }
}
