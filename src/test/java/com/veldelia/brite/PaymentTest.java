/*
 * Runs the payment flows under Robolectric against BackendStub, then checks both what the screens
 * show and the records the stub keeps. Each test signs a rider in with signIn and opens
 * PaymentsActivity or the dashboard. It then acts as the user would (clicks, card.io scan results,
 * the address dialog, alert buttons) and waits on each async result with waitFor. The helpers at
 * the end find rows by their text, find fragments by type and capture snackbar texts. State shared
 * across tests lives in BackendStub and in App's static fields, so the stub is restarted after
 * every test. A test must call snackbars(a) before the action whose snackbar it expects, because
 * the list only gets views added after that call.
 */
package com.veldelia.brite;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veldelia.brite.activity.DashboardActivity;
import com.veldelia.brite.activity.PaymentsActivity;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.rental.EndRentalRequest;
import com.veldelia.brite.api.rental.RentalRequest;
import com.veldelia.brite.fragments.PaymentAddressDialog;
import com.veldelia.brite.stubs.BackendStub;
import com.veldelia.brite.views.RetryPaymentDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payment jobs: the payments screen, plans, cards (scan, address, Stripe token), pending payment, reminder on entry. */
public class PaymentTest extends AppCase {
    /**
     * ADA's seed record has a card ending in 4242, which the cards tests show. CY has no card: his
     * cards list holds only the add row, and his card count is asserted to be 0.
     */
    private static final String ADA = "+15550000001", CY = "+15550000002";

    /**
     * JUnit runs this after each test, even a failing one, so records a test changed (paid flags,
     * bought plans, added cards) never reach the next test.
     */
    @After
    public void freshBackend() throws Exception {
        BackendStub.stop(); // seed state again for the next test (its App reads the new address)
        BackendStub.start();
    }

