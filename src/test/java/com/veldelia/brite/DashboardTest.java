/*
 * Robolectric tests of the dashboard map screen, each run as a signed-in rider against a local
 * backend reset after every test. open() grants permissions, turns on GPS, network and Bluetooth,
 * then goes from the splash screen to the dashboard and waits for the map and guide info. ride()
 * books or starts a rental through the same Retrofit API the app uses, and moveTo() feeds GPS
 * fixes that the tests then watch for in views, markers, camera, dialogs and stored preferences.
 * The field map is filled by open() and read by markerAt() and the map assertions, so open() must
 * run before either.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.GuideScreenDialogFragment;
import com.veldelia.brite.activity.HistoryActivity;
import com.veldelia.brite.activity.PaymentsActivity;
import com.veldelia.brite.activity.PrivateSystemActivity;
import com.veldelia.brite.activity.ProfileActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.adapters.ClusterDetailAdapter;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.rental.RentalRequest;
import com.veldelia.brite.api.reservation.ReservationRequest;
import com.veldelia.brite.fragments.AssetGuideScreenDialogFragment;
import com.veldelia.brite.location.LocationRequestHelper;
import com.veldelia.brite.location.LocationUpdatesIntentService;
import com.veldelia.brite.stubs.BackendStub;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.time.Duration;
import java.util.StringJoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map home (issue 7), opened as Splash opens it for a signed-in user with a chosen system. */
public class DashboardTest extends AppCase {
    /**
     * ADA is the account most tests sign in with; CY is the one the tests use for a rider with no
     * card on file, and the one signed into the scooter system.
     */
    private static final String ADA = "+15550000001", CY = "+15550000002";

    /**
     * Set from getMapAsync's callback inside open(), so it stays null until open() has waited for
     * it; each test instance gets its own.
     */
    private GoogleMap map;

    /** Loads this class (and so starts the backend stand-in) before the first App is created. */
    @BeforeClass
    public static void backendFirst() {
    }

    /** Every test starts from the seed data. */
    @After
    public void freshBackend() throws IOException {
        // Restarting wipes reservations and rentals that ride() made, so a bike booked in one test
        // is free again in the next.
        BackendStub.stop();
        BackendStub.start();
    }

