/*
 * Receives location results delivered as intents, stores the latest fix in preferences and posts
 * the searching notification. IntentService queues intents and handles them one at a time on a
 * worker thread, so onHandleIntent() runs off the main thread.
 */
package com.veldelia.brite.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;
import com.veldelia.brite.App;

public class LocationUpdatesIntentService extends IntentService {

    private static final String TAG = "LocationUpdatesIntentService";

    /**
     * Incoming intents must carry exactly this action; any other action is ignored.
     */
    public static final String ACTION_PROCESS_UPDATES = "com.google.android.gms.location.sample.backgroundlocationupdates.action"
            + ".PROCESS_UPDATES";

    public LocationUpdatesIntentService() {
        // Name the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult() returns null when the intent carries no location result, and the
                // next check skips that case.
                LocationResult result = LocationResult.extractResult(intent);
                if (result != null) {

                    // Only the most recent location in the result is saved; earlier fixes are
                    // dropped.
                    App.preference.saveLocation(result.getLastLocation());
                    // A fresh helper per intent registers the channel again, which Android treats
                    // as no change when the channel already exists.
                    LocationResultHelper locationResultHelper = new LocationResultHelper(this);
                    locationResultHelper.showNotification();
                }
            }
        }
    }

}
