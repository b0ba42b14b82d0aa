/*
 * Tests background and device work under Robolectric against BackendStub: QR codes fed to the
 * scanner as synthetic camera frames, the push message service, ride notifications, the Bluetooth
 * LE lock scan that reports a lock's location, the address lookup service, the log folder and S3
 * uploads. The per-test setup points Retrofit at the stub, grants permissions, adds a back camera
 * and turns Bluetooth on. The helpers reach the dashboard through the splash screen, deliver GPS
 * fixes and read the stub's records. Listener callbacks report results through the static fields
 * uploaded, failed and answer, which the tests read after waitFor.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.PrivateSystemActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.activity.SystemRegisterActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.rental.RentalRequest;
import com.veldelia.brite.api.system.BikeSystem;
import com.veldelia.brite.api.system.SystemRegisterRequest;
import com.veldelia.brite.constant.Constants;
import com.veldelia.brite.lock_old.LocationUpdateService;
import com.veldelia.brite.notification.LockConnectionNotificationManager;
import com.veldelia.brite.receiver.MyFirebaseMessagingService;
import com.veldelia.brite.service.FetchAddressIntentService;
import com.veldelia.brite.stubs.BackendStub;
import com.veldelia.brite.utils.s3.FileUploadS3;
import com.veldelia.brite.vision.VisionFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;


import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background and device jobs: QR scanning, push messages, notifications, lock locations, address lookup, log file, S3 upload. */
public class BackgroundTest extends AppCase {

