/*
 * Robolectric tests for choosing a bike system, joining a private one by code, registering after
 * the privacy policy, uploading licence photos to the stub's S3 store, and the help screen's mail
 * and phone links. Each test signs in a phone number and drives the screens through their views,
 * faking location, permissions and gallery picks through shadows. Results are checked on the
 * started intents, the users records and the S3 objects BackendStub keeps. The helpers below
 * switch location on, make a signed-up rider, pick photos, and find or click views by their text.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veldelia.brite.activity.LicenseUploadActivity;
import com.veldelia.brite.activity.PendingActivatonActivity;
import com.veldelia.brite.activity.PrivateSystemActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.activity.SystemHelpActivity;
import com.veldelia.brite.activity.SystemRegisterActivity;
import com.veldelia.brite.activity.SystemSelectionActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.profile.ProfileUpdateRequest;
import com.veldelia.brite.api.system.BikeSystem;
import com.veldelia.brite.stubs.BackendStub;
import com.veldelia.brite.views.PrivateSystemDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A4-A7, A11: choose, join and register with a system, upload the driving licence, system help. */
public class SystemTest extends AppCase {
    /**
     * The Robolectric application, used for strings, permissions and system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosesSystemNearMeWithSearch() throws Exception {
        // With no system name given, launching is expected to land on system selection.
        signIn("+15550000041", "");
        locationOn();
        Activity a = launch();
        assertEquals(SystemSelectionActivity.class, a.getClass());
        // Until a fix arrives, the screen shows the waiting-for-location text.
        assertTrue(shows(a, app.getString(R.string.waiting_for_loc)));

        RecyclerView list = systemsNearAFix(a);
        String brite = "City bikes and e-scooters across downtown.";
        assertTrue(shows(a, brite) && shows(a, "Harbour Scooters"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, list.getLayoutParams().height); // rows leave the list's own size

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // A mixed-case partial query: the filter must ignore case, because the row named with
        // "Harbour" still shows while the other system's description goes.
        search.setQuery("HARB", false);
        // The filter's result reaches the views on the main looper, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(a, brite));
        click(a, "Harbour Scooters");
        Intent next = shadowOf(a).getNextStartedActivity();
        next.writeToParcel(Parcel.obtain(), 0); // as the system takes the intent
        assertEquals(SystemRegisterActivity.class.getName(), next.getComponent().getClassName());
        // The chosen system travels as a Serializable extra under SYSTEM.
        assertEquals("Harbour Scooters", ((BikeSystem) next.getSerializableExtra("SYSTEM")).name);
    }

    @Test
    public void locationTurnedOnFromSettingsDialogFindsSystems() throws Exception {
        signIn("+15550000043", "");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission granted but GPS off, so the screen asks to turn location on rather than
        // asking for permission.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity a = start(new Intent(app, SystemSelectionActivity.class));
        // No permission request is made, since it was already granted.
        assertNull(shadowOf(a).getLastRequestedPermission());
        locationOn();
        // Answers the settings request as accepted, after the providers have been turned on.
        shadowOf(a).callOnActivityResult(shadowOf(a).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        systemsNearAFix(a);
    }

    @Test
    public void joinsPrivateSystemByCode() throws Exception {
        signIn("+15550000051", "");
        locationOn();
        AppCompatActivity a = (AppCompatActivity) start(new Intent(app, SystemSelectionActivity.class));
        click(a, app.getString(R.string.want_to_join_a_pvt_system));
        View dialog = null;
        // The dialog's view is found by scanning the fragment manager; the last
        // PrivateSystemDialog found is used.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PrivateSystemDialog) dialog = f.getView();
        EditText code = dialog.findViewById(R.id.textPrivateSystemCode);
        // Five characters, one short of six, so the field shows an error.
        code.setText("CMP04");
        dialog.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(app.getString(R.string.enter_valid_code), code.getError().toString());

        // Typed in lower case, yet it resolves to the system, so case does not matter from field
        // to backend.
        code.setText("cmp042");
        dialog.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("Campus Rides", ((BikeSystem) started(a).getSerializableExtra("SYSTEM")).name);
    }

    @Test
    public void privateCodeMustHaveSixCharacters() throws Exception {
        signIn("+15550000052", "");
        Activity a = start(new Intent(app, PrivateSystemActivity.class));
        EditText code = a.findViewById(R.id.textPrivateSystemCode);
        shadowOf(a).setCurrentFocus(code);
        code.setText("CMP04");
        a.findViewById(R.id.buttonSubmit).performClick();
        // Here the error is checked as shown text rather than through the field's getError, as in
        // the dialog test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, app.getString(R.string.enter_valid_code)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registersWithSystemAfterPrivacyPolicy() throws Exception {
        // A rider who has already given a driving licence (job A7), which this system asks for.
        signUp("+15550000061", "L-0061");

        BikeSystem harbour = null;
        // The system object is fetched from the API near the test's coordinates, so the extra
        // holds what the app itself would get.
        for (BikeSystem s : App.retrofit.create(API.System.class).getSystems(38.71, -9.14, "T").execute().body().data)
            if (s.name.equals("Harbour Scooters")) harbour = s;
        Activity register = start(new Intent(app, SystemRegisterActivity.class).putExtra("SYSTEM", harbour));
        // Submit first opens the terms screen instead of registering.
        register.findViewById(R.id.buttonSubmit).performClick();

        Intent tnc = shadowOf(register).getNextStartedActivity();
        Activity policy = start(tnc);
        // The policy page loads from the stub backend's base URL.
        assertEquals(BackendStub.baseUrl() + "system/privacy-policy/3/",
                shadowOf((WebView) policy.findViewById(R.id.webViewTNC)).getLastLoadedUrl());
        policy.findViewById(R.id.buttonAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        // The accepted result is handed back to the register screen by hand, since Robolectric
        // does not route results between activities.
        shadowOf(register).receiveResult(tnc, Activity.RESULT_OK, null);

        // Only after that result does registering go through and send the rider back to the
        // splash.
        Intent splash = started(register);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("Harbour Scooters", App.userData.getSystemName());
        // Splash, then the screen it starts, which is the pending screen because this system needs
        // approval.
        Activity pending = start(started(start(splash)));
        assertEquals(PendingActivatonActivity.class, pending.getClass());
        waitFor(() -> shows(pending, "Harbour Scooters is checking your registration"));
    }

    @Test
    public void uploadsDrivingLicence() throws Exception {
        String phone = "+15550000071";
        signUp(phone, null);
        App.fetchCreds(); // as the splash screen does: the S3 keys
        // fetchCreds finishes in the background, so the test waits for the keys.
        waitFor(() -> App.creds != null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Started as SystemRegisterActivity's licence gate starts it.
        Activity a = start(new Intent(app, LicenseUploadActivity.class).putExtra("system", "Harbour Scooters"));
        ((EditText) a.findViewById(R.id.licence_no)).setText("L-0071");
        // Each photo is a small file; its bytes are kept to compare with what reaches S3.
        byte[] front = photo(a, R.id.select_front, "front.jpg"), back = photo(a, R.id.select_back, "back.jpg");
        click(a, app.getString(R.string.text_submit));
        // The screen finishing marks the end of the submit, uploads included.
        waitFor(a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JsonObject user = BackendStub.records("users").stream()
                .filter(u -> phone.equals(u.get("phone").getAsString())).findFirst().get();
        assertEquals("L-0071", user.get("license_number").getAsString());
        // The stub's user row holds the S3 keys, and the objects under them must be the picked
        // bytes.
        assertArrayEquals(front, BackendStub.s3Object("brite-uploads", user.get("license_front").getAsString()));
        assertArrayEquals(back, BackendStub.s3Object("brite-uploads", user.get("license_back").getAsString()));
        // The app keeps the full URL: S3 endpoint, then bucket, then key.
        assertEquals(BackendStub.s3Endpoint() + "/brite-uploads/" + user.get("license_back").getAsString(),
                App.userData.getLicenceBack());
    }

    @Test
    public void licenceNeedsBothPhotos() throws Exception {
        signIn("+15550000072", "");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity a = start(new Intent(app, LicenseUploadActivity.class).putExtra("system", "Harbour Scooters"));
        ((EditText) a.findViewById(R.id.licence_no)).setText("L-0072");
        // Only the front photo, so submit must refuse with the upload error and stay open.
        photo(a, R.id.select_front, "front.jpg");
        click(a, app.getString(R.string.text_submit));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(a, app.getString(R.string.error_upload_license_images)));
        assertFalse(a.isFinishing());
    }

    @Test
    public void licenceSendsTheBackPhotoAgainAfterItsUploadFailed() throws Exception {
        String phone = "+15550000073";
        signUp(phone, null);
        App.fetchCreds();
        waitFor(() -> App.creds != null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity a = start(new Intent(app, LicenseUploadActivity.class).putExtra("system", "Harbour Scooters"));
        ((EditText) a.findViewById(R.id.licence_no)).setText("L-0073");
        byte[] front = photo(a, R.id.select_front, "front.jpg");
        photo(a, R.id.select_back, "back.jpg");
        assertTrue(new File(app.getCacheDir(), "back.jpg").delete()); // gone from the gallery before the upload
        click(a, app.getString(R.string.text_submit));
        waitFor(() -> ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("loading_dialog") == null); // "Image upload failed." closes
        // A new file under a new name replaces the back photo that could not be read.
        byte[] back = photo(a, R.id.select_back, "back2.jpg");
        click(a, app.getString(R.string.text_submit));
        waitFor(a::isFinishing);
        JsonObject user = BackendStub.records("users").stream()
                .filter(u -> phone.equals(u.get("phone").getAsString())).findFirst().get();
        // The front survives the retry, and the back is the second file's bytes.
        assertArrayEquals(front, BackendStub.s3Object("brite-uploads", user.get("license_front").getAsString()));
        assertArrayEquals(back, BackendStub.s3Object("brite-uploads", user.get("license_back").getAsString()));
    }

    @Test
    public void licencePhotoPickedAgainLeavesTheFirstInTheGallery() throws Exception {
        signIn("+15550000074", "");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity a = start(new Intent(app, LicenseUploadActivity.class).putExtra("system", "Harbour Scooters"));
        photo(a, R.id.select_front, "front.jpg");
        photo(a, R.id.select_front, "front2.jpg");
        // Picking a second front photo must not delete the first picked file.
        assertTrue(new File(app.getCacheDir(), "front.jpg").exists());
    }

    @Test
    public void systemHelpMailsAndDials() throws Exception {
        signIn("+15550000001", "Brite");
        // Help contacts are written to the user data directly, as the app would after loading the
        // system.
        App.userData.saveSystemEmail("help@brite.example");
        App.userData.saveSystemPhone("+15550100100");
        Activity a = start(new Intent(app, SystemHelpActivity.class));
        a.findViewById(R.id.textSystemEmail).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A mailto URI built from the stored address alone.
        assertEquals("mailto:help@brite.example", mail.getDataString());
        a.findViewById(R.id.textSystemPhone).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100100", dial.getDataString());
    }

    private void locationOn() {
        // Permission and both providers turned on; the fix itself comes from systemsNearAFix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** The phone gets a fix downtown: the list shows the two systems near it. */
    private RecyclerView systemsNearAFix(Activity a) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.7101);
        fix.setLongitude(-9.1401);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        RecyclerView list = a.findViewById(R.id.itemList);
        // Waits until the adapter holds exactly the two nearby systems.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        return list;
    }

    /** A new rider after sign-up (job A3), with a driving licence on file when licence is not null. */
    private static void signUp(String phone, String licence) throws Exception {
        signIn(phone, "");
        ProfileUpdateRequest profile = new ProfileUpdateRequest();
        profile.email = "rider" + phone.substring(8) + "@example.com";
        profile.firstName = "Test";
        profile.lastName = "Rider";
        if (licence != null) {
            profile.licenceNo = licence;
            profile.licenceFront = licence + "-front.jpg";
            profile.licenceBack = licence + "-back.jpg";
            // The licence number is also set locally, matching what the profile call stores.
            App.userData.setLicenceNumber(licence);
        }
        // The profile goes straight to the API; the assert fails the test if the call is refused.
        assertTrue(App.retrofit.create(API.Profile.class).updateProfile(profile).execute().isSuccessful());
        // The same fields are saved into App.userData, as the sign-up screen would do.
        App.userData.saveEmail(profile.email);
        App.userData.saveFirstName("Test");
        App.userData.saveLastName("Rider");
    }

    /** Picks a photo file from the gallery for the side whose button is given; returns its bytes. */
    private byte[] photo(Activity a, int button, String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // The content is "photo " plus the name, so each file's bytes differ.
        byte[] bytes = ("photo " + name).getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        a.findViewById(button).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listMode)).performItemClick(null, 0, 0);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // Answers the pick with the file's URI, as a gallery app would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return bytes;
    }

    /** The next activity that this one starts, waiting for the backend's answers. */
    private static boolean shows(Activity a, String text) {
        // True if a visible view in the window shows exactly this text.
        return find(a.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the view showing the text, or the nearest clickable view around it. */
    private static void click(Activity a, String text) {
        // Idles first so pending updates reach the views before the search.
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
