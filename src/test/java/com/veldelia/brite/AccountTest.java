/*
 * Tests the rider's account screens end to end against BackendStub under Robolectric: profile
 * editing with licence photo uploads to the "brite-uploads" bucket, the rental summary dialog and
 * its star rating, the history list, and issue reports. Each test signs a user in, opens screens
 * through AppCase so they are closed afterwards, and drives the views as a user would. Photos are
 * supplied by answering the app's picker or camera intent with a freshly written JPEG. Results are
 * checked in the stub's records and stored S3 objects, and waitFor runs the main looper until the
 * asynchronous answers arrive.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.HistoryActivity;
import com.veldelia.brite.activity.ProfileActivity;
import com.veldelia.brite.activity.ReportBugActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.adapters.HistoryAdapter;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResultData;
import com.veldelia.brite.api.history.History;
import com.veldelia.brite.api.plan.RequestPurchasePlan;
import com.veldelia.brite.api.rental.EndRentalRequest;
import com.veldelia.brite.api.rental.RentalRequest;
import com.veldelia.brite.fragments.RentalSummaryDialogFragment;
import com.veldelia.brite.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: profile, rental summary and rating, history, issue reports. */
public class AccountTest extends AppCase {
    /**
     * Phone numbers of two known stub users: every ride this class starts belongs to ADA, and CY
     * is the rider whose profile is edited.
     */
    private static final String ADA = "+15550000001", CY = "+15550000002";

    /** A ride left open by a failed test would block the next one. */
    @After
    public void endOpenRide() throws Exception {
        // JUnit runs this subclass @After before AppCase.closeApp, so any ride still marked active
        // in the stub is ended while the app's activities are still open.
        for (JsonObject r : BackendStub.records("rentals"))
            if (r.get("active").getAsBoolean()) {
                // All rides in this class are ADA's, so her token is the one that may end them.
                signIn(ADA, "Brite");
                EndRentalRequest end = new EndRentalRequest();
                end.rentalId = r.get("id").getAsString();
                // No position is set here, unlike rideAndEnd; the end request is marked as forced
                // instead.
                end.isForceEnd = true;
                App.retrofit.create(API.Rental.class).endRental(end).execute();
            }
    }

    @Test
    public void profileEditSavesNamesAndUploadsLicencePhotos() throws Exception {
        signIn(CY, "Harbour Scooters");
        App.userData.setLicenseRequired(true); // as Harbour's startup data leaves it
        Activity a = screen(ProfileActivity.class);
        // The edit icon switches the form into edit mode, so the fields can only be typed after
        // this click.
        a.findViewById(R.id.ic_edit).performClick();
        type(a, R.id.textFirstName, "Cyril");
        type(a, R.id.textLastName, "Newcomer");
        type(a, R.id.textEmail, "cyril@example.com");
        type(a, R.id.licence_no, "L-0002");
        pickPhoto(a, R.id.select_front);
        pickPhoto(a, R.id.select_back);
        a.findViewById(R.id.btnUpdate).performClick();
        // The licence number reaches App.userData only once the update answer has come back, so
        // this waits for the whole save, uploads included.
        waitFor(() -> "L-0002".equals(App.userData.getLicenceNumber()));
        JsonObject cy = record("users", "phone", CY);
        assertEquals("Cyril", cy.get("first_name").getAsString());
        assertEquals("cyril@example.com", App.userData.getEmail());
        // The user record keeps the S3 key of each licence photo, and the object under that key
        // must exist in the bucket.
        assertNotNull(BackendStub.s3Object("brite-uploads", cy.get("license_front").getAsString()));
        assertNotNull(BackendStub.s3Object("brite-uploads", cy.get("license_back").getAsString()));
        // After a save the licence number field is disabled again.
        assertFalse(a.findViewById(R.id.licence_no).isEnabled());
    }