    /**
     * The order matters: permissions, providers and Bluetooth are set before the splash starts, so
     * the dashboard sees them on its first check.
     */
    private DashboardActivity open() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Without these grants the dashboard would ask for permissions instead of starting
        // location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As launch(), without following the dashboard's own permission request (an intent with no class)
        Activity splash = start(new Intent(app, SplashActivity.class));
        // The intent the splash started is replayed by hand, since Robolectric does not follow it
        // on its own.
        Intent next = started(splash);
        DashboardActivity dashboard = (DashboardActivity) start(next);
        ((SupportMapFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Both conditions are needed; tests read markers and guide fragments straight after open()
        // returns.
        waitFor(() -> map != null && dashboard.getGuideInfo() != null);
        while (shadowOf(dashboard).getNextStartedActivity() != null) ;
        return dashboard;
    }

    /** Reserves the bike and starts the ride, as the rider did before opening the app. */
    private static void ride(int bike, boolean start) throws IOException {
        ReservationRequest reservation = new ReservationRequest();
        reservation.bikeId = bike;
        // Each call is asserted successful so a failed booking stops the test here, not later in a
        // confusing UI check.
        assertTrue(App.retrofit.create(API.Bikes.class).reserveBike(reservation).execute().isSuccessful());
        // With start false the bike stays only reserved, which is the state the get-me-there test
        // needs.
        if (!start) return;
        RentalRequest rental = new RentalRequest();
        rental.bikeId = String.valueOf(bike);
        rental.lat = "38.71";
        rental.lng = "-9.14";
        assertTrue(App.retrofit.create(API.Rental.class).startRental(rental).execute().isSuccessful());
    }

    /** The device reports a GPS fix. */
    private static void moveTo(double lat, double lng, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        // A fresh timestamp keeps the fix current rather than an epoch-zero reading.
        location.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to listeners registered on the shadowed manager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    /**
     * Looks up a TextView in the whole activity; the overload taking a View searches inside one
     * card or list row.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * LatLng equality is exact, so the position must match the fix or seed data to the last digit;
     * returns null when no marker is there, which waitFor loops treat as not yet.
     */
    private Marker markerAt(LatLng position) {
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(position)).findFirst().orElse(null);
    }

    /** The state keys of the asset guides on screen, or null. */
    private static String guide(DashboardActivity dashboard) {
        // States are joined with commas, so two guides showing at once read as "a,b" rather than
        // one key.
        StringJoiner states = new StringJoiner(",");
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssetGuideScreenDialogFragment) states.add(((AssetGuideScreenDialogFragment) f).getGuides().state);
        }
        // An empty joiner means no asset guide fragment is attached, reported as null.
        return states.length() == 0 ? null : states.toString();
    }

    /** The alert on screen with this title, or null. */
    private static Dialog alert(String title) {
        // getShownDialogs keeps dialogs that were later dismissed, hence the isShowing check.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView t = dialog.findViewById(R.id.txt_title);
            // contentEquals compares against the CharSequence from getText without needing a
            // String.
            if (dialog.isShowing() && t != null && title.contentEquals(t.getText())) return dialog;
        }
        return null;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void runtimeCredentialsAreFetched() throws Exception {
        signIn(ADA, "Brite");
        App.creds = null;
        open();
        assertEquals("brite-uploads", App.creds.getBucket());
        assertEquals("AIzaStandInMapsKey", App.creds.getPlaces_key());
    }

    @Test
    public void locationUpdatesReachTheMap() throws Exception {
        signIn(ADA, "Brite");
        open();
        // Checks both the stored requesting flag and that the update service was started with the
        // process-updates action.
        assertTrue(LocationRequestHelper.getRequesting(RuntimeEnvironment.getApplication()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(s -> s.getComponent().getClassName()
                .equals(LocationUpdatesIntentService.class.getName()) && LocationUpdatesIntentService.ACTION_PROCESS_UPDATES.equals(s.getAction())));
        moveTo(38.7100, -9.1400, 0);
        waitFor(() -> markerAt(new LatLng(38.7100, -9.1400)) != null);
        // The same fix is also written to preferences as the last known location.
        assertEquals(new LatLng(38.7100, -9.1400), App.preference.getLastKnownLocation());
    }

    @Test
    public void cameraFollowsMyLocationUntilTheMapIsPanned() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        moveTo(38.7105, -9.1404, 0);
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(38.7105, -9.1404)));
        assertEquals(15f, map.getCameraPosition().zoom, 0);
        map.moveCameraByGesture(new CameraPosition(new LatLng(38.7000, -9.1500), 15, 0, 0));
        waitFor(() -> shown(dashboard, R.id.fabLocation));
        moveTo(38.7106, -9.1404, 0);
        waitFor(() -> markerAt(new LatLng(38.7106, -9.1404)) != null);
        assertEquals(new LatLng(38.7000, -9.1500), map.getCameraPosition().target);
        dashboard.findViewById(R.id.fabLocation).performClick();
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(38.7106, -9.1404)));
    }

    @Test
    public void tripShowsSpeedAndDistance() throws Exception {
        signIn(ADA, "Brite");
        ride(2001, true);
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 5);
        waitFor(() -> "18.0".equals(text(dashboard, R.id.textSpeed)));
        assertEquals("KPH", text(dashboard, R.id.textSpeedUnit));
        // During a ride the camera is expected to close in to zoom 17 with an 80 degree tilt.
        waitFor(() -> map.getCameraPosition().zoom == 17f && map.getCameraPosition().tilt == 80f);
        moveTo(38.7250, -9.1400, 5);
        waitFor(() -> "2 km".equals(text(dashboard, R.id.textDistance)));
    }

    @Test
    public void tripDistanceGoesOnFromTheSavedFigure() throws Exception {
        signIn(ADA, "Brite");
        ride(2001, true);
        // Stored before open() so the dashboard picks it up when it restores the trip.
        App.userData.setTripDistance("0.5 km"); // shown before the app was closed
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 5);
        waitFor(() -> "18.0".equals(text(dashboard, R.id.textSpeed)));
        moveTo(38.7109, -9.1400, 5);
        waitFor(() -> "0.6 km".equals(text(dashboard, R.id.textDistance)));
    }

    @Test
    public void closedMapStopsItsSpeedTimer() throws Exception {
        signIn(ADA, "Brite");
        open();
        moveTo(38.7100, -9.1400, 0);
        waitFor(() -> markerAt(new LatLng(38.7100, -9.1400)) != null);
        closeApp();
        App.preference.setUserSpeed(5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(5f, App.preference.getUserSpeed(), 0);
    }

    @Test
    public void walkingDistanceUnderAMileKeepsItsTenths() throws Exception {
        // This system shows distances in miles, and under a mile one decimal place is kept.
        signIn(ADA, "Campus Rides");
        DashboardActivity dashboard = open();
        moveTo(38.7600, -9.1568, 0);
        waitFor(() -> "0.3 mi".equals(text(dashboard, R.id.textDistance)));
    }

    @Test
    public void nearestBikeIsSelectedWithItsWalkingRoute() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 0);
        waitFor(() -> "2002".equals(text(dashboard, R.id.textBikeNumber)));
        assertEquals("E-scooter", text(dashboard, R.id.txtAsset));
        assertEquals(100f, markerAt(new LatLng(38.7098, -9.1402)).getZIndex(), 0);
        waitFor(() -> "28 m".equals(text(dashboard, R.id.textDistance)) && map.getPolylines().size() == 2);
        assertEquals("1 min", text(dashboard, R.id.textDuration));
        assertNotNull(markerAt(new LatLng(38.7075, -9.1415)));
    }

    @Test
    @Config(shadows = BackgroundTest.AddressBook.class) // no place names for the bikes
    public void clusterOpensItsBikesWithWalkingDistances() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 0);
        waitFor(() -> "2002".equals(text(dashboard, R.id.textBikeNumber)));
        // Zooming out to 12 makes nearby bikes group into clusters.
        map.moveCameraByGesture(new CameraPosition(new LatLng(38.7100, -9.1400), 12, 0, 0));
        RecyclerView list = dashboard.findViewById(R.id.clusterItemsList);
        // clickMarker runs inside the wait, so markers are clicked again on each pass until one
        // opens a list of more than one bike.
        waitFor(() -> map.getMarkers().stream().anyMatch(m -> map.clickMarker(m) && list.getAdapter().getItemCount() > 1));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(dashboard.findViewById(R.id.clusterDetailSheet));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // Row 1 is used because it must exist once more than one bike is listed, and its distance
        // ends in metres.
        waitFor(() -> list.getChildCount() > 1 && text(list.getChildAt(1), R.id.textDistance).endsWith(" m"));
        // An empty cluster must clear the list and leave no selected item behind.
        dashboard.showClusterDetailScreen(new StaticCluster<>(new LatLng(38.7100, -9.1400))); // then one with no bikes
        waitFor(() -> list.getChildCount() == 0);
        assertNull(((ClusterDetailAdapter) list.getAdapter()).getSelectedItem());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void stationsAreDrawnWhereTheSystemHasThem() throws Exception {
        signIn(ADA, "Campus Rides");
        open();
        moveTo(38.7560, -9.1570, 0);
        // At least two polygons and two markers are expected once the fix is near the stations.
        waitFor(() -> map.getPolygons().size() >= 2);
        assertTrue(map.getMarkers().size() >= 2);
    }

    @Test
    public void zonesWarnDuringTheRide() throws Exception {
        signIn(ADA, "Brite");
        ride(2001, true);
        DashboardActivity dashboard = open();
        // Three zone polygons are drawn before any fix during a ride.
        assertEquals(3, map.getPolygons().size());
        // Each fix lands in a different zone; the guide's state key and the speed caption change
        // with it, ending with a warning for leaving the service area.
        moveTo(38.7150, -9.1350, 0);
        waitFor(() -> "entering_no_parking".equals(guide(dashboard)));
        assertEquals(string(R.string.no_parking_area), text(dashboard, R.id.txt_speed));
        moveTo(38.7050, -9.1450, 0);
        waitFor(() -> "entering_control_zone".equals(guide(dashboard)));
        assertEquals(string(R.string.low_speed_area), text(dashboard, R.id.txt_speed));
        moveTo(38.7500, -9.1400, 0);
        waitFor(() -> "leaving_service_area".equals(guide(dashboard)));
    }

    @Test
    public void getMeThereOpensWalkingDirectionsToTheReservedBike() throws Exception {
        signIn(ADA, "Brite");
        ride(1002, false);
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 0);
        // The button shows only with a reservation and a known position.
        waitFor(() -> shown(dashboard, R.id.buttonGetMeThere));
        dashboard.findViewById(R.id.buttonGetMeThere).performClick();
        Intent maps = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // The walking directions intent ends with the reserved bike's coordinates as the
        // destination.
        assertTrue(maps.getDataString().endsWith("travelmode=walking&api=1&destination=38.711,-9.139"));
    }

    @Test
    public void descriptionCardShowsTheRiddenBike() throws Exception {
        signIn(ADA, "Brite");
        ride(2001, true);
        DashboardActivity dashboard = open();
        waitFor(() -> shown(dashboard, R.id.descriptionView));
        View card = dashboard.findViewById(R.id.descriptionView);
        assertEquals("2001", text(card, R.id.textBikeNumber));
        assertEquals("Unlocked by the server.", text(card, R.id.textBikeDescription));
        // Tapping the description button hides the card again.
        dashboard.findViewById(R.id.fabDescriptionEscooter).performClick();
        assertFalse(shown(dashboard, R.id.descriptionView));
    }

    @Test
    public void adsNearTheRideAreShown() throws Exception {
        signIn(ADA, "Brite");
        ride(2001, true);
        DashboardActivity dashboard = open();
        moveTo(38.7100, -9.1400, 0);
        ViewPager ads = dashboard.findViewById(R.id.cardPager);
        // The pager must be visible and hold exactly one ad card.
        waitFor(() -> shown(dashboard, R.id.cardPager) && ads.getChildCount() == 1);
        assertEquals("Café Aurora", text(ads.getChildAt(0), R.id.textAdName));
        assertEquals("0.1 km " + string(R.string.text_away), text(ads.getChildAt(0), R.id.textAdDistance));
    }

    @Test
    public void drawerHeaderAndMenuOpenTheirScreens() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        View footer = ((NavigationView) dashboard.findViewById(R.id.nav_view_footer)).getHeaderView(0);
        assertEquals("VER : 1.0.5", text(footer, R.id.textAppVersion));
        footer.findViewById(R.id.ic_fb).performClick();
        assertEquals("https://facebook.example/brite", shadowOf(dashboard).getNextStartedActivity().getDataString());
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_payments_plans).isVisible());
        // items and screens are matched by index, so both arrays must keep the same length and
        // order.
        int[] items = {R.id.nav_profile, R.id.nav_rentals, R.id.nav_payments_plans};
        Class<?>[] screens = {ProfileActivity.class, HistoryActivity.class, PaymentsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the menu handler as a tap would, and each started
            // intent is read in turn.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void riderWithoutCardIsAskedToAddOne() throws Exception {
        signIn(CY, "Brite");
        DashboardActivity dashboard = open();
        waitFor(() -> alert(string(R.string.add_a_card)) != null);
        // The positive button opens payments with isCard set to true.
        alert(string(R.string.add_a_card)).findViewById(R.id.txt_positive).performClick();
        Intent payments = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(PaymentsActivity.class.getName(), payments.getComponent().getClassName());
        assertTrue(payments.getBooleanExtra("isCard", false));
    }

    @Test
    public void bikeCardShowsThePlanPrice() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        moveTo(38.7105, -9.1405, 0);
        waitFor(() -> "1001".equals(text(dashboard, R.id.textBikeNumber)));
        assertEquals("€0.50 /15 min", text(dashboard, R.id.txtPlanBike));
    }

    @Test
    public void escooterNeedsADrivingLicence() throws Exception {
        signIn(CY, "Harbour Scooters");
        DashboardActivity dashboard = open();
        moveTo(38.6952, -9.2003, 0);
        waitFor(() -> "5001".equals(text(dashboard, R.id.textBikeNumber)));
        // Reserving an e-scooter first shows the driving licence alert whose message is the text
        // in userData.
        dashboard.findViewById(R.id.fabReserve).performClick();
        Dialog licence = alert(string(R.string.driving_licence));
        assertEquals(App.userData.getRide_escooter_message(), ((TextView) licence.findViewById(R.id.txt_message)).getText().toString());
        // Confirming sends the rider to the profile screen to add a licence.
        licence.findViewById(R.id.txt_positive).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void assetGuideShowsOnceAndFromHelp() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        waitFor(() -> "initial".equals(guide(dashboard)));
        AssetGuideScreenDialogFragment shown = null;
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) {
            if (f instanceof AssetGuideScreenDialogFragment) shown = (AssetGuideScreenDialogFragment) f;
        }
        shown.getView().findViewById(R.id.got_it).performClick();
        waitFor(() -> guide(dashboard) == null);
        assertTrue(App.userData.isGuideShown());
        shadowOf(dashboard).clickMenuItem(R.id.action_help);
        waitFor(() -> "initial".equals(guide(dashboard)));
    }

    @Test
    public void assetGuideStaysWhenTheDashboardIsRecreated() throws Exception {
        signIn(ADA, "Brite");
        DashboardActivity dashboard = open();
        waitFor(() -> "initial".equals(guide(dashboard)));
        dashboard.recreate(); // as on rotation
        // The identity check waits for the new activity instance before reading its guide
        // fragments.
        waitFor(() -> DashboardActivity.Companion.getCurrentActivity() != dashboard && guide(DashboardActivity.Companion.getCurrentActivity()) != null);
        // startsWith tolerates a second guide being joined after "initial" once fragments are
        // restored.
        assertTrue(guide(DashboardActivity.Companion.getCurrentActivity()).startsWith("initial"));
    }

    @Test
    public void joinGuideHasFourPages() throws Exception {
        signIn(ADA, "Brite");
        Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), PrivateSystemActivity.class));
        waitFor(() -> ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof GuideScreenDialogFragment));
        Fragment guide = ((android.support.v4.app.FragmentActivity) screen).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof GuideScreenDialogFragment).findFirst().get();
        ViewPager pages = guide.getView().findViewById(R.id.viewPager);
        assertEquals(4, pages.getAdapter().getCount());
        assertFalse(guide.getView().findViewById(R.id.got_it).isShown());
        pages.setCurrentItem(3);
        assertEquals(View.VISIBLE, guide.getView().findViewById(R.id.got_it).getVisibility());
    }
}
