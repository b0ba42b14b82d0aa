/*
 * Handles location-update broadcasts: saves the newest fix to the app preferences and posts a
 * notification through LocationResultHelper for each batch.
 */
package com.veldelia.brite.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;
import com.veldelia.brite.App;

/**
 * Receives the fused location updates and stores the last fix, which the map screens observe.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (LocationUpdatesIntentService.ACTION_PROCESS_UPDATES.equals(intent.getAction())) {
            LocationResult result = LocationResult.extractResult(intent);
            // extractResult gives null when the intent carries no location result; getLastLocation
            // is the newest fix of the batch.
            if (result != null) {
                App.preference.saveLocation(result.getLastLocation());
                new LocationResultHelper(context).showNotification();
            }
        }
    }
}
