/*
 * Scans for nearby named Bluetooth devices and uploads each one's address, the last known phone
 * location, its signal strength and a lock code to the bikes location API. onStartCommand starts a
 * BLELocationService scan, and onDeviceFound keeps the first sighting per address in deviceList.
 * When the scan completes, updateBikeLocation sends the list, clears it and calls restartScan.
 * restartScan stops the service once 10 s have passed since onCreate saved the start time, and
 * starts no scan during a rental.
 */
package com.veldelia.brite.lock_old;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.veldelia.brite.App;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.locationupdate.BikeLatLng;
import com.veldelia.brite.api.locationupdate.BikeLocation;
import com.veldelia.brite.api.locationupdate.BikeLocationUpdate;
import com.veldelia.brite.utils.logger.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationUpdateService extends Service implements BLELocationService.BLEDiscoverListener {

    /**
     * Eight characters: four digits, one character from [R|O], then three digits, as in 1234R567.
     */
    public static final Pattern TOP_LOCK_DURATION_PATTERN = Pattern.compile("(\\d{4})([R|O])(\\d{3})");
    private final IBinder mBinder = new LocationUpdateService.LocalBinder();
    /**
     * Keyed by device address; it holds the first sighting of each address until an upload clears
     * it.
     */
    HashMap<String, BikeLatLng> deviceList = new HashMap<>();
    BLELocationService discoverService;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v("Service : onCreate LocationUpdateService");
        // restartScan measures its 10 s limit from this time.
        App.preference.saveScanStartTime(System.currentTimeMillis());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command builds a new scanner in place of the last one, and START_STICKY asks
        // the system to restart the service if it is killed.
        discoverService = new BLELocationService(getApplicationContext(), this);
        if (discoverService.isBluetoothenabled()) {
            discoverService.discoverDevice();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDeviceFound(String address, String name, int rssi, byte[] scanRecord) {
        // Later sightings of a known address are ignored until the list is cleared, so rssi comes
        // from the first one.
        if (deviceList.get(address) != null) return;
        Log.v("Service : device found " + address);
        boolean isOmni = false;
        // A name containing BLOOM takes the code from the scan record, any other name from the
        // name itself.
        if (name != null && name.contains("BLOOM")) {
            isOmni = true;
        }
        // Without a last known location the device is not recorded at all.
        if (App.preference.getLastKnownLocation() != null) {
            deviceList.put(address, new BikeLatLng(address, App.preference.getLastKnownLocation(), rssi, isOmni ? getOmniDuration(scanRecord) : getDurationIfLockIsTop(name)));
        }
    }

    private String getOmniDuration(byte[] scanRecord) {
        // Needs at least 46 bytes; shorter or null records give an empty code.
        if(scanRecord == null || scanRecord.length<46) return "";
        String hex  = byteArrayToHex(scanRecord);
        // Dropping 10 hex characters skips 5 bytes, so the pieces below come from record byte 13
        // (marker), bytes 7 to 12 (bike number) and bytes 26 to 27 (four hex digits); marker 01
        // with digits 0345 gives 0345R000, any other marker gives O.
        hex = hex.substring(10);
        String extension = hex.substring(16,18);
        String bikeNumber = hex.substring(4,16);
        String duration = hex.substring(42,46);
        android.util.Log.v("hex to omni",extension);
        android.util.Log.v("hex to omni",bikeNumber);
        android.util.Log.v("hex to omni",duration);
        String oDuration = duration+(extension.equals("01")?"R":"O")+"000";
        android.util.Log.v("hex to omni",oDuration);
        return oDuration;
    }

    protected String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Function to find the duration in the lock name
     *
     * @param name Lock name including Duration.
     * @return the part of the name after the first 10 characters if it matches
     * TOP_LOCK_DURATION_PATTERN, or "" if not.
     */
    private String getDurationIfLockIsTop(String name) {
        // An 18-character name whose last eight characters are 1234R567 returns 1234R567; other
        // lengths are not checked at all.
        if (name == null || name.length() != 18) {
            return "";
        }
        String nameFixed = name.substring(10);
        if (TOP_LOCK_DURATION_PATTERN.matcher(nameFixed).matches()) return name.substring(10);
        return "";
    }

    @Override
    public void onDestroy() {
        // Cleared before the stop, whose completion reaches restartScan: no new scan starts.
        BLELocationService stopping = discoverService;
        discoverService = null;
        if (stopping != null) {
            stopping.stopDiscovery();
        }
        super.onDestroy();
    }

    @Override
    public void onDiscoveryCompleted() {
        Log.v("Service : updating locations");
        updateBikeLocation();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    public void updateBikeLocation() {
        // With nothing found no request is sent and control goes straight to restartScan.
        if(deviceList.isEmpty()){
            restartScan();
            return;
        }
        API.Bikes bikeAPI = App.retrofit.create(API.Bikes.class);
        BikeLocation bikeLocation = new BikeLocation();

        List<BikeLatLng> bikeLatLngList = new ArrayList<>();
        for (Map.Entry<String, BikeLatLng> value : deviceList.entrySet()) {
            bikeLatLngList.add(value.getValue());
        }
        bikeLocation.bikeLatLngs = bikeLatLngList;
        bikeAPI.updateLocation(bikeLocation).enqueue(new Callback<BikeLocationUpdate>() {
            @Override
            public void onResponse(Call<BikeLocationUpdate> call,
                                   Response<BikeLocationUpdate> response) {
                // Cleared on failure too, so those sightings are never resent.
                deviceList.clear();
                restartScan();
            }

            @Override
            public void onFailure(Call<BikeLocationUpdate> call, Throwable t) {
                deviceList.clear();
                restartScan();
            }
        });
    }

    private void restartScan() {
        // The first completion from the 30 s scan timeout comes at least 30 s after onCreate, past
        // this limit; stopSelf does not leave the method, so the checks below still run.
        if((System.currentTimeMillis()-App.preference.getScanStartTime()) >= 10 * 1000){
            Log.v("Service : StopSelf");
            stopSelf();
        }
        // During a rental this returns before any new scan and without stopping the service.
        if(App.userData.isInRental()) return;
        if (discoverService == null) {
            stopSelf();
        } else if (discoverService.isBluetoothenabled()) {
            discoverService.discoverDevice();
        }
    }

    /**
     * Hands bound clients in the same process the service instance itself.
     */
    public class LocalBinder extends Binder {
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }

}
