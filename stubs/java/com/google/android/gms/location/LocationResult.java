// Stand-in for com.google.android.gms.location.LocationResult (play-services-location needs Google Play services): reads the fixes LocationManager puts in a PendingIntent's intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /**
     * The batch of fixes (oldest first) in an intent sent by LocationManager, or null when the
     * intent holds none (for example a provider enabled/disabled notice).
     */
    public static LocationResult extractResult(Intent intent) {
        Parcelable[] batch = intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS);
        if (batch != null && batch.length > 0) {
            List<Location> locations = new ArrayList<>();
            for (Parcelable location : batch) {
                locations.add((Location) location);
            }
            return new LocationResult(locations);
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : new LocationResult(Collections.singletonList(location));
    }

    public List<Location> getLocations() {
        return locations;
    }

    /** The newest fix. */
    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
