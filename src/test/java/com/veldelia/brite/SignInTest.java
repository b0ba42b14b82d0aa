/*
 * Robolectric tests that drive the sign-in screens through their views, then check both the intent
 * each screen starts next and the records BackendStub keeps, where a test can read the one-time
 * code or SMS the backend sent and the user row it changed. App.userData and the stub backend are
 * shared by all tests, so most tests use their own phone number, and tests that stop the stub
 * start it again in finally. The helpers at the end build the entry states: the code screen after
 * a resend, the sign-up screen with a fresh token, and a rider waiting for approval. Views are
 * found by their shown text and snackbars are read one at a time.
 */
package com.veldelia.brite;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.gson.JsonObject;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.HistoryActivity;
import com.veldelia.brite.activity.LoginActivity;
import com.veldelia.brite.activity.OTPActivity;
import com.veldelia.brite.activity.PendingActivatonActivity;
import com.veldelia.brite.activity.SignupActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.activity.SystemSelectionActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.profile.ProfileUpdateRequest;
import com.veldelia.brite.api.rental.EndRentalRequest;
import com.veldelia.brite.api.rental.RentalRequest;
import com.veldelia.brite.api.system.SystemRegisterRequest;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.stubs.BackendStub;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Objects;
import java.util.function.BooleanSupplier;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in jobs: phone number, SMS code (typed or retrieved), sign-up, logout, session expiry, pending activation. */
public class SignInTest extends AppCase {

    /** AppCase starts the backend when the first test object is made, which is after that test's App has read brite.baseUrl. */
    @BeforeClass
    public static void backendBeforeApp() throws Exception {
        BackendStub.start();
    }

    @Test
    public void phoneNumberAsksForCodeAndOpensCodeScreen() throws Exception {
        // With no session, launching is expected to land on the login screen, since the test types
        // into its mobile field next.
        Activity login = launch();
        type(login, R.id.inputMobile, "+1 555 050 0001");
        withText(login, R.string.login_activity_send_code).performClick();
        // The extra carries the number as typed, spaces and all, while the stub keys the sent code
        // by the compact form +15550500001, so the two asserts below use different strings.
        Intent next = started(login);
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+1 555 050 0001", next.getStringExtra("mobile"));
        assertNotNull(BackendStub.lastOtp("+15550500001"));
    }

    @Test
    public void emptyOrShortNumberIsRefused() throws Exception {
        // Started directly rather than through launch, so the first click finds an empty number
        // field.
        Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        withText(login, R.string.login_activity_send_code).performClick();
        assertEquals(login.getString(R.string.login_activity_enter_valid_number), snackbar(login));
        // Five digits is too short, so the same message must come back; snackbar waited for the
        // first one to vanish, so this reads a new snackbar.
        type(login, R.id.inputMobile, "55502");
        withText(login, R.string.login_activity_send_code).performClick();
        assertEquals(login.getString(R.string.login_activity_enter_valid_number), snackbar(login));
        // Neither refused attempt may open the code screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resentCodeSignsInKnownUser() throws Exception {
        String phone = "+15550000002"; // Cy Newcomer, joined Brite
        // codeScreen makes a resend first, so lastOtp below is the newest code for this number.
        OTPActivity otp = codeScreen(phone);
        type(otp, R.id.inputOTP, BackendStub.lastOtp(phone));
        withText(otp, R.string.text_submit).performClick();
        // A user who already belongs to a system skips sign-up and goes to system selection, with
        // the profile fields filled from the backend's answer.
        assertEquals(SystemSelectionActivity.class.getName(), started(otp).getComponent().getClassName());
        assertEquals("Cy", App.userData.getFirstName());
        assertEquals("cy@example.com", App.userData.getEmail());
        assertEquals("Brite", App.userData.getSystemName());
        assertTrue(!App.userData.getAccessToken().isEmpty());
    }

    @Test
    public void shortOrWrongCodeIsRefused() throws Exception {
        String phone = "+15550500003";
        OTPActivity otp = codeScreen(phone);
        // Two digits fail the length check, giving the local prompt rather than a backend error.
        type(otp, R.id.inputOTP, "12");
        withText(otp, R.string.text_submit).performClick();
        assertEquals(otp.getString(R.string.otp_activity_please_enter_confirmation_code), snackbar(otp));
        // Chooses a code that cannot equal the one sent: if the sent code is 0000, 1111 is typed
        // instead.
        type(otp, R.id.inputOTP, "0000".equals(BackendStub.lastOtp(phone)) ? "1111" : "0000");
        withText(otp, R.string.text_submit).performClick();
        // A literal here, unlike the locally checked messages, which come from string resources.
        assertEquals("This code is not right or has expired, please ask for a new one", snackbar(otp));
        assertNull(shadowOf(otp).getNextStartedActivity());
        // A refused code must leave no token stored.
        assertEquals("", App.userData.getAccessToken());
    }