    /**
     * Runs before each test, after the class's stub backend has started.
     */
    @Before
    public void device() {
        // App.onCreate of a JVM's first test runs before AppCase starts the backend stand-in.
        App.retrofit = App.retrofit.newBuilder().baseUrl(BackendStub.baseUrl()).build();
        // Camera, location, storage and Bluetooth permissions are all granted up front, so no test
        // runs into a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Camera id 0 is registered as back-facing, so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Bluetooth is on, so the lock scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    // --- QR scanning: a bike's code, a private system's code, a station's code

    @Test
    public void scannedBikeCodeReservesBike() throws Exception {
        signIn("+15550000001", "Brite");
        DashboardActivity dashboard = dashboard().get();
        dashboard.getWindow().getDecorView().findViewWithTag("qr").performClick();
        // The stub is expected to map the bike code "BRT-1001" to bike 1001.
        scan(dashboard, VisionFragment.TAG_SCAN_QR, "BRT-1001");
        waitFor(() -> BackendStub.records("reservations").stream().anyMatch(r -> r.get("bike").getAsInt() == 1001));
        // Reserved: the lock-location scan started on the idle dashboard is stopped.
        waitFor(() -> stopped(LocationUpdateService.class));
    }

    @Test
    public void scannerClosedWithoutCodeReservesNothing() throws Exception {
        signIn("+15550110005", "Campus Rides");
        // The user joins Campus Rides through the API before the dashboard opens.
        call(App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest("Campus Rides")));
        DashboardActivity dashboard = dashboard().get();
        dashboard.getWindow().getDecorView().findViewWithTag("qr").performClick();
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag(VisionFragment.TAG_SCAN_QR) != null);
        ((VisionFragment) dashboard.getSupportFragmentManager().findFragmentByTag(VisionFragment.TAG_SCAN_QR))
                .getDialog().findViewById(R.id.back_btn).performClick();
        // Runs three seconds of main-looper time, so any delayed closing of the scanner has time
        // to happen before the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> dashboard.getSupportFragmentManager().findFragmentByTag(VisionFragment.TAG_SCAN_QR) == null);
        // No reservation may carry this user's phone.
        assertTrue(BackendStub.records("reservations").stream().noneMatch(r -> "+15550110005".equals(str(r, "phone"))));
    }

    @Test
    public void scannedPrivateSystemCodeOpensItsRegistration() throws Exception {
        signIn("+15550110002", "Brite");
        PrivateSystemActivity screen = (PrivateSystemActivity) start(new Intent(RuntimeEnvironment.getApplication(), PrivateSystemActivity.class));
        screen.findViewById(R.id.scanPrivateSystemCode).performClick();
        // Scanning the private system code must open SystemRegisterActivity, with the Campus Rides
        // system passed in the "SYSTEM" extra.
        scan(screen, VisionFragment.TAG_SCAN_PRIVATE_SYSTEM_CODE, "CMP042");
        Intent next = started(screen);
        assertEquals(SystemRegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Campus Rides", ((BikeSystem) next.getSerializableExtra("SYSTEM")).name);
    }

    @Test
    public void scannedStationCodeEndsRide() throws Exception {
        ride("+15550110003", "4001");
        DashboardActivity dashboard = dashboard().get();
        // The fix is needed before End; the confirmation dialog's OK then opens the station
        // scanner.
        fix(38.7562, -9.1568);
        dashboard.findViewById(R.id.buttonEndMechanicalLock).performClick();
        click(ShadowDialog.getLatestDialog(), dashboard.getString(R.string.str_ok));
        scan(dashboard, VisionFragment.TAG_SCAN_MECHANICAL_SYSTEM_CODE, "CMP-ST-01");
        // The rental must record the scanned station code and no longer be active.
        waitFor(() -> BackendStub.records("rentals").stream().anyMatch(r ->
                "CMP-ST-01".equals(str(r, "station_qr_code")) && !r.get("active").getAsBoolean()));
    }

    // --- push messages

    @Test
    public void pushMessageShowsNotificationUntilAppOpens() throws Exception {
        // A MESSAGING_EVENT intent with the gcm.notification title and body extras is delivered to
        // the service as a notification message.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("gcm.notification.title", "Bikes nearby").putExtra("gcm.notification.body", "Five bikes wait at Rossio"))
                .create().startCommand(0, 1);
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Bikes nearby", shadowOf(shown).getContentTitle());
        assertEquals("Five bikes wait at Rossio", shadowOf(shown).getContentText());
        // Opening the app from the splash screen is expected to clear every posted notification.
        start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newPushTokenIsSentToServer() {
        signIn("+15550000002", "Brite");
        // The Firebase token is passed to onNewToken by hand; the test then waits until a user
        // record stores it as device_token.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken(token);
        waitFor(() -> BackendStub.records("users").stream().anyMatch(u -> token.equals(str(u, "device_token"))));
    }

    // --- notifications

    @Test
    public void rideNotificationsFollowDashboard() throws Exception {
        ride("+15550110004", "4002");
        ActivityController<DashboardActivity> dashboard = dashboard();
        fix(38.7560, -9.1570);
        // While the dashboard has a ride, notification 0 shows the nearby-asset search.
        assertEquals("Searching nearby assets", shadowOf(notification(0)).getContentText());
        // Destroying the dashboard must remove notification 0 and post notification 100 with the
        // APP_KILLED text.
        dashboard.pause().stop().destroy();
        assertNull(notification(0));
        assertEquals(LockConnectionNotificationManager.APP_KILLED, shadowOf(notification(100)).getContentText());
    }

    // --- crowd-sourced lock locations

    @Test
    public void lockSeenNearIdleDashboardGetsPhonesLocation() throws Exception {
        signIn("+15550000002", "Brite");
        dashboard();
        Intent scan = null;
        // Drains the queue of started services, keeping the last LocationUpdateService intent; the
        // scan itself is then run by hand.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (LocationUpdateService.class.getName().equals(i.getComponent().getClassName())) scan = i;
        Robolectric.buildService(LocationUpdateService.class, scan).create().startCommand(0, 1);
        fix(38.7123, -9.1387);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice lock = adapter.getRemoteDevice("C4:00:00:00:10:06");
        shadowOf(lock).setName("TOPLOCK0011234R567");
        // Feeds the lock to the one LE scan callback that is registered, with an RSSI of -61 and
        // an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(lock, -61, new byte[0]);
        // Thirty seconds of main-looper time let the service's delayed work run before the result
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The coordinates are compared exactly, so the stub must store the phone's fix unchanged
        // on bike 1006.
        waitFor(() -> BackendStub.records("bikes").stream().anyMatch(b -> "1006".equals(str(b, "name"))
                && b.get("latitude").getAsDouble() == 38.7123 && b.get("longitude").getAsDouble() == -9.1387));
    }

    @Test
    public void lockScanStopsForGoodWhenItsServiceIsDestroyed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Create, start and destroy in one chain; afterwards no LE scan callback may remain
        // registered.
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1).destroy();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    // --- address lookup

    @Test
    @Config(shadows = AddressBook.class)
    public void addressFoundForPoint() {
        // AddressBook answers only near the one point it knows, so this point resolves and the one
        // in the next test does not.
        assertEquals(Constants.AddressIntent.SUCCESS_RESULT, lookUp(new LatLng(38.7139, -9.1394)));
        // The result joins the address's lines with a newline.
        assertEquals("Praça Dom Pedro IV\n1100-200 Lisboa", answer.getString(Constants.AddressIntent.RESULT_DATA_KEY));
    }

    @Test
    @Config(shadows = AddressBook.class)
    public void pointOutsideAddressBookIsReported() {
        assertEquals(Constants.AddressIntent.FAILURE_RESULT, lookUp(new LatLng(38.75, -9.15)));
    }

    @Test
    public void noAddressForPointIsReported() {
        // Without the AddressBook shadow, the lookup is expected to fail and report the
        // no_address_found text.
        assertEquals(Constants.AddressIntent.FAILURE_RESULT, lookUp(new LatLng(38.7139, -9.1394)));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_address_found), answer.getString(Constants.AddressIntent.RESULT_DATA_KEY));
    }

    // --- log file

    @Test
    public void logFolderIsMadeOnceStorageMayBeWritten() {
        // Storage is mounted and Android/data exists, so only the missing write permission keeps
        // the log folder from being made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/com.veldelia.brite/log");
        AppLogFileCreator.Companion.createLog(RuntimeEnvironment.getApplication());
        assertTrue(!log.exists());
        // The folder must appear after the grant and one second of main-looper time, without
        // createLog being called again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(log.isDirectory());
    }

    // --- S3 upload

    @Test
    public void uploadedFileIsStoredInBucket() throws Exception {
        byte[] photo = upload("photo.jpg");
        waitFor(() -> uploaded != null);
        // The stored name is the "dev1" prefix, a dash, digits and the file's extension; a name
        // without an extension gets no dot.
        assertTrue(uploaded.matches("dev1-\\d+\\.jpg"));
        assertArrayEquals(photo, BackendStub.s3Object("brite-uploads", uploaded));
    }

    @Test
    public void fileWithoutExtensionIsStored() throws Exception {
        upload("photo");
        waitFor(() -> uploaded != null);
        assertTrue(uploaded.matches("dev1-\\d+"));
    }

    @Test
    public void uploadOfflineTellsUserAndFails() throws Exception {
        // With no active network, the upload must show the "No network access" toast, call
        // onUploadFailed and never report a name.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        upload("photo.jpg");
        waitFor(() -> failed);
        assertEquals("No network access", ShadowToast.getTextOfLatestToast());
        assertNull(uploaded);
    }

    // --- helpers

    private static String uploaded;
    /**
     * Written by the upload listener and by lookUp's receiver and read by the tests; upload resets
     * the first two, while answer is only overwritten.
     */
    private static boolean failed;
    private static Bundle answer;

    private static byte[] upload(String name) throws Exception {
        uploaded = null;
        failed = false;
        signIn("+15550000002", "Brite");
        // Clearing App.creds forces a fresh fetch from the current class's backend.
        App.creds = null;
        App.fetchCreds();
        waitFor(() -> App.creds != null);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        byte[] bytes = "a photo of a bike".getBytes();
        Files.write(file.toPath(), bytes);
        // The listener stores its callbacks' results in the static fields; "dev1" becomes the
        // prefix of the stored name.
        new FileUploadS3(RuntimeEnvironment.getApplication(), new FileUploadS3.FileUploadListener() {
            public void onUploadCompleted(String fileName) { uploaded = fileName; }
            public void onProgressUpdate(int percentProgress) { }
            public void onUploadFailed() { failed = true; }
        }, "dev1").execute(file.getPath());
        return bytes;
    }

    private static int lookUp(LatLng point) {
        // -1 marks "no answer yet", so the wait relies on neither result code being -1.
        int[] code = {-1};
        // With a null handler, ResultReceiver calls onReceiveResult on the thread that sends the
        // result.
        FetchAddressIntentService.searchForAddress(RuntimeEnvironment.getApplication(), new ResultReceiver(null) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer = resultData;
                code[0] = resultCode;
            }
        }, point);
        // searchForAddress only records a service start, so the service is built from that
        // recorded intent and run here.
        Robolectric.buildService(FetchAddressIntentService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    /** The address book of the geocoder: one street address in Lisbon's centre. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Praça Dom Pedro IV");
            address.setAddressLine(1, "1100-200 Lisboa");
            // The address is returned only within 0.001° of 38.7139, -9.1394 in both axes
            // (longitude is negative, hence the +), and null elsewhere: 38.75, -9.15 is 0.036° off
            // in latitude, so it gets null.
            return Math.abs(latitude - 38.7139) < 0.001 && Math.abs(longitude + 9.1394) < 0.001
                    ? Collections.singletonList(address) : null;
        }
    }

    /** A signed-in user who joined Campus Rides and rides one of its bikes. */
    private static void ride(String phone, String bike) throws Exception {
        signIn(phone, "Campus Rides");
        // Joins Campus Rides and starts a ride on the bike through the API, both asserted to
        // succeed, before any screen opens.
        call(App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest("Campus Rides")));
        RentalRequest ride = new RentalRequest();
        ride.bikeId = bike;
        call(App.retrofit.create(API.Rental.class).startRental(ride));
    }

    /** The dashboard of the signed-in user, opened by the splash screen, with location on, once ready. */
    private static ActivityController<DashboardActivity> dashboard() throws Exception {
        ShadowLocationManager location = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Turns the secure location mode to high accuracy, along with both providers, so the app
        // treats location as on.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // The splash screen chooses the next activity; that intent is opened through AppCase.open,
        // so it is closed after the test.
        Intent opened = started(start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)));
        ActivityController<DashboardActivity> dashboard = open(DashboardActivity.class, opened);
        // The QR button's click listener is used as the sign that the dashboard is ready.
        waitFor(() -> shadowOf((View) dashboard.get().findViewById(R.id.fabQR)).getOnClickListener() != null);
        return dashboard;
    }

    /** A GPS fix, delivered as the fused location client gets it. */
    private static void fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // LatLng compares both values, so this waits until the app has stored exactly this point.
        waitFor(() -> new LatLng(lat, lng).equals(App.preference.getLastKnownLocation()));
    }

    /** Shows the scanner's camera a frame holding a QR code of text, once the app has opened the scanner with the tag. */
    private static void scan(FragmentActivity activity, String tag, String text) throws Exception {
        // Waits for the app to show the scanner under the tag, then looks it up.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        VisionFragment scanner = (VisionFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The preview container's first child is the SurfaceView the camera draws into.
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.getDialog().findViewById(R.id.preview)).getChildAt(0);
        // The callback list is copied, so a callback that changes the holder's list cannot disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        // field looks only at fields declared by the owner's own class, not at its superclasses.
        Camera camera = (Camera) field(field(scanner, "mCameraSource"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn as a square as tall as the frame.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // An NV21 frame is a width×height luma plane followed by half as many chroma bytes; a
        // 640×480 preview would take 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Chroma 128 keeps the frame grey.
        Arrays.fill(nv21, (byte) 128);
        // The luma plane gets 0 for dark modules and 255 elsewhere, including the columns to the
        // right of the square code.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
        // Delivers the frame to the camera's preview callback, as a real preview frame would
        // arrive.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Returns null for a missing or JSON-null field, so the equals checks on it just fail instead
     * of throwing.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Returns null when no notification has this id, which the ride notification test relies on.
     */
    private static Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /**
     * Consumes the stopped-service queue, so a later call only sees services stopped after this
     * one; it returns true at the first match.
     */
    private static boolean stopped(Class<?> service) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }
}