    @Test
    public void profileWithOnlyAFrontPhotoIsSent() throws Exception {
        // Each profile test uses its own phone number, so each starts from a user with no saved
        // profile.
        Activity a = profileToEdit("+15550000011", "Dora");
        pickPhoto(a, R.id.select_front); // no licence number, so no back photo is needed
        a.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "Dora".equals(App.userData.getFirstName())); // saved once the server took the profile
    }

    @Test
    public void profileSendsTheBackPhotoAgainAfterItsUploadFailed() throws Exception {
        Activity a = profileToEdit("+15550000012", "Enzo");
        type(a, R.id.licence_no, "L-0012");
        pickPhoto(a, R.id.select_front);
        // delete returns true only if the picked file existed; once it is gone, the back photo's
        // upload fails when Update is clicked.
        assertTrue(pickPhoto(a, R.id.select_back).delete()); // gone from the gallery before the upload
        a.findViewById(R.id.btnUpdate).performClick();
        // Runs the work posted by the click before waiting for the loading dialog to be removed.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("loading_dialog") == null); // "Image upload failed." closes
        // A second, existing back photo is picked; the next Update must upload it again, and both
        // keys are then checked in the stored user.
        pickPhoto(a, R.id.select_back);
        a.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> "L-0012".equals(App.userData.getLicenceNumber()));
        JsonObject user = record("users", "phone", "+15550000012");
        assertNotNull(BackendStub.s3Object("brite-uploads", user.get("license_front").getAsString()));
        assertNotNull(BackendStub.s3Object("brite-uploads", user.get("license_back").getAsString()));
    }

    @Test
    public void rentalSummaryRatesTheEndedRide() throws Exception {
        // The shared helper ends a ride on bike 1002 and returns the summary dialog that the
        // dashboard shows.
        RentalSummaryDialogFragment summary = rideEndsWithSummary();
        View v = summary.getView();
        assertEquals("1002", ((TextView) v.findViewById(R.id.textBikeNumber)).getText().toString());
        String charge = summary.getResult().getRental_summary().get(0).getChargeAmount();
        // The summary shows the charge with "$" turned into "€": a charge of "$1.50" would have to
        // read "Payment: €1.50".
        assertEquals("Payment: " + charge.replace("$", "€"), ((TextView) v.findViewById(R.id.textAmount)).getText().toString());
        ((RatingBar) v.findViewById(R.id.ratingBar)).setRating(4);
        v.findViewById(R.id.lay_done).performClick();
        String id = summary.getResult().getRental_summary().get(0).getRentalId().toString();
        // The rating is sent in the background, so the test waits until the rental record has a
        // rating field before reading its value.
        waitFor(() -> record("rentals", "id", id).has("rating"));
        assertEquals(4, record("rentals", "id", id).get("rating").getAsInt());
        // The dialog is removed only after the rating has been accepted.
        waitFor(() -> !summary.isAdded());
    }

    @Test
    public void historyListsRentalsAndPlans() throws Exception {
        signIn(ADA, "Brite");
        BackendStub.markPaid(ADA);
        // ADA is marked as paid in the stub first; plan 102 is expected to appear in the history
        // as "30-day pass".
        assertTrue(App.retrofit.create(API.Plans.class).purchasePlan(new RequestPurchasePlan(102)).execute().isSuccessful());
        rideAndEnd("1006");
        Activity a = screen(HistoryActivity.class);
        RecyclerView list = a.findViewById(R.id.itemList);
        // Waits until the adapter is set and at least two rows exist, the plan purchase and the
        // ride.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 2);
        List<String> texts = texts(list); // newest first
        assertTrue(texts.toString(), texts.contains("1006"));
        assertTrue(texts.toString(), texts.contains("30-day pass"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, list.getLayoutParams().height); // rows leave the list's own size
    }

    @Test
    public void chargeOfTenOnAFreeSystemIsShownAsCharged() throws Exception {
        signIn(ADA, "Campus Rides"); // not a paid system
        FragmentActivity a = (FragmentActivity) screen(HistoryActivity.class);
        // Gson reads this single-quoted, unquoted-key JSON leniently into one rental row with a
        // "$10.00" charge.
        History ride = new Gson().fromJson("{type: 'rental', asset_type: 'bike', bike_name: '3001', distance: '2 km', charge_amount: '$10.00', plan_name: 'Campus free'}", History.class);
        RecyclerView.Adapter history = new HistoryAdapter(a, Collections.singletonList(ride));
        // Builds and binds the row directly with the list as parent, so the adapter's own
        // formatting is tested without any server answer.
        RecyclerView.ViewHolder row = history.createViewHolder(a.findViewById(R.id.itemList), history.getItemViewType(0));
        history.bindViewHolder(row, 0);
        // Both the row and the dialog must show the charge with "$" replaced by the user's
        // currency, for example currency plus "10.00".
        assertTrue(texts(row.itemView).toString(), texts(row.itemView).contains(App.userData.getCurrency() + "10.00"));
        RentalSummaryDialogFragment summary = new RentalSummaryDialogFragment(); // as the dashboard shows it when a ride ends
        // The result is built by hand in the shape the end-ride answer has, with one rental entry,
        // then shown under the same tag the dashboard uses.
        summary.setResult(new Gson().fromJson("{charge_amount: '$10.00', rental: [{rental_id: 7, bike_name: 3001, duration: '40 min', distance: '2 km', "
                + "start_location: '38.7560,-9.1570', end_location: '38.7570,-9.1580', charge_amount: '$10.00'}]}", APIResultData.class));
        summary.show(a.getSupportFragmentManager(), "RentalSummary");
        waitFor(() -> summary.getView() != null);
        assertEquals("Payment: " + App.userData.getCurrency() + "10.00", ((TextView) summary.getView().findViewById(R.id.textAmount)).getText().toString());
    }

    @Test
    public void reportWithPhotoUploadsItAndSendsTheReport() throws Exception {
        signIn(ADA, "Brite");
        Activity a = screen(ReportBugActivity.class);
        type(a, R.id.inputDescription, "Bent front wheel");
        pickPhoto(a, R.id.selectedImage);
        // Reports are appended, so the new report is expected at index before.
        int before = BackendStub.records("reports").size();
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> BackendStub.records("reports").size() > before);
        JsonObject report = BackendStub.records("reports").get(before);
        assertEquals("Bent front wheel", report.get("description").getAsString());
        // The report's issue_image holds the S3 key of the picked photo, which must be stored in
        // the bucket.
        assertNotNull(BackendStub.s3Object("brite-uploads", report.get("issue_image").getAsString()));
    }

    @Test
    public void reportPhotoFromCameraSurvivesTheScreenBeingRecreated() throws Exception {
        signIn(ADA, "Brite");
        // Without pickPhoto, nothing else here fetches the S3 credentials the upload needs.
        creds();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // open returns the controller itself, which recreate below needs.
        ActivityController<ReportBugActivity> screen = open(ReportBugActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReportBugActivity.class));
        screen.get().findViewById(R.id.selectedImage).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMode)).performItemClick(null, 1, 1); // Camera
        // The camera intent carries the EXTRA_OUTPUT Uri into which the app expects the camera to
        // write the photo.
        Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // Acts as the camera: a 40×30 JPEG is written into the app's Pictures folder under the
        // file name at the end of that Uri.
        try (FileOutputStream out = new FileOutputStream(new File(screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.recreate(); // the app was closed while the camera was open
        // The result goes to the recreated activity, with no data intent, since a camera writes to
        // EXTRA_OUTPUT rather than returning the picture.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        int before = BackendStub.records("reports").size();
        screen.get().reportBug(); // as Submit does (its click guard may still be held by an earlier test's click)
        waitFor(() -> BackendStub.records("reports").size() > before);
        assertNotNull(BackendStub.s3Object("brite-uploads", BackendStub.records("reports").get(before).get("issue_image").getAsString()));
    }

    @Test
    public void reportNeedsBikeNumberOrPhoto() throws Exception {
        signIn(ADA, "Brite");
        Activity a = screen(ReportBugActivity.class);
        int before = BackendStub.records("reports").size();
        a.findViewById(R.id.btnSubmit).performClick();
        // An empty form puts the text_enter_bike error on the bike number field, and the report
        // count must stay unchanged.
        assertEquals(a.getString(R.string.text_enter_bike), ((EditText) a.findViewById(R.id.inputBikeNumber)).getError().toString());
        assertEquals(before, BackendStub.records("reports").size());
    }

    @Test
    public void ratingNeedsAStar() throws Exception {
        RentalSummaryDialogFragment summary = rideEndsWithSummary();
        summary.getView().findViewById(R.id.lay_done).performClick();
        // Done without a star shows a toast, keeps the dialog open and leaves the rental without a
        // rating.
        assertEquals("Please rate the ride", ShadowToast.getTextOfLatestToast());
        assertTrue(summary.isAdded());
        assertFalse(record("rentals", "id", summary.getResult().getRental_summary().get(0).getRentalId().toString()).has("rating"));
    }

    // ------------------------------------------------------------------ helpers

    /** Ada rides bike 1002 (code lock), started before the app opens; from the splash screen the map shows her ride and she ends it on the lock sheet. */
    private static RentalSummaryDialogFragment rideEndsWithSummary() throws Exception {
        // The fine and coarse location, storage and camera permissions are granted before any
        // screen opens, so the dashboard's permission checks pass.
        signIn(ADA, "Brite");
        BackendStub.markPaid(ADA);
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        RentalRequest start = new RentalRequest();
        start.bikeId = "1002"; // bike ids are their numbers
        start.lat = "38.7100";
        start.lng = "-9.1400";
        // The ride is started through the API before the splash screen runs, so the app has to
        // find the open ride itself.
        assertTrue(App.retrofit.create(API.Rental.class).startRental(start).execute().isSuccessful());
        Activity splash = screen(SplashActivity.class);
        // Waits until the splash screen starts its next activity, which is then started by hand as
        // the dashboard.
        Intent next = started(splash);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A fix about 0.0001° from the start point, with accuracy and both timestamps filled, so
        // that it is a complete, current location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7101);
        here.setLongitude(-9.1401);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        DashboardActivity d = (DashboardActivity) start(next);
        // The mechanical-lock sheet appears only once the app knows both the location and the open
        // ride on bike 1002.
        waitFor(() -> App.preference.getLastKnownLocation() != null
                && d.findViewById(R.id.bottom_sheet_mechanical_lock).getVisibility() == View.VISIBLE);
        d.findViewById(R.id.buttonEndMechanicalLock).performClick();
        // The dashboard keeps the summary fragment it shows; the helper returns it once its view
        // exists.
        waitFor(() -> d.getRentalSummary() != null && d.getRentalSummary().getView() != null);
        return d.getRentalSummary();
    }

    /**
     * Starts a ride on the given bike through the API, reads the rental id from the start answer
     * and ends that ride at a fixed point, asserting success.
     */
    private static void rideAndEnd(String bike) throws Exception {
        API.Rental api = App.retrofit.create(API.Rental.class);
        RentalRequest start = new RentalRequest();
        start.bikeId = bike;
        EndRentalRequest end = new EndRentalRequest();
        end.rentalId = api.startRental(start).execute().body().rentalResultData.rentalId;
        end.lat = "38.7100";
        end.lng = "-9.1400";
        assertTrue(api.endRental(end).execute().isSuccessful());
    }

    /**
     * Returns the first stub record of the kind whose field, read as a string, equals value, so
     * numeric ids are matched by their text; it throws an AssertionError when none match.
     */
    private static JsonObject record(String kind, String key, String value) {
        for (JsonObject o : BackendStub.records(kind)) if (o.has(key) && value.equals(o.get(key).getAsString())) return o;
        throw new AssertionError("no " + kind + " with " + key + " " + value);
    }

    /**
     * Goes through AppCase.start, so the activity is recorded and closed after the test.
     */
    private static Activity screen(Class<? extends Activity> type) throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A new rider (of a system that asks for a licence) editing the profile, with names and email typed. */
    private static Activity profileToEdit(String phone, String name) throws Exception {
        // Every user made here belongs to a system that requires a licence, and the
        // licence-required flag is set as that system's startup data leaves it.
        signIn(phone, "Harbour Scooters");
        App.userData.setLicenseRequired(true);
        Activity a = screen(ProfileActivity.class);
        a.findViewById(R.id.ic_edit).performClick();
        type(a, R.id.textFirstName, name);
        type(a, R.id.textLastName, "Rider");
        type(a, R.id.textEmail, name.toLowerCase() + "@example.com");
        return a;
    }

    /** The S3 keys, fetched as the splash screen does. */
    private static void creds() {
        // Credentials are fetched at most once per app; a later call finds App.creds set and
        // returns at once.
        if (App.creds == null) {
            App.fetchCreds();
            waitFor(() -> App.creds != null);
        }
    }

    /** Taps the view, chooses Gallery in the app's picture dialog and answers the picker with a new JPEG, which it returns. */
    private static File pickPhoto(Activity a, int id) throws Exception {
        // Storage and camera permissions, and S3 credentials, must be in place before the tap, or
        // the dialog would not open and the upload would fail.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        creds();
        a.findViewById(id).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.listMode);
        // Position 0 of the picture dialog's list is Gallery.
        items.performItemClick(items.getChildAt(0), 0, 0);
        // The gallery intent started for a result is the one that has to be answered.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // A new temporary 64×48 JPEG for each call; callers may delete it to make the upload fail.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker with the file's Uri as though it had been picked in the gallery.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return photo;
    }

    /**
     * Collects texts depth first, a view's own text before its children's; any TextView subclass,
     * such as a button or an EditText, counts.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
