/*
 * Keeps one shared MapAnimator that owns the route on screen, which is two polylines and the
 * animator that grows one of them. animateRoute first clears any earlier route through stopRoute,
 * then adds the full light grey line and an empty dark line. Over two seconds it extends the dark
 * line through the route's points.
 */
package com.veldelia.brite.utils.map;

import android.animation.ValueAnimator;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

/**
 * Draws the walking route: a grey line under a dark one that grows from start to end.
 */
public class MapAnimator {

    private static final long DURATION_MS = 2000;
    private static final float WIDTH = 8f;

    private static MapAnimator instance;

    private Polyline background, foreground;
    private ValueAnimator animator;

    public static MapAnimator getInstance() {
        // Created on the first call and reused after that, so stopRoute always acts on the lines
        // the last animateRoute drew.
        if (instance == null) instance = new MapAnimator();
        return instance;
    }

    /**
     * Replaces any route drawn before.
     */
    public void animateRoute(GoogleMap map, List<LatLng> route) {
        stopRoute();
        background = map.addPolyline(new PolylineOptions().addAll(route).color(Color.LTGRAY).width(WIDTH));
        foreground = map.addPolyline(new PolylineOptions().color(Color.DKGRAY).width(WIDTH));
        // The animated value runs from 0 to route.size() and is the exclusive end of subList. For
        // 10 points the frames show 0 to 10 points, and the last frame shows the whole route.
        animator = ValueAnimator.ofInt(0, route.size());
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(a -> foreground.setPoints(route.subList(0, (int) a.getAnimatedValue())));
        animator.start();
    }

    public void stopRoute() {
        if (animator != null) animator.cancel();
        if (background != null) background.remove();
        if (foreground != null) foreground.remove();
        // Cleared so that a second stopRoute does nothing.
        animator = null;
        background = null;
        foreground = null;
    }
}