    @Test
    public void retrievedSmsFillsCodeAndNewUserGoesToSignup() throws Exception {
        String phone = "+15550500004";
        OTPActivity otp = codeScreen(phone);
        // The stub's last SMS body is handed to the retriever as if the phone had received it; the
        // assert fails if deliverSms reports it was not taken.
        assertTrue(SmsRetrieverClient.deliverSms(BackendStub.lastSms(phone)));
        Intent next = started(otp);
        // The retrieved code lands in the input field and is submitted without any click, since a
        // next screen has started.
        assertEquals(BackendStub.lastOtp(phone), ((EditText) otp.findViewById(R.id.inputOTP)).getText().toString());
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        // A number with no profile goes to sign-up, carrying the token the stub now holds for that
        // user.
        assertEquals(user(phone).get("token").getAsString(), next.getStringExtra("accessToken"));
    }

    @Test
    public void signupStoresProfileAndJoinsBrite() throws Exception {
        String phone = "+15550500005";
        // signupScreen signs the number in at the stub directly, so the code screen is skipped.
        Activity signup = signupScreen(phone);
        type(signup, R.id.inputFirstName, "Grace");
        type(signup, R.id.inputLastName, "Hopper");
        type(signup, R.id.inputEmail, "grace@example.com");
        signup.findViewById(R.id.fab).performClick();
        assertEquals(SystemSelectionActivity.class.getName(), started(signup).getComponent().getClassName());
        JsonObject u = user(phone);
        // The three profile fields are joined so one assert checks them all against the stub's
        // row.
        assertEquals("Grace Hopper grace@example.com", u.get("first_name").getAsString() + " "
                + u.get("last_name").getAsString() + " " + u.get("email").getAsString());
        // Signing up also joins the user to system "1" in the stub's systems object.
        assertTrue(u.getAsJsonObject("systems").get("1").getAsBoolean());
        assertEquals("Grace", App.userData.getFirstName());
    }

    @Test
    public void signupRefusesShortNamesAndBadEmail() throws Exception {
        Activity signup = signupScreen("+15550500006");
        // Looked up once and reused, since each refused click leaves the activity in place.
        View fab = signup.findViewById(R.id.fab);
        type(signup, R.id.inputFirstName, "Al");
        type(signup, R.id.inputLastName, "Turing");
        type(signup, R.id.inputEmail, "alan@example.com");
        fab.performClick();
        assertEquals(signup.getString(R.string.error_first_name_invalid), snackbar(signup));
        // The refused first name is cleared from its field.
        assertEquals("", text(signup, R.id.inputFirstName));
        type(signup, R.id.inputFirstName, "Alan");
        // Four characters with padding but only two letters, so the check must look past the
        // spaces to refuse it.
        type(signup, R.id.inputLastName, " Tu ");
        fab.performClick();
        assertEquals(signup.getString(R.string.error_last_name_invalid), snackbar(signup));
        type(signup, R.id.inputLastName, "Turing");
        // No top-level domain, so the email check refuses it.
        type(signup, R.id.inputEmail, "alan@example");
        fab.performClick();
        assertEquals(signup.getString(R.string.error_email_invalid), snackbar(signup));
        // Nothing was sent: no next screen, and the stub's email for this user is still null.
        assertNull(nextStarted(signup));
        assertTrue(user("+15550500006").get("email").isJsonNull());
    }

