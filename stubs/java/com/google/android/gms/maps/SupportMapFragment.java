// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps is not served on the support library): a support Fragment whose view holds no tiles, only the map's control views.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final int CONTROL_COUNT = 5;

    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    /**
     * The view is a frame holding a RelativeLayout of the map's controls: child 0 is the
     * my-location button (tag "GoogleMapMyLocationButton") and child 4 the compass (tag
     * "GoogleMapCompass").
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        RelativeLayout controls = new RelativeLayout(context);
        int size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < CONTROL_COUNT; i++) {
            controls.addView(new ImageView(context), new RelativeLayout.LayoutParams(size, size));
        }
        controls.getChildAt(0).setTag("GoogleMapMyLocationButton");
        controls.getChildAt(CONTROL_COUNT - 1).setTag("GoogleMapCompass");
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    /**
     * Calls back on the main thread once the fragment's view (and so the map) exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (map != null) {
            deliver();
        }
    }

    private void deliver() {
        final GoogleMap ready = map;
        Handler main = new Handler(Looper.getMainLooper());
        for (final OnMapReadyCallback callback : waiting) {
            main.post(() -> callback.onMapReady(ready));
        }
        waiting.clear();
    }
}
