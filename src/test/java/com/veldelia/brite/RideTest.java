package com.veldelia.brite;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.linka.linkaapikit.module.widget.LockController;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.stubs.BackendStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ride jobs: reserve, connect the lock, start, unlock, pause, resume, end; e-scooters by server command. */
public class RideTest extends AppCase {
    private static final String ADA = "+15550000001";
    static DashboardActivity first;

    @Before
    public void freshBackendAndDevice() throws Exception {
        Method reset = BackendStub.class.getDeclaredMethod("reset"); // seed state for each test
        reset.setAccessible(true);
        reset.invoke(null);
        BackendStub.markPaid(ADA);
        // the first App of a run is created before AppCase starts the stand-in: point it there
        if (!App.retrofit.baseUrl().toString().equals(BackendStub.baseUrl())) App.getInstance().onCreate();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void linkaBikeReservedOnMapConnectedUnlockedPausedResumedAndEnded() throws Exception {
        DashboardActivity dash = dashboardAt(38.7105, -9.1405);
        waitFor(() -> TripData.getInstance().getSelectedBike() != null && "1001".equals(TripData.getInstance().getSelectedBike().bike.name));
        dash.findViewById(R.id.fabReserve).performClick();
        advertise("C4:00:00:00:10:01", "LINKA", new byte[31]);
        click(alert("Ready to unlock"), "OK");
        await(() -> shown("Unlocked 1001"));
        JsonObject rental = BackendStub.records("rentals").get(0);
        waitFor(() -> !BackendStub.records("heartbeats").isEmpty());

        LockController.shutByHand("C4:00:00:00:10:01");
        click(alert("Pause"), "Pause");
        waitFor(() -> TripData.getInstance().isTripPaused);
        swipePlay(dash);
        waitFor(() -> !TripData.getInstance().isTripPaused);

        LockController.shutByHand("C4:00:00:00:10:01");
        click(alert("Pause"), "End ride");
        await(() -> shown("Ride ended."));
        JsonObject ended = BackendStub.records("rentals").get(0);
        assertEquals(rental.get("id"), ended.get("id"));
        System.out.println(ended);
    }

    // ------------------------------------------------------------------ helpers

    private static void await(java.util.function.BooleanSupplier c) {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        try { waitFor(() -> { for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) { StringBuilder t = new StringBuilder(); texts(d.getWindow().getDecorView(), t); seen.add(t.toString()); } DashboardActivity d0 = DashboardActivity.Companion.getCurrentActivity(); if (d0 != null) { android.support.v4.app.Fragment f = d0.getSupportFragmentManager().findFragmentByTag("loading_dialog"); if (f != null) seen.add("F:" + f.isAdded() + ":" + (f.getView() == null ? null : ((TextView) f.getView().findViewById(R.id.loadingText)).getText()) + ":" + (((android.support.v4.app.DialogFragment) f).getDialog() == null ? "nodialog" : ((android.support.v4.app.DialogFragment) f).getDialog().isShowing() + "/" + ShadowDialog.getShownDialogs().contains(((android.support.v4.app.DialogFragment) f).getDialog()))); } return c.getAsBoolean(); });
        } catch (AssertionError e) { System.out.println("SEEN " + seen); dump(); throw e; }
    }

    private static void dump() {
        StringBuilder b = new StringBuilder("DBG trip=" + TripData.getInstance().getTripStatus() + " paused=" + TripData.getInstance().isTripPaused + "\n");
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) { b.append(" dialog:"); texts(d.getWindow().getDecorView(), b); b.append("\n"); }
        DashboardActivity d0 = DashboardActivity.Companion.getCurrentActivity();
        if (d0 != null) b.append(" unlocked=" + d0.isLockUnlocked() + " reason=" + d0.getLOCK_CONNECT_REASON() +  " unlocking=" + d0.isUnlocking() +  " same=" + (d0 == first) + " bg=" + first.isBackground + " ffr=" + first.getSupportFragmentManager().getFragments() + " bg=" + d0.isBackground + " frags=" + d0.getSupportFragmentManager().getFragments() + "\n");
        b.append(" rentals=").append(BackendStub.records("rentals")).append("\n reservations=").append(BackendStub.records("reservations"));
        List<org.robolectric.shadows.ShadowLog.LogItem> logs = org.robolectric.shadows.ShadowLog.getLogs();
        for (org.robolectric.shadows.ShadowLog.LogItem l : logs.subList(Math.max(0, logs.size() - 60), logs.size())) b.append("\n  log ").append(l.tag).append(": ").append(l.msg);
        System.out.println(b);
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.isShown()) b.append(" [").append(((TextView) v).getText()).append("]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    private static LocationManager locationManager() {
        return RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    /** The signed-in rider opens the app (Splash then Dashboard) standing at lat,lng. */
    private DashboardActivity dashboardAt(double lat, double lng) throws Exception {
        signIn(ADA, "Brite");
        android.app.Activity splash = start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        DashboardActivity dash = (DashboardActivity) start(next[0]);
        first = dash;
        moveTo(lat, lng);
        waitFor(() -> dash.findViewById(R.id.fabQR).hasOnClickListeners());
        return dash;
    }

    private static void moveTo(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
    }

    /** The lock at mac advertises: every running scan hears it. */
    private static void advertise(String mac, String name, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        waitFor(() -> !scanner.getScanCallbacks().isEmpty());
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) callback.onScanResult(1, result);
    }

    private static void qr(DashboardActivity dash, String code) {
        LocalBroadcastManager.getInstance(dash).sendBroadcast(new Intent("Goodbits.brite.Barcode").putExtra("data", code));
    }

    private static void swipePlay(DashboardActivity dash) {
        ((com.veldelia.brite.views.SwipePlayButton) dash.findViewById(R.id.swipePlayButton)).getSwipeCompleteListener().onSwipeCompeted();
    }

    /** The showing dialog with a text containing text, once there is one. */
    private static Dialog alert(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> (found[0] = dialogWith(text)) != null);
        return found[0];
    }

    private static boolean shown(String text) {
        return dialogWith(text) != null;
    }

    private static Dialog dialogWith(String text) {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null && hasText(d.getWindow().getDecorView(), text)) return d;
        }
        return null;
    }

    private static boolean hasText(View v, String text) {
        return withText(v, text, false) != null;
    }

    /** The shown view under v whose text contains text (or equals it). */
    private static View withText(View v, String text, boolean exact) {
        if (v instanceof TextView && v.isShown() && (exact ? ((TextView) v).getText().toString().equals(text) : ((TextView) v).getText().toString().contains(text))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(Dialog dialog, String button) {
        withText(dialog.getWindow().getDecorView(), button, true).performClick();
    }
}
