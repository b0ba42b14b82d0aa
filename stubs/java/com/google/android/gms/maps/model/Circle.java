// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps is not served on the support library).
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle kept in its map's circle list until removed; radius in metres.
 */
public final class Circle {

    private final List<Circle> map;
    private LatLng center;
    private double radius;
    private float zIndex;
    private float strokeWidth = 10f;
    private int strokeColor = 0xff000000;
    private int fillColor;
    private boolean clickable;

    public Circle(List<Circle> map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        zIndex = options.zIndex;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    /**
     * The z-index and stroke width set here cannot be read back in this stub, unlike the real
     * Circle, which has getZIndex and getStrokeWidth.
     */
    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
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

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
