/*
 * Holds the current trip as one process-wide singleton: the chosen bike, rental and reservation
 * ids, distance, pause flags and a status that moves from NONE to TRIP_RESERVED or TRIP_STARTED.
 * Callers read and write the same instance through getInstance(), and clear() returns it to NONE
 * while also marking the user as not in rental.
 */
package com.veldelia.brite.constant;

import com.veldelia.brite.App;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.model.BloomBike;
import com.veldelia.brite.utils.DateUtils;

import org.jetbrains.annotations.Nullable;

public class TripData {

    public enum Status {
        TRIP_STARTED, TRIP_RESERVED, NONE
    }

    private BloomBike selectedBike;
    /**
     * Start time in seconds since the epoch, not milliseconds; getElapsedTime() multiplies it by
     * 1000.
     */
    private long tripStartTime;
    private Status tripStatus = Status.NONE;
    @Nullable
    public Boolean isBikeRentedByAnotherUser = false;
    public String rentalID, reservationID;
    @Nullable
    public Boolean isPauseEnabled = false;
    public double tripDistance;
    public boolean isTripPaused = false;

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final TripData ourInstance = new TripData();

    public static TripData getInstance() {
        return ourInstance;
    }

    private TripData() {
    }

    public Status getTripStatus() {
        return tripStatus;
    }

    /**
     * Returns null when no bike is selected, so callers must check before using the address.
     */
    public String getMacAddress() {
        if (getSelectedBike() == null) return null;
        return getSelectedBike().bike.macAddress;
    }


    public BloomBike getSelectedBike() {
        return selectedBike;
    }

    public void setSelectedBike(BloomBike selectedBike) {
        this.selectedBike = selectedBike;
    }

    public void setBikeReserved() {
        tripStatus = Status.TRIP_RESERVED;
    }

    /**
     * Marks the user as in rental, resets the stored distance text to empty, then starts the trip
     * at the current time truncated to whole seconds, e.g. 1234567 ms becomes 1234 s.
     */
    public void setTripStarted() {
        App.userData.setInRental(true);
        App.userData.setTripDistance("");
        setTripStarted(System.currentTimeMillis() / 1000);
    }

    /**
     * Overload for a known start time in seconds; unlike the no-argument form it leaves
     * App.userData untouched.
     */
    public void setTripStarted(long startTime) {
        tripStatus = Status.TRIP_STARTED;
        tripStartTime = startTime;
    }

    public void setTripDistance(double tripDistance) {
        this.tripDistance = tripDistance;
    }

    public boolean isRentalStarted() {
        return tripStatus == Status.TRIP_STARTED;
    }

    public boolean isBikeReserved() {
        return tripStatus == Status.TRIP_RESERVED;
    }

    public boolean isTripInitiated() {
        return tripStatus != Status.NONE;
    }

    /**
     * Resets every trip field except isBikeRentedByAnotherUser and isPauseEnabled, which keep
     * their current values.
     */
    public void clear() {
        tripStatus = Status.NONE;
        selectedBike = null;
        rentalID = null;
        reservationID = null;
        tripStartTime = 0;
        tripDistance = 0;
        App.userData.setInRental(false);
        isTripPaused = false;
    }

    public String getElapsedTime() {
        // Converts the stored seconds back to milliseconds so both arguments to the difference
        // share one unit.
        return DateUtils.INSTANCE.getDIfferenceInMinute(tripStartTime * 1000, System.currentTimeMillis());
    }

    public Bike.LockType getLockType() {
        if (selectedBike != null) {
            return selectedBike.bike.getLockType();
        }
        // Falls back to UNKNOWN when no bike is selected rather than returning null.
        return Bike.LockType.UNKNOWN;
    }
}