    @Test
    public void paymentsScreenSwitchesTabsAndShowsCardMenuOnCardsPageOnly() throws Exception {
        signIn(ADA, "Brite");
        // The "isCard" extra opens the pager on the cards page, index 1, as the next line asserts.
        Activity a = payments(new Intent().putExtra("isCard", true));
        ViewPager pager = a.findViewById(R.id.container);
        assertEquals(1, pager.getCurrentItem());
        // The add-card menu item exists only while the cards page is current, and it shows up
        // after the cards load, so both are awaited together.
        waitFor(() -> menu(a).findItem(R.id.action_add_card) != null && shows(a, "4242"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, cardsList(a).getLayoutParams().height); // rows leave the list's own size
        // Switching to the e-scooter plans moves the pager to page 0, and the add-card item must
        // leave the toolbar menu.
        a.findViewById(R.id.radioPlansEscooter).performClick();
        waitFor(() -> pager.getCurrentItem() == 0 && menu(a).findItem(R.id.action_add_card) == null);
        waitFor(() -> shows(a, "Per minute"));
    }

    @Test
    public void bikePlansListedOnePurchasedAndMadeDefault() throws Exception {
        signIn(ADA, "Brite");
        // Marking ADA as paid lets the purchase below go through. The next test leaves this out
        // and gets the decline.
        BackendStub.markPaid(ADA);
        Activity a = payments(new Intent().putExtra("isBike", true));
        // Before the purchase, the explain text names "Pay as you go" as the plan in use.
        waitFor(() -> shows(a, "30-day pass") && shows(a, String.format(a.getString(R.string.plans_explain_text), "Pay as you go")));
        assertFalse(shows(a, "Per minute")); // e-scooter plan: not on the bike list
        // The listener is set before the purchase click, since it only records snackbars added
        // from now on.
        List<String> snacks = snackbars(a);
        planButton(a, "30-day pass").performClick();
        // The confirmation alert is found by the question text plus the plan name, then its
        // purchase button is clicked.
        click(alert(a.getString(R.string.would_u_like_to_pur_text) + " 30-day pass?"), a.getString(R.string.base_purchase));
        // Once bought, the same row button reads "make default". The next click on it therefore
        // selects the plan rather than buying it again.
        waitFor(() -> snacks.contains("You bought 30-day pass") && a.getString(R.string.make_default_plan).equals(planButton(a, "30-day pass").getText().toString()));
        planButton(a, "30-day pass").performClick();
        waitFor(() -> shows(a, String.format(a.getString(R.string.plans_explain_text), "30-day pass")));
        // The stub's record for ADA now names plan "102" as selected under "1/bike".
        assertEquals("102", user(ADA).getAsJsonObject("selected").get("1/bike").getAsString());
    }

    @Test
    public void unpaidPlanPurchaseShowsTheDecline() throws Exception {
        signIn(ADA, "Brite");
        Activity a = payments(new Intent().putExtra("isBike", true));
        waitFor(() -> shows(a, "30-day pass"));
        List<String> snacks = snackbars(a);
        planButton(a, "30-day pass").performClick();
        click(alert("30-day pass?"), a.getString(R.string.base_purchase));
        waitFor(() -> snacks.contains("Your card was declined; 30-day pass was not bought"));
        // A declined charge leaves no entry for plan "102" in the rider's plans.
        assertNull(user(ADA).getAsJsonObject("plans").get("102"));
    }

    @Test
    public void plansScreenLeftJustAfterTheApprovalHeaderTap() throws Exception {
        signIn(ADA, "Brite");
        // The test opens the screen with a controller, so it can drive the lifecycle itself below.
        ActivityController<PaymentsActivity> screen = open(PaymentsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PaymentsActivity.class).putExtra("isBike", true));
        waitFor(() -> shows(screen.get(), "30-day pass"));
        screen.get().findViewById(R.id.header).performClick();
        screen.pause().stop().destroy(); // within the 100 ms before the list scrolls
        // Running the main looper 200 ms past the tap makes the 100 ms delayed scroll fire after
        // the activity is destroyed. The test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void cardScannedAddressedAddedThenMadeDefaultAndOldOneDeleted() throws Exception {
        signIn(ADA, "Brite");
        // With no extra, the screen opens on the plans page, so the cards tab is chosen by hand.
        Activity a = payments(new Intent());
        a.findViewById(R.id.radioCards).performClick();
        waitFor(() -> menu(a).findItem(R.id.action_add_card) != null && shows(a, "4242"));
        List<String> snacks = snackbars(a);
        // The menu action is fired the way a tap on the toolbar item would fire it, which starts
        // the card.io scanner that scan() answers.
        menu(a).performIdentifierAction(R.id.action_add_card, 0);
        scan(a, new CreditCard("5555555555554444", 11, 2031, "123", "94107", null));
        address(a, true);
        waitFor(() -> snacks.contains(a.getString(R.string.card_added)) && shows(a, "4444"));
        waitFor(() -> ((ViewPager) a.findViewById(R.id.container)).getCurrentItem() == 0); // back to the plans
        a.findViewById(R.id.radioCards).performClick();
        // The new card ending 4444 is made default first. The old 4242 card can then be deleted
        // while it is no longer the default.
        cardRow(a, "4444").findViewById(R.id.textMakeCardDefault).performClick();
        waitFor(() -> snacks.contains(a.getString(R.string.plans_activity_change_default_card_success)));
        assertEquals(View.VISIBLE, cardRow(a, "4444").findViewById(R.id.imageDefaultCardIndicator).getVisibility());
        cardRow(a, "4242").findViewById(R.id.imageDeleteCard).performClick();
        click(alert(a.getString(R.string.base_delete)), a.getString(R.string.base_delete));
        waitFor(() -> snacks.contains(a.getString(R.string.plans_activity_delete_card_success)) && !shows(a, "4242"));
        // The stub's cards array is read after the delete. It must hold only the new card.
        JsonObject card = user(ADA).getAsJsonArray("cards").get(0).getAsJsonObject();
        assertEquals(1, user(ADA).getAsJsonArray("cards").size());
        // get() on exp_month and exp_year prints the raw JSON element, so numbers print bare. For
        // brand MasterCard, last4 4444, month 11, year 2031 and default true, the string is
        // "MasterCard 4444 11/2031 default". A month stored as a JSON string would print in quotes
        // and fail.
        assertEquals("MasterCard 4444 11/2031 default", card.get("brand").getAsString() + " " + card.get("last4").getAsString() + " "
                + card.get("exp_month") + "/" + card.get("exp_year") + (card.get("default").getAsBoolean() ? " default" : ""));
    }

