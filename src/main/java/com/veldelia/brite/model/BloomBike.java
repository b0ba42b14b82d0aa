package com.veldelia.brite.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.veldelia.brite.api.bike.Bike;

/**
 * A bike as a map cluster item, with the list-selection flag of the cluster detail screen.
 */
public class BloomBike implements ClusterItem {

    public Bike bike;
    public boolean isSelected;

    public BloomBike(Bike bike) {
        this.bike = bike;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(bike.latitude, bike.longitude);
    }

    @Override
    public String getTitle() {
        return bike.name;
    }

    @Override
    public String getSnippet() {
        return bike.description;
    }
}
