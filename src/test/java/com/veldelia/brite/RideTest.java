/*
 * Runs the dashboard ride flows under Robolectric against BackendStub: reserve, unlock, ride,
 * pause and end, for each kind of lock and for e-scooters. Each test opens Splash then Dashboard
 * through dashboardAt and places the rider with moveTo. It reserves by QR broadcast or the reserve
 * button, then plays the lock's side with BLE scan results, a GATT connection or lock events, and
 * asserts on dialogs, TripData and the stub's records. Shared state is the TripData singleton,
 * App.retrofit, BackendStub and the controller field. dashboardAt must run first because it sets
 * controller, and advertise waits for a scan the app has started. Tests that stop the stub restart
 * it in finally, so a failed assertion still leaves it running.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.linka.linkaapikit.module.widget.LockController;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.PaymentsActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.rental.EndRentalRequest;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.lock.BloomLock;
import com.veldelia.brite.notification.LockConnectionNotificationManager;
import com.veldelia.brite.stubs.BackendStub;
import com.veldelia.brite.views.SwipePlayButton;
import com.veldelia.brite.views.SwipeStopButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride jobs from the dashboard: reserve, connect each kind of lock, ride, pause, end; e-scooters by server command. */
public class RideTest extends AppCase {
    /**
     * ADA is marked paid before every test. The other rider's number, used once below, has no
     * card.
     */
    private static final String ADA = "+15550000001";
    /**
     * Set by dashboardAt, and used by tests that pause, resume or destroy the dashboard.
     */
    private ActivityController<DashboardActivity> controller;

    @Before
    public void freshBackendAndDevice() throws Exception {
        BackendStub.reset(); // the seed state for each test
        // With ADA paid, reservations and rentals go through in every test here.
        BackendStub.markPaid(ADA);
        // App.onCreate of a JVM's first test runs before AppCase starts the backend stand-in.
        App.retrofit = App.retrofit.newBuilder().baseUrl(BackendStub.baseUrl()).build();
        // Grants every permission the ride flows touch, so no permission prompt stops a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowChoreographer.setPaused(true); // else the app's looping Lottie animations run the clock on without end
        // Both providers are on, so the location simulated by moveTo reaches the app.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            shadowOf(locationManager()).setProviderEnabled(provider, true);
    }