    @Test
    public void invalidCardIsRefusedAndAnEmptyAddressAskedAgain() throws Exception {
        signIn(CY, "Brite");
        Activity a = payments(new Intent().putExtra("isCard", true));
        waitFor(() -> cardsList(a).getChildCount() == 1); // the "add a card" row
        List<String> snacks = snackbars(a);
        // Tapping the add row's card view is how a rider with no cards starts the scanner.
        cardsList(a).getChildAt(0).findViewById(R.id.credit_card_view_parent).performClick();
        scan(a, new CreditCard("4242424242424241", 12, 2030, "123", null, null)); // fails the Luhn check
        // An empty address is refused with a toast, and the dialog stays open, so the second
        // address() call finds it again.
        address(a, false);
        assertEquals(a.getString(R.string.provide_valid_details), ShadowToast.getTextOfLatestToast());
        address(a, true);
        // Only after a complete address does the invalid card reach the point where it is refused
        // with the invalid-details snackbar.
        waitFor(() -> snacks.contains(a.getString(R.string.plans_activity_add_card_invalid_details)));
        // The refused card is not stored.
        assertEquals(0, user(CY).getAsJsonArray("cards").size());
    }

    @Test
    public void pendingPaymentStaysUnpaidUntilBillingAcceptsIt() throws Exception {
        signIn(ADA, "Brite");
        API.Rental rental = App.retrofit.create(API.Rental.class); // a ride whose charge is left pending
        RentalRequest start = new RentalRequest();
        start.bikeId = "1002";
        EndRentalRequest end = new EndRentalRequest();
        // The rental id comes from the start answer and is needed to end that same ride.
        end.rentalId = rental.startRental(start).execute().body().rentalResultData.rentalId;
        end.lat = "38.7100";
        end.lng = "-9.1400";
        assertTrue(rental.endRental(end).execute().isSuccessful());
        // ADA was never marked paid in this test, so the ride's charge stays pending and reserving
        // brings up the retry-payment dialog.
        FragmentActivity dash = (FragmentActivity) dashboard();
        ((DashboardActivity) dash).postReservationRequest("BRT-1003");
        while (fragment(dash, RetryPaymentDialog.class) == null) shadowOf(Looper.getMainLooper()).runOneTask(); // no answer runs before it closes
        close(dash); // while it loads the rentals
        ((DashboardActivity) dash).postReservationRequest("BRT-1003");
        // The dialog can show before its rental is loaded, so the wait also requires getRentalId()
        // to be set before Retry is pressed.
        waitFor(() -> fragment(dash, RetryPaymentDialog.class) != null && ((RetryPaymentDialog) fragment(dash, RetryPaymentDialog.class)).getRentalId() != null);
        fragment(dash, RetryPaymentDialog.class).getView().findViewById(R.id.retryPayment).performClick();
        close(dash); // before the payment answers
        // The first pass retries while ADA is still unpaid and expects the decline. markPaid then
        // lets the second pass end with "Thank you".
        for (String answer : new String[]{"Your card was declined", "Thank you"}) {
            ((DashboardActivity) dash).postReservationRequest("BRT-1003"); // as after scanning a bike's code
            waitFor(() -> fragment(dash, RetryPaymentDialog.class) != null);
            View dialog = fragment(dash, RetryPaymentDialog.class).getView();
            // The hint is built from the pending_payment string, then " of €" and the amount, so
            // only the prefix is compared.
            waitFor(() -> ((TextView) dialog.findViewById(R.id.textPaymentPendingHint)).getText().toString()
                    .startsWith(dash.getString(R.string.pending_payment) + " of €"));
            dialog.findViewById(R.id.retryPayment).performClick();
            // String.valueOf turns a null (no toast yet) into "null" instead of throwing. The
            // dialog must also be gone.
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(answer) && fragment(dash, RetryPaymentDialog.class) == null);
            BackendStub.markPaid(ADA);
        }
        // The stub's first payments record ends up paid.
        assertTrue(BackendStub.records("payments").get(0).get("paid").getAsBoolean());
    }

    @Test
    public void enteringTheDashboardWithoutACardAsksForOne() throws Exception {
        signIn(CY, "Brite");
        // The guide flag is set before the dashboard opens.
        App.userData.setGuideShown(true);
        Activity dash = dashboard();
        // CY has no card, so entering the dashboard asks for one. Yes leads to the payments
        // screen.
        click(alert(dash.getString(R.string.add_a_card_message)), dash.getString(R.string.str_yes));
        Intent next = shadowOf(dash).getNextStartedActivity();
        // Yes must open the cards page, which the isCard extra selects.
        assertEquals(PaymentsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isCard", false));
    }

    // ------------------------------------------------------------------ helpers

    /** The signed-in rider opens the app (Splash, then Dashboard) with permissions, Bluetooth and location on. */
    private static Activity dashboard() throws Exception {
        // These grants, Bluetooth and both location providers are set before Splash starts, since
        // the app checks them on entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity splash = start(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
        // Splash's next started activity is the dashboard.
        Intent next = started(splash);
        Activity dash = start(next); // its own storage permission request (no class) is not followed
        while (shadowOf(dash).getNextStartedActivity() != null) ;
        return dash;
    }

    private static Activity payments(Intent intent) throws Exception {
        // setClass keeps the caller's extras while pointing the intent at PaymentsActivity.
        return start(intent.setClass(RuntimeEnvironment.getApplication(), PaymentsActivity.class));
    }

    private static android.view.Menu menu(Activity a) {
        // The add-card item lives on the toolbar's menu, not on an options menu.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static RecyclerView cardsList(Activity a) {
        return a.findViewById(R.id.cardsList);
    }

    private static View cardRow(Activity a, String last4) {
        return row(cardsList(a), last4);
    }

    private static TextView planButton(Activity a, String plan) {
        // The purchase button is looked up inside the row that shows the plan's name.
        return row(a.findViewById(R.id.plansList), plan).findViewById(R.id.buttonPurchase);
    }

    /** The row of the list that shows text. */
    private static View row(View list, String text) {
        // The text must be shown inside a RecyclerView. Otherwise withText or the climb below has
        // no row to reach.
        View row = withText(list, text, false);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    /** The card.io scanner the app started answers with this card, as after a camera scan. */
    private static void scan(Activity a, CreditCard card) {
        // Takes the next activity started for a result. It must be card.io with an expiry
        // required, or the test fails here.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), started.intent.getComponent().getClassName());
        assertTrue(started.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false));
        // Delivers RESULT_OK with the card as the scan result to the activity's result handler.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card));
    }

    /** Fills (or leaves empty) the billing address dialog and submits it. */
    private static void address(Activity a, boolean fill) {
        // The dialog is added after the scan result is handled, so it is awaited.
        waitFor(() -> fragment(a, PaymentAddressDialog.class) != null);
        View v = fragment(a, PaymentAddressDialog.class).getView();
        // With fill false, every field stays empty, which the invalid-card test uses to trigger
        // the validation toast.
        if (fill) {
            ((EditText) v.findViewById(R.id.et_name_aaw)).setText("Ada Rider");
            ((EditText) v.findViewById(R.id.et_address_line_one_aaw)).setText("1 Market St");
            ((EditText) v.findViewById(R.id.et_city_aaw)).setText("San Francisco");
            ((EditText) v.findViewById(R.id.et_state_aaw)).setText("CA");
            ((EditText) v.findViewById(R.id.et_postal_code_aaw)).setText("94107");
        }
        v.findViewById(R.id.buttonSubmit).performClick();
    }

    /** Closes the pending payment dialog, as the back key does, and lets the calls it made answer. */
    private static void close(FragmentActivity a) {
        ((DialogFragment) fragment(a, RetryPaymentDialog.class)).dismiss();
        // Runs the removal now, so fragment() no longer finds the dialog once this returns.
        a.getSupportFragmentManager().executePendingTransactions();
        // Waits until OkHttp has no calls in flight. The idle that follows then runs their
        // callbacks while no dialog is shown.
        waitFor(() -> ((OkHttpClient) App.retrofit.callFactory()).dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The added fragment of that type (the app adds several under one tag). */
    private static Fragment fragment(Activity a, Class<? extends Fragment> type) {
        // Returns the first fragment that is an instance of the type, or null.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f;
        return null;
    }

    private static JsonObject user(String phone) {
        // Linear search over the stub's users by phone. An unknown phone fails the test with the
        // phone as the message.
        for (JsonObject u : BackendStub.records("users")) if (phone.equals(u.get("phone").getAsString())) return u;
        throw new AssertionError(phone);
    }

    /** Texts of the snackbars the screen shows from now on (each stays only a few seconds). */
    private static List<String> snackbars(Activity a) {
        List<String> texts = new ArrayList<>();
        ((ViewGroup) a.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only added children that hold a snackbar_text view count. Other views added to
                // the content are skipped.
                TextView text = child.findViewById(R.id.snackbar_text);
                if (text != null) texts.add(text.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return texts;
    }

    /** The activity's window or a shown dialog has a view whose text contains text. */
    private static boolean shows(Activity a, String text) {
        // Checks both the activity's own views and any shown dialog.
        return withText(a.getWindow().getDecorView(), text, false) != null || dialogWith(text) != null;
    }
}