    @Test
    public void logoutFromDrawerReturnsToLogin() throws Exception {
        // The session and the system membership are set up by direct calls, so the splash should
        // move on to the dashboard.
        signIn("+15550500007", "Brite");
        call(App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest("Brite")));
        Activity dashboard = afterSplash();
        assertEquals(DashboardActivity.class, dashboard.getClass());
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout goes through a confirmation dialog; its positive button is pressed here.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_positive).performClick();
        assertEquals(LoginActivity.class.getName(), started(dashboard).getComponent().getClassName());
        // Back at login, the stored token is cleared.
        assertEquals("", App.userData.getAccessToken());
    }

    @Test
    public void logoutIsRefusedDuringRide() throws Exception {
        signIn("+15550500008", "Campus Rides");
        call(App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest("Campus Rides")));
        RentalRequest ride = new RentalRequest();
        ride.bikeId = "4001";
        // A rental is started at the backend before the dashboard opens, so the app sees a ride
        // under way.
        call(App.retrofit.create(API.Rental.class).startRental(ride));
        Activity dashboard = afterSplash();
        // The ride is ended in finally even when an assert fails, so the open rental does not
        // outlive this test.
        try {
            ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
            assertEquals(dashboard.getString(R.string.have_active_rental), snackbar(dashboard));
            // The refused logout leaves the token in place.
            assertTrue(!App.userData.getAccessToken().isEmpty());
        } finally {
            EndRentalRequest end = new EndRentalRequest();
            // The rental ID is read from the TripData singleton rather than from the start call's
            // answer.
            end.rentalId = TripData.getInstance().rentalID;
            end.isForceEnd = true;
            call(App.retrofit.create(API.Rental.class).endRental(end));
        }
    }

    @Test
    public void expiredSessionShowsDialogAndReturnsToLogin() throws Exception {
        signIn("+15550500009", "Brite");
        BackendStub.signIn("+15550500009"); // signed in again elsewhere: the stored token has expired
        // The history screen is opened so that a request is made with the old token.
        Activity history = start(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        // The session dialog appears only after the backend answers, so the test waits rather than
        // idling once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.base_session_expired), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.txt_positive).performClick();
        assertEquals(LoginActivity.class.getName(), started(history).getComponent().getClassName());
        // Confirming the dialog returns to login with the token cleared.
        assertEquals("", App.userData.getAccessToken());
    }

    @Test
    public void pendingUserWaitsForApprovalThenMovesOn() throws Exception {
        String phone = "+15550500010";
        // The licence on file and the registration make the splash move this rider to the pending
        // screen.
        pendingOnHarbour(phone);
        Activity pending = afterSplash();
        assertEquals(PendingActivatonActivity.class, pending.getClass());
        // The message is filled from a check against the backend, so the test waits for it.
        waitFor(() -> text(pending, R.id.textMessage).equals("Harbour Scooters is checking your registration"));
        BackendStub.approve(phone, "Harbour Scooters");
        // After approval the next check sees the change and restarts at the splash.
        assertEquals(SplashActivity.class.getName(), started(pending).getComponent().getClassName());
    }

    @Test
    public void leavingThePendingScreenStopsItsChecks() throws Exception {
        String phone = "+15550500014";
        pendingOnHarbour(phone);
        // Opened through a controller so the test can drive its lifecycle down to destroy later.
        ActivityController<PendingActivatonActivity> pending = open(PendingActivatonActivity.class, new Intent(RuntimeEnvironment.getApplication(), PendingActivatonActivity.class));
        waitFor(() -> text(pending.get(), R.id.textMessage).equals("Harbour Scooters is checking your registration"));
        // Leaving by hand, to check that the checks stop once the screen is gone.
        find(pending.get().getWindow().getDecorView(), "Choose a different system").performClick();
        assertEquals(SystemSelectionActivity.class.getName(), started(pending.get()).getComponent().getClassName());
        pending.pause().stop().destroy(); // the cleared task closes it
        BackendStub.approve(phone, "Harbour Scooters");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // when the next check was due
        // Gives a background request started by a check, if any, real time to finish before the
        // main looper runs its callback.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Approval came after the destroy, so any start now would come from a check that kept
        // running.
        assertNull(shadowOf(pending.get()).getNextStartedActivity());
    }

    @Test
    public void networkDropAfterTheCodeIsShown() throws Exception {
        String phone = "+15550000002"; // Cy Newcomer, joined Brite
        OTPActivity otp = codeScreen(phone);
        // The token as JSON text; it changes at the stub once the submitted code is served, which
        // marks the request as answered.
        String token = String.valueOf(user(phone).get("token"));
        type(otp, R.id.inputOTP, BackendStub.lastOtp(phone));
        withText(otp, R.string.text_submit).performClick();
        try {
            // The stub stops after the answer reached the app, so the sign-in goes through while
            // later requests fail.
            offlineOnceServed(() -> !token.equals(String.valueOf(user(phone).get("token"))));
            assertEquals(otp.getString(R.string.internet_error), snackbar(otp));
            assertEquals("Cy", App.userData.getFirstName()); // the code itself was taken
            // The verifying dialog must be closed rather than left on screen after the error.
            assertNull(dialogWith(otp.getString(R.string.otp_activity_verifying_confirmation_code)));
        } finally {
            // Starts the stub again for the tests that follow, since offlineOnceServed stopped it.
            BackendStub.start();
        }
    }

    @Test
    public void networkDropAfterSignupIsShown() throws Exception {
        String phone = "+15550500015";
        ShadowChoreographer.setPaused(true); // as on the code screen: the loading dialog's animation runs on the test's clock
        Activity signup = signupScreen(phone);
        type(signup, R.id.inputFirstName, "Grace");
        type(signup, R.id.inputLastName, "Hopper");
        type(signup, R.id.inputEmail, "grace@example.com");
        signup.findViewById(R.id.fab).performClick();
        try {
            // An email on the stub's row marks the sign-up request as served.
            offlineOnceServed(() -> !user(phone).get("email").isJsonNull());
            assertEquals(signup.getString(R.string.internet_error), snackbar(signup));
            assertEquals("Grace", App.userData.getFirstName()); // the sign-up itself was taken
            // The sign-up screen uses the same loading text, so the same dialog must be gone.
            assertNull(dialogWith(signup.getString(R.string.otp_activity_verifying_confirmation_code)));
        } finally {
            BackendStub.start();
        }
    }

    // ---- helpers

    /** The code screen as Login opens it, after its resend link has sent a fresh code. */
    private static OTPActivity codeScreen(String phone) throws Exception {
        ShadowChoreographer.setPaused(true); // the loading dialog's looping animation then runs on the test's clock, not ahead of it
        // Started with the mobile extra, as Login starts it.
        OTPActivity otp = (OTPActivity) start(new Intent(RuntimeEnvironment.getApplication(), OTPActivity.class).putExtra("mobile", phone));
        // The last SMS before the resend, possibly null, so the wait below ends once a new one is
        // recorded.
        String before = BackendStub.lastSms(phone);
        otp.findViewById(R.id.textResenOTP).performClick();
        waitFor(() -> !Objects.equals(before, BackendStub.lastSms(phone)));
        // Then the manual-entry view is clicked, as a user typing the code would.
        otp.findViewById(R.id.viewEnterOTPManually).performClick();
        return otp;
    }

    /** Sign-up as the code screen opens it for a new user, with the session token of the verified code. */
    private static Activity signupScreen(String phone) throws Exception {
        // BackendStub.signIn's return value is passed as the accessToken extra the screen reads.
        return start(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("accessToken", BackendStub.signIn(phone)));
    }

    /** A rider with a driving licence on file whose registration with Harbour Scooters waits for approval. */
    private static void pendingOnHarbour(String phone) throws Exception {
        signIn(phone, "Harbour Scooters");
        // A licence goes on file before registering, since registersWithSystemAfterPrivacyPolicy
        // notes this system asks for one.
        ProfileUpdateRequest licence = new ProfileUpdateRequest();
        licence.licenceNo = "L-0510";
        licence.licenceFront = "front.jpg";
        licence.licenceBack = "back.jpg";
        call(App.retrofit.create(API.Profile.class).updateProfile(licence));
        call(App.retrofit.create(API.System.class).registerOnSystem(new SystemRegisterRequest("Harbour Scooters")));
    }

    /** The network drops once the backend has served the request (served turns true) and its answer has reached the app, before the app reads it. */
    private static void offlineOnceServed(BooleanSupplier served) throws Exception {
        // Polls every 20 ms for up to 500 tries, about 10 seconds, before failing with "not
        // served".
        for (int i = 0; !served.getAsBoolean(); i++) {
            assertTrue("not served", i < 500);
            Thread.sleep(20);
        }
        // Too short a pause and the request itself would be the one to fail; the stop must land
        // after the answer arrived.
        Thread.sleep(500);
        BackendStub.stop();
    }

    /** The screen the launcher's splash moves a signed-in user on to. */
    private static Activity afterSplash() throws Exception {
        // Starts the splash, takes the intent it started and starts that, so the result is the
        // screen after the splash.
        return start(started(start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class))));
    }

    private static JsonObject user(String phone) {
        // The first user whose phone matches; get() throws if the stub has no such user.
        return BackendStub.records("users").stream().filter(u -> phone.equals(u.get("phone").getAsString())).findFirst().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View withText(Activity activity, int text) {
        // Searches the whole window for a view whose text equals the string resource.
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /** The text of the next snackbar shown; it is then left to run out, so that a later one shows at once. */
    private static String snackbar(Activity activity) {
        // A one-slot array lets the lambda hand the view it found back out.
        TextView[] shown = new TextView[1];
        waitFor(() -> (shown[0] = activity.findViewById(android.support.design.R.id.snackbar_text)) != null);
        // Waiting for it to vanish means the next snackbar call sees a new one, not this one still
        // showing.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) == null);
        return shown[0].getText().toString();
    }


    private static View find(View view, String text) {
        // Matches the whole text, not part of it; unlike SystemTest's find, hidden views are
        // searched too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        // Null when nothing in this subtree has the text; a caller that clicks it then fails.
        return null;
    }
}