    @Test
    public void linkaBikeReservedOnMapConnectedUnlockedPausedResumedAndEnded() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7105, -9.1405);
        // The wait ends only when bike 1001 is the selected one, so the reserve button below acts
        // on it.
        waitFor(() -> TripData.getInstance().getSelectedBike() != null && "1001".equals(TripData.getInstance().getSelectedBike().bike.name));
        dash.findViewById(R.id.fabReserve).performClick(); // tagged "reserve" next to the bike
        // A blank 31-byte record: for this lock, the name and MAC alone are enough for the app to
        // connect.
        advertise("C4:00:00:00:10:01", "LINKA", new byte[31]);
        click(alert("Ready to unlock"), "OK");
        waitFor(() -> shown("Unlocked 1001"));
        // Captured now, because the ride's id is checked in the heartbeats and again on the ended
        // rental.
        String rentalId = TripData.getInstance().rentalID;
        waitFor(() -> BackendStub.records("heartbeats").stream().anyMatch(h -> rentalId.equals(h.get("trip_id").getAsString())));
        // The move is 0.0018° of latitude, about 0.0018 × 111 km, so about 0.2 km, which the
        // assertion below expects.
        moveTo(38.7123, -9.1405); // 200 m
        controller.pause().resume(); // back from another app
        assertEquals("0.2 km", ((TextView) dash.findViewById(R.id.textDistance)).getText().toString());

        LockController.shutByHand("C4:00:00:00:10:01");
        // Shutting the lock mid-ride brings up the pause-or-end question.
        click(alert("Do you want to pause or end your ride?"), "Pause");
        waitFor(() -> shown("Ride paused") && TripData.getInstance().isTripPaused);
        // Completing the play swipe resumes the paused ride.
        swipePlay(dash);
        waitFor(() -> !TripData.getInstance().isTripPaused);

        LockController.shutByHand("C4:00:00:00:10:01");
        click(alert("Do you want to pause or end your ride?"), "End ride");
        waitFor(() -> shown("Ride ended. €"));
        JsonObject rental = BackendStub.records("rentals").get(0);
        // The stub stores cost in cents. It is divided by 100 and printed with two decimals in
        // Locale.US, so 150 becomes "Ride ended. €1.50".
        assertTrue(shown(String.format(Locale.US, "Ride ended. €%.2f", rental.get("cost").getAsLong() / 100.0)));
        assertEquals(rentalId, rental.get("id").getAsString());
        // The rental is closed on the stub, with end reason 20 for this flow.
        assertEquals(false, rental.get("active").getAsBoolean());
        assertEquals(20, rental.get("reason").getAsInt());
    }

    @Test
    public void qrReservationIsCancelled() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.711, -9.139);
        // The QR path reserves bike 1002 without a map tap, and the stub records exactly one
        // reservation.
        qr(dash, "BRT-1002");
        waitFor(() -> TripData.getInstance().isBikeReserved() && "1002".equals(TripData.getInstance().getSelectedBike().bike.name));
        assertEquals(1, BackendStub.records("reservations").size());
        dash.findViewById(R.id.fabCancelReservation).performClick();
        click(alert("Cancel reservation"), "Yes");
        waitFor(() -> shown("Reservation cancelled."));
        assertEquals(TripData.Status.NONE, TripData.getInstance().getTripStatus());
        // Cancelling removes the stub's reservation record as well as resetting TripData.
        assertTrue(BackendStub.records("reservations").isEmpty());
    }

    @Test
    public void reservingWithBluetoothOffAsksToTurnItOn() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7105, -9.1405);
        // Bluetooth is turned off only after the dashboard is ready, so the check runs at reserve
        // time.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dash.findViewById(R.id.fabReserve).performClick();
        Intent ask = started(dash, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Refusing the system's enable request ends in an alert, and no reservation is sent.
        shadowOf(dash).receiveResult(ask, Activity.RESULT_CANCELED, null);
        alert("needs Bluetooth to connect to the lock");
        assertTrue(BackendStub.records("reservations").isEmpty());
    }

    @Test
    public void reservingWithoutACardLeadsToTheCardsPage() throws Exception {
        DashboardActivity dash = dashboardAt("+15550000002", "Brite", 38.7105, -9.1405);
        qr(dash, "BRT-1002");
        // This alert is matched on both its title and its Cancel button text. OK leads to the
        // cards page.
        click(alert("Add a card", "Cancel"), "OK");
        // A null action takes the next activity that has a component and is not a permission
        // screen.
        Intent payments = started(dash, null);
        assertEquals(PaymentsActivity.class.getName(), payments.getComponent().getClassName());
        assertTrue(payments.getBooleanExtra("isCard", false));
    }

    @Test
    public void mechanicalLockShowsItsCodeAndRefusesToEndInANoParkingZone() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7112, -9.1391);
        qr(dash, "BRT-1002");
        waitFor(() -> TripData.getInstance().isBikeReserved());
        moveTo(38.711, -9.139); // next to the bike: its sheet opens
        TextView button = dash.findViewById(R.id.buttonEndMechanicalLock);
        // The button reads "Start rental" only once the rider is next to the reserved bike.
        waitFor(() -> button.isShown() && "Start rental".equals(button.getText().toString()));
        button.performClick();
        waitFor(() -> "End rental".equals(button.getText().toString()));
        // The mechanical lock's code is shown once the rental starts.
        assertEquals("4821", ((TextView) dash.findViewById(R.id.textCode1)).getText().toString());

        moveTo(38.715, -9.135); // the no-parking zone
        button.performClick();
        waitFor(() -> shown("The app cannot end your ride in a no-parking zone."));
        // The refused end leaves the rental active on the stub.
        assertTrue(BackendStub.records("rentals").get(0).get("active").getAsBoolean());
        moveTo(38.712, -9.139);
        button.performClick();
        waitFor(() -> shown("Ride ended."));
        // Moving out of the zone lets the same button end the ride, with reason 2.
        assertEquals(2, BackendStub.records("rentals").get(0).get("reason").getAsInt());
    }

    @Test
    public void campusRideEndsOnlyAtAStationWithItsQrCode() throws Exception {
        // A different system with its own bikes and stations, signed in as the same rider.
        DashboardActivity dash = dashboardAt(ADA, "Campus Rides", 38.7561, -9.1567);
        qr(dash, "CMP-4001");
        waitFor(() -> TripData.getInstance().isBikeReserved());
        moveTo(38.7562, -9.1568);
        TextView button = dash.findViewById(R.id.buttonEndMechanicalLock);
        waitFor(() -> button.isShown());
        button.performClick();
        waitFor(() -> "End rental".equals(button.getText().toString()));
        moveTo(38.7500, -9.1500); // on campus, away from the stations
        button.performClick();
        // On campus but not at a station, ending is refused.
        waitFor(() -> shown("The app cannot end your ride outside the area."));

        moveTo(38.7562, -9.1568); // at the Library
        button.performClick();
        // At a station the app asks for its QR code instead of ending at once.
        alert("Scan station");
        // The station code arrives on the broadcast action a scan would send.
        LocalBroadcastManager.getInstance(dash).sendBroadcast(new Intent("Goodbits.brite.MechanicalSystemCode").putExtra("data", "CMP-ST-01"));
        waitFor(() -> shown("Ride ended."));
        JsonObject rental = BackendStub.records("rentals").get(0);
        assertEquals("CMP-ST-01", rental.get("station_qr_code").getAsString());
        // The station's code is stored on the rental, and the end reason is 10.
        assertEquals(10, rental.get("reason").getAsInt());
    }

    @Test
    public void stationCheckOfflineClosesItsProgress() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Campus Rides", 38.7561, -9.1567);
        qr(dash, "CMP-4001");
        waitFor(() -> TripData.getInstance().isBikeReserved());
        moveTo(38.7562, -9.1568); // at the Library
        TextView button = dash.findViewById(R.id.buttonEndMechanicalLock);
        waitFor(() -> button.isShown());
        button.performClick();
        waitFor(() -> "End rental".equals(button.getText().toString()));
        button.performClick();
        alert("Scan station");
        // Stopped after the scan prompt is up, so only the station check meets the dead server.
        BackendStub.stop();
        try {
            LocalBroadcastManager.getInstance(dash).sendBroadcast(new Intent("Goodbits.brite.MechanicalSystemCode").putExtra("data", "CMP-ST-01"));
            alert(dash.getString(R.string.network_error));
            // Both the network error and the verify-station progress must close, leaving no
            // progress spinner open.
            waitFor(() -> !shown(dash.getString(R.string.verify_station)));
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void mechanicalBleLockStartsWhenFoundAndEndsWhenFoundAgain() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7095, -9.141);
        qr(dash, "BRT-1003");
        // This lock starts the rental as soon as a scan finds it, and its code is then shown.
        advertise("C4:00:00:00:10:03", "MBLE", new byte[31]);
        waitFor(() -> "1357".equals(((TextView) dash.findViewById(R.id.textCode1)).getText().toString()));
        dash.findViewById(R.id.buttonEndMechanicalLock).performClick(); // the lock, still advertising, is found again
        waitFor(() -> shown("Ride ended."));
        // Ending through the found lock gives reason 3.
        assertEquals(3, BackendStub.records("rentals").get(0).get("reason").getAsInt());
    }

    @Test
    public void bl10LockUnlocksWhenFound() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.709, -9.137);
        qr(dash, "BRT-1008");
        advertise("C4:00:00:00:10:08", "BL10", new byte[31]);
        // Its "Unlocked" notice may close at once: each later scan that finds the lock clears the dialog.
        waitFor(() -> TripData.getInstance().isRentalStarted() && dash.getLockUnlocked());
    }

    @Test
    public void topLockOpensReportsBluetoothFailuresAndWarnsWhenTheAppIsKilled() throws Exception {
        // The dashboard is opened inline. The TOP lock needs no advertisement here.
        qr(dashboardAt(ADA, "Brite", 38.713, -9.138), "BRT-1006");
        waitFor(() -> shown("Unlocked 1006")); // the state poll finds it open
        String rentalId = TripData.getInstance().rentalID;
        controller.get().onLockConnectionError(BloomLock.Exceptions.LOCK_NOT_CONNECTED); // the lock lost its link
        // The stub keeps a Bluetooth failure record that carries this rental's id.
        waitFor(() -> BackendStub.records("bluetooth_failures").stream().anyMatch(f -> rentalId.equals(f.get("rental_id").getAsString())));

        controller.pause().stop().destroy(); // the app is killed
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Destroying the activity during the ride posts notification 100 with the app-killed text.
        assertEquals(LockConnectionNotificationManager.APP_KILLED,
                shadowOf(notifications).getNotification(100).extras.getCharSequence("android.text").toString());
    }

    @Test
    public void omniLockStartsTheRentalWithItsAdvertisedDuration() throws Exception {
        qr(dashboardAt(ADA, "Brite", 38.7075, -9.1415), "BRT-1007");
        // A 62-byte record is used for the OMNI lock. Bytes 26 and 27 are its only other non-zero
        // bytes, and they lead to the lock_duration asserted below.
        byte[] record = new byte[62];
        record[13] = 1; // shut
        record[26] = 0x12;
        record[27] = 0x34;
        advertise("C4:00:00:00:10:07", "OMNI", record);
        waitFor(() -> shown("Unlocked 1007"));
        assertEquals("1234R000", BackendStub.records("rentals").get(0).get("lock_duration").getAsString());
    }

    @Test
    public void omniCableLockUnlocksWhenFoundShut() throws Exception {
        qr(dashboardAt(ADA, "Brite", 38.7115, -9.143), "BRT-1009");
        // Same layout as the test above, with only the shut byte set and no duration bytes.
        byte[] record = new byte[62];
        record[13] = 1;
        advertise("C4:00:00:00:10:09", "OMNI", record);
        waitFor(() -> shown("Unlocked 1009"));
    }

    @Test
    public void republicLockReadsItsPinWritesTheServerCodeAndEndsOnInstantSystems() throws Exception {
        qr(dashboardAt(ADA, "Brite", 38.712, -9.142), "BRT-1004");
        byte[] record = new byte[31];
        // Bytes 11 to 26 get the values 11 to 26, so the 16-byte slice the app reads is easy to
        // recognise.
        for (int i = 11; i < 27; i++) record[i] = (byte) i;
        // The GATT connection can only be answered after the advertisement has made the app
        // connect.
        BluetoothGatt gatt = republicConnects(advertise("C4:00:00:00:10:04", "A2B", record));

        waitFor(() -> shown("Unlocked 1004"));
        JsonObject rental = BackendStub.records("rentals").get(0);
        // Flag 0 is Base64.DEFAULT, whose output ends with a newline, so the stored code must
        // match that form exactly.
        assertEquals(Base64.encodeToString(Arrays.copyOfRange(record, 11, 27), 0), rental.get("pre_lock_code").getAsString());
        // The server code written back to the lock is 16 bytes.
        assertEquals(16, shadowOf(gatt).getLatestWrittenBytes().length);
        // The test takes no further step: the ride ends on its own, with reason 8.
        waitFor(() -> shown("Ride ended."));
        assertEquals(8, BackendStub.records("rentals").get(0).get("reason").getAsInt());
    }

    @Test
    public void republicUnlockCodeRefusedByTheServerShowsALockError() throws Exception {
        qr(dashboardAt(ADA, "Brite", 38.712, -9.142), "BRT-1004");
        BluetoothDevice device = advertise("C4:00:00:00:10:04", "A2B", new byte[31]);
        App.retrofit = App.retrofit.newBuilder().baseUrl(BackendStub.baseUrl() + "moved/").build(); // the code request gets an error status
        // Connecting after the base URL moved sends the unlock-code request where it gets an error
        // status.
        republicConnects(device);
        waitFor(() -> shown("Lock connection error."));
    }

    @Test
    public void eScooterBeepsAndIsUnlockedAndLockedByServerCommand() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7102, -9.1395);
        // Bike 2001, an e-scooter, is selected on the map before reserving.
        waitFor(() -> TripData.getInstance().getSelectedBike() != null && "2001".equals(TripData.getInstance().getSelectedBike().bike.name));
        dash.findViewById(R.id.fabReserve).performClick();
        waitFor(() -> dash.findViewById(R.id.fabVoice).isShown());
        dash.findViewById(R.id.fabVoice).performClick();
        // The voice button makes the stub mark the scooter as having beeped.
        waitFor(() -> bike("2001").has("beeps"));
        waitFor(() -> dash.findViewById(R.id.swipePlayButton).isShown());
        // A partial drag only fades the label and does not start the ride. The listener call that
        // follows does start it.
        dragALittle(dash.findViewById(R.id.swipePlayButton), dash.getString(R.string.swipe_to_start));
        swipePlay(dash);
        waitFor(() -> dash.findViewById(R.id.swipeStopButton).isShown()); // the status poll saw it unlocked
        dragALittle(dash.findViewById(R.id.swipeStopButton), dash.getString(R.string.swipe_to_end));
        // The server command has unlocked the scooter on the stub.
        assertEquals(false, bike("2001").get("locked").getAsBoolean());

        ((SwipeStopButton) dash.findViewById(R.id.swipeStopButton)).getSwipeCompleteListener().onSwipeCompleted();
        click(alert("Do you want to pause or end your ride?"), "End ride");
        waitFor(() -> shown("Ride ended."));
        // Ending the ride has the server lock the scooter again, with reason 12.
        assertEquals(true, bike("2001").get("locked").getAsBoolean());
        assertEquals(12, BackendStub.records("rentals").get(0).get("reason").getAsInt());
    }

    @Test
    public void eScooterStartOfflineIsShownOnce() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7102, -9.1395);
        qr(dash, "BRT-2001");
        waitFor(() -> dash.findViewById(R.id.swipePlayButton).isShown());
        // The stub is stopped only after the play button shows, so the swipe's start request is
        // the call that fails.
        BackendStub.stop();
        try {
            swipePlay(dash);
            alert(dash.getString(R.string.internet_error));
            // The error alert must close and not come back.
            waitFor(() -> !shown(dash.getString(R.string.internet_error)));
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void eScooterPauseAndEndOfflineAreShownAndTheirProgressCloses() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7102, -9.1395);
        // The stub is still up while the ride starts, so only the pause and end requests meet it
        // down.
        Dialog question = rideEScooterToTheQuestion(dash, "BRT-2001");
        BackendStub.stop();
        try {
            click(question, "Pause");
            alert("No internet connection");
            // Each failed step must close its own progress dialog and its error alert.
            waitFor(() -> !shown("Pausing ride") && !shown("No internet connection"));
            ((SwipeStopButton) dash.findViewById(R.id.swipeStopButton)).getSwipeCompleteListener().onSwipeCompleted();
            click(alert("Do you want to pause or end your ride?"), "End ride");
            alert("No internet connection");
            waitFor(() -> !shown("Locking e-scooter") && !shown("No internet connection"));
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void mechanicalRideEndedOfflineIsNotSentAgainAtOnce() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7112, -9.1391);
        qr(dash, "BRT-1002");
        waitFor(() -> TripData.getInstance().isBikeReserved());
        moveTo(38.711, -9.139);
        TextView button = dash.findViewById(R.id.buttonEndMechanicalLock);
        waitFor(() -> button.isShown() && "Start rental".equals(button.getText().toString()));
        button.performClick();
        waitFor(() -> "End rental".equals(button.getText().toString()));
        // A spot where ending is allowed, so the failure comes only from the stopped stub.
        moveTo(38.712, -9.139);
        BackendStub.stop();
        try {
            button.performClick();
            waitFor(() -> ShadowToast.shownToastCount() > 0); // the server error
            // Runs two seconds of main-looper time. The assertion then checks that the failed end
            // was not sent again, which would show a second toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            BackendStub.start();
        }
    }

    @Test
    public void eScooterPauseRefusedByTheServerIsShownOnce() throws Exception {
        Dialog question = rideEScooterToTheQuestion(dashboardAt(ADA, "Brite", 38.7102, -9.1395), "BRT-2001");
        EndRentalRequest end = new EndRentalRequest(); // the ride is ended elsewhere meanwhile
        end.rentalId = TripData.getInstance().rentalID;
        end.isForceEnd = true;
        // Ending the ride through the API first makes the app's pause request meet a ride the
        // server has already closed.
        call(App.retrofit.create(API.Rental.class).endRental(end));
        click(question, "Pause");
        alert("This ride has already ended");
        waitFor(() -> !shown("Pausing ride") && !shown("This ride has already ended"));
    }

    @Test
    public void cableEScooterEndsOnceItsPinIsIn() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Brite", 38.7098, -9.1402);
        click(rideEScooterToTheQuestion(dash, "BRT-2002"), "End ride");
        // The cable scooter first asks for its pin to be inserted, then confirms.
        click(alert(dash.getString(R.string.escooter_cable_insert_pin_message)), "End ride");
        Dialog confirm = alert(dash.getString(R.string.escooter_cable_confirm_insert_pin_message)); // the pin is still out
        // The stub's cable pin for scooter 2002 is now in, so the confirmation that follows
        // succeeds.
        BackendStub.setCablePin(2002, true);
        click(confirm, "OK");
        waitFor(() -> shown("Ride ended."));
        assertEquals(6, BackendStub.records("rentals").get(0).get("reason").getAsInt());
    }

    @Test
    public void harbourEScooterEndsWithAPhotoOfItParked() throws Exception {
        DashboardActivity dash = dashboardAt(ADA, "Harbour Scooters", 38.6952, -9.2003);
        click(rideEScooterToTheQuestion(dash, "HBR-5001"), "End ride");
        // The harbour system asks for a photo of the parked scooter before ending.
        click(alert(dash.getString(R.string.submit_pic)), "OK");
        Intent camera = started(dash, "android.media.action.IMAGE_CAPTURE");
        // The photo goes in the pictures directory, under the file name the camera intent's output
        // Uri ends in.
        File photo = new File(dash.getExternalFilesDir(Environment.DIRECTORY_PICTURES), ((Uri) camera.getParcelableExtra("output")).getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×30 JPEG stands where the camera would have written the photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, since the image is already in the output file.
        shadowOf(dash).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> shown("Ride ended."));
        JsonObject rental = BackendStub.records("rentals").get(0);
        // The rental names an upload key, and the stub's brite-uploads bucket holds an object
        // under that key.
        assertTrue(BackendStub.s3Object("brite-uploads", rental.get("locked_bike_image").getAsString()) != null);
        assertEquals(12, rental.get("reason").getAsInt());
    }

    // ------------------------------------------------------------------ helpers

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** The rider, signed in to system, opens the app (Splash, then Dashboard) standing at lat,lng. */
    private DashboardActivity dashboardAt(String phone, String system, double lat, double lng) throws Exception {
        // Signing in before Splash gives Splash a rider and system to load.
        signIn(phone, system);
        Activity splash = start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent next = started(splash); // Splash waits for the stand-in's answers, which come in real time
        // Opened with a controller, kept in the field for lifecycle steps.
        controller = open(DashboardActivity.class, next);
        DashboardActivity dash = controller.get();
        moveTo(lat, lng);
        // The dashboard counts as ready once the QR button has its listener and a bike is
        // selected.
        waitFor(() -> dash.findViewById(R.id.fabQR).hasOnClickListeners() && TripData.getInstance().getSelectedBike() != null);
        return dash;
    }

    private static void moveTo(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Time and elapsed realtime are set to now rather than left at zero.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation delivers the fix to the app's location listeners.
        shadowOf(locationManager()).simulateLocation(l);
        waitFor(() -> new com.google.android.gms.maps.model.LatLng(lat, lng).equals(App.preference.getLastKnownLocation())); // the app took it
    }

    /** The scanner reads a bike's QR code. */
    private static void qr(DashboardActivity dash, String code) {
        // The same broadcast action and "data" extra the scanner sends for a bike's code.
        LocalBroadcastManager.getInstance(dash).sendBroadcast(new Intent("Goodbits.brite.Barcode").putExtra("data", code));
    }

    /** The lock at mac advertises: every scan running (or the next one to start) hears it. */
    private static BluetoothDevice advertise(String mac, String name, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Precondition: the app must already be scanning, so the wait holds until a scan callback
        // is registered.
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The record bytes are parsed as a real advertisement, with a fixed signal strength of -50
        // dBm.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        // Added to the scanner, so scans the app starts later also find the lock.
        scanner.addScanResult(result);
        // The loop iterates over a copy, so a callback that stops its scan while the loop runs
        // does not disturb it.
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) callback.onScanResult(1, result);
        return device;
    }

    /** The Republic lock, pin inserted, takes the app's GATT connection. */
    private static BluetoothGatt republicConnects(BluetoothDevice device) {
        // Waits until the app has called connectGatt on this device.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(uuid("2b00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic button = new BluetoothGattCharacteristic(uuid("2b01"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        button.setValue(new byte[]{1}); // pin inserted
        service.addCharacteristic(button);
        // The writable characteristic that receives the 16-byte server code in the Republic test.
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("2b02"), BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection, after which the app discovers the service added above.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    private static UUID uuid(String shortId) {
        // Expands a 16-bit ID with the Bluetooth base UUID: "2b00" becomes
        // "00002b00-0000-1000-8000-00805f9b34fb".
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private static JsonObject bike(String id) {
        // findFirst().get() throws NoSuchElementException if the stub has no bike with that id.
        return BackendStub.records("bikes").stream().filter(b -> id.equals(b.get("id").getAsString())).findFirst().get();
    }

    /** A short drag to the right of the swipe button only starts to fade its text. */
    private static void dragALittle(ViewGroup button, String text) {
        waitFor(() -> !button.isLayoutRequested()); // laid out since it was shown
        // The label is found by its text, so it must still show that text when the drag starts.
        View label = withText(button, text, false);
        int half = button.getChildAt(1).getWidth() / 2; // of the sliding button
        // One DOWN at x 0, then MOVEs just past the slider's middle. For a 100 px slider, x is 0,
        // 60, then 70.
        for (int x : new int[]{0, half + 10, half + 20})
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, x == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, button.getHeight() / 2f, 0));
        // The alpha must be strictly between 0 and 1, meaning the fade has started but not
        // finished. The message reports the actual value.
        assertTrue(String.valueOf(label.getAlpha()), label.getAlpha() > 0 && label.getAlpha() < 1);
    }

    /**
     * Calls the button's completion listener directly, as if a full swipe had ended, without
     * sending any touches.
     */
    private static void swipePlay(DashboardActivity dash) {
        ((SwipePlayButton) dash.findViewById(R.id.swipePlayButton)).getSwipeCompleteListener().onSwipeCompleted();
    }

    /** Scans the e-scooter, swipes to start it, then swipes to stop; returns the pause-or-end question. */
    private static Dialog rideEScooterToTheQuestion(DashboardActivity dash, String code) {
        qr(dash, code);
        waitFor(() -> dash.findViewById(R.id.swipePlayButton).isShown());
        swipePlay(dash);
        waitFor(() -> dash.findViewById(R.id.swipeStopButton).isShown());
        ((SwipeStopButton) dash.findViewById(R.id.swipeStopButton)).getSwipeCompleteListener().onSwipeCompleted();
        // Returns the open pause-or-end alert, so the caller picks the answer.
        return alert("Do you want to pause or end your ride?");
    }

    /** The next activity the dashboard starts with this action (or any, for null). */
    private static Intent started(Activity activity, String action) {
        // A one-element array so the lambda can hand back the intent it found.
        Intent[] found = {null};
        waitFor(() -> {
            // Each call drains the queue, so intents that do not match are dropped, not kept for
            // later.
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (action == null ? i.getComponent() != null && !i.getComponent().getClassName().contains("Permission") : action.equals(i.getAction()))
                    return (found[0] = i) != null;
            // No match yet: returning false keeps waitFor polling.
            return false;
        });
        return found[0];
    }

    private static boolean shown(String text) {
        // Looks only at dialogs, not at the activity's own views, unlike shows in the payment
        // tests.
        return dialogWith(text) != null;
    }
}
