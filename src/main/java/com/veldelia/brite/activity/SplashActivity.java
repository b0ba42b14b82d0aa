/*
 * Entry screen that resets session state, shows the logo and then routes the user to login,
 * pending activation, system selection or the dashboard. Routing waits for two things: a 3000 ms
 * timer and a server check. The check fetches startup data and then active rentals, and is skipped
 * when no system name is stored. The timer and the network callbacks both call onCompleteSplash,
 * which returns until both isSplashTimedOut and isSystemCheckCompleted are set, so whichever
 * finishes last does the navigation. Active rental results are written into the TripData singleton
 * before the check is marked complete.
 */
package com.veldelia.brite.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;
import com.linka.linkaapikit.module.api.LinkaMerchantAPIServiceImpl;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.MyCallback;
import com.veldelia.brite.api.bike.Bike;
import com.veldelia.brite.api.rental.ActiveRentalsResult;
import com.veldelia.brite.api.rental.Rental;
import com.veldelia.brite.api.rental.Reservation;
import com.veldelia.brite.api.startup.StartupData;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.model.BloomBike;
import com.veldelia.brite.receiver.MyFirebaseMessagingService;
import com.veldelia.brite.utils.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    /**
     * Set on back press so the pending timer callback does nothing after the user has left.
     */
    private boolean isCanceled;
    private boolean isSplashTimedOut = false;
    /**
     * Set by whichever network path ends the check, or at once in onPostCreate when no system is
     * stored.
     */
    private boolean isSystemCheckCompleted;
    /**
     * True when the server answered with status 406; it sends a logged-in user to the pending
     * activation screen.
     */
    private boolean isUserPendingActivation = false;
    /**
     * Forwarded to the dashboard as the "hasActiveEndRental" extra.
     */
    private boolean isUserHasActiveEndRental = false;

    @BindView(R.id.logoDrawable)
    SimpleDraweeView logodrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification, merchant token and trip data are cleared before any request starts, so the
        // rental results written later land in an empty TripData.
        MyFirebaseMessagingService.dismissNotification();
        LinkaMerchantAPIServiceImpl.clearAccessToken();
        TripData.getInstance().clear();
        setContentView(R.layout.activity_splash);
        makeStatusBarTranslucent();
        ButterKnife.bind(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        App.fetchCreds();

        // The Handler is created on the main thread, so the callback runs there. If the network
        // check is still running, onCompleteSplash returns and the last network callback navigates
        // instead.
        new Handler().postDelayed(() -> {
            if (isCanceled) return;
            isSplashTimedOut = true;
            onCompleteSplash();
        }, 3000);

        // Builds a "res" URI whose path is the drawable resource id, so the drawee view can load a
        // bundled image through setImageURI.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.splash_logo))
                .build();

        logodrawable.setImageURI(uri);

    }

    private void onCompleteSplash() {

        // Example: the timer fires at 3 s while the rentals call is pending, so it returns; when
        // the call completes at 5 s, navigation happens.
        if (!isSystemCheckCompleted || !isSplashTimedOut) return;

        if (App.userData.isUserLoggedIn()) {
            if (isUserPendingActivation) {
                AppUtils.CLEAR_START(this, PendingActivatonActivity.class);
            } else if (App.userData.getSystemName().isEmpty()) {
                AppUtils.CLEAR_START(this, SystemSelectionActivity.class);
            } else {
                var i = new Intent(this, DashboardActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A missing "action" extra is passed on as an empty string, never null.
                i.putExtra("action", getIntent().getStringExtra("action") != null ? getIntent().getStringExtra("action") : "");
                i.putExtra("hasActiveEndRental", isUserHasActiveEndRental);
                startActivity(i);
            }
        } else {
            // Not logged in: logout is called before the login screen is started with the task
            // cleared.
            App.userData.logout();
            AppUtils.CLEAR_START(this, LoginActivity.class);
        }

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Startup data belongs to a chosen system. Without one, only the timer gates routing.
        if (!App.userData.getSystemName().isEmpty()) {
            getStartupData();
        } else {
            isSystemCheckCompleted = true;
        }
    }

    @Override
    public void onBackPressed() {
        isCanceled = true;
        super.onBackPressed();
    }

    @Override
    public void refresh() {
        //NOT REQUIRED
    }

    /**
     * Runs only after startup data has been saved. A rental at index 0 takes priority over a
     * reservation, and only the first entry of either list is used. Either way the bike fields are
     * copied into a Bike wrapped in BloomBike before the check is marked complete.
     */
    private void getActiveRentals() {
        App.retrofit.create(API.Rental.class).getActiveRental().enqueue(new MyCallback<ActiveRentalsResult>() {

            @Override
            public void handleSuccess(@NonNull Response<ActiveRentalsResult> response) {
                var result = response.body();
                if (response.isSuccessful() && result != null) {
                    if (result.data.end_rental_request) {
                        isUserHasActiveEndRental = true;
                    }
                    if (result.data.rentals.size() > 0) {
                        var rental = result.data.rentals.get(0);

                        var bike = new Bike();
                        bike.macAddress = rental.macAddress;
                        bike.latitude = rental.latitude;
                        bike.longitude = rental.longitude;
                        bike.id = rental.id;
                        bike.description = rental.description;
                        bike.model = rental.model;
                        bike.name = rental.name;
                        bike.lockType = rental.lockType;
                        bike.unlockCode = rental.unlockCode;
                        bike.lockTypeVersion = rental.lockTypeVersion;
                        bike.assetType = rental.assetType;
                        bike.remaining_distance = rental.remaining_distance;
                        bike.battery_percentage = rental.battery_percentage;

                        App.userData.setInRental(true);
                        // A null paused value counts as not paused.
                        TripData.getInstance().isTripPaused = Boolean.TRUE.equals(rental.paused);
                        TripData.getInstance().setTripStarted(rental.startTime);
                        // The rental ID comes from rentalId, while the bike id is taken from
                        // rental.id.
                        TripData.getInstance().rentalID = String.valueOf(rental.rentalId);
                        TripData.getInstance().setSelectedBike(new BloomBike(bike));

                    } else if (result.data.reservations.size() > 0) {

                        App.userData.setInRental(false);
                        var reservation = result.data.reservations.get(0);

                        var bike = new Bike();
                        bike.macAddress = reservation.macAddress;
                        bike.latitude = reservation.latitude;
                        bike.longitude = reservation.longitude;
                        bike.id = reservation.id;
                        bike.description = reservation.description;
                        bike.model = reservation.model;
                        bike.name = reservation.name;
                        bike.unlockCode = reservation.unlockCode;
                        bike.lockType = reservation.lockType;
                        bike.lockTypeVersion = reservation.lockTypeVersion;
                        bike.assetType = reservation.assetType;
                        bike.remaining_distance = reservation.remaining_distance;
                        bike.battery_percentage = reservation.battery_percentage;

                        TripData.getInstance().setBikeReserved();
                        // The reservation ID is the same reservation.id value copied into bike.id
                        // above.
                        TripData.getInstance().reservationID = String.valueOf(reservation.id);
                        TripData.getInstance().setSelectedBike(new BloomBike(bike));
                        TripData.getInstance().isBikeRentedByAnotherUser = reservation.isInRental;
                    }
                    // Set only after TripData is filled, so the dashboard opens with the trip
                    // state in place.
                    isSystemCheckCompleted = true;
                    onCompleteSplash();
                } else {
                    // An unsuccessful response, or one without a body, shows the error and closes
                    // the splash without navigating.
                    showAPIError(response, getCurrentFocus());
                    finish();
                }
            }

            @Override
            public void handleUser(int code) {

                // Status 406 marks activation as pending and status 401 logs the user out. The
                // check counts as complete either way, so routing still happens.
                isUserPendingActivation = code == 406;
                isSystemCheckCompleted = true;
                if (code == 401) {
                    App.userData.logout();
                }
                onCompleteSplash();
            }

            @Override
            public void onFailure(Call<ActiveRentalsResult> call, Throwable t) {
                // A network failure re-issues the same request, and the check stays incomplete
                // until a response arrives.
                getActiveRentals();
            }
        });
    }

    /**
     * Stores the system data and the zone and plan globals on App, then chains to
     * getActiveRentals. The check completes only when that second call answers.
     */
    public void getStartupData() {
        App.retrofit.create(API.System.class).getStartupData().enqueue(new Callback<StartupData>() {
            @Override
            public void onResponse(Call<StartupData> call, Response<StartupData> response) {
                var startupData = response.body();
                if (response.isSuccessful() && startupData != null) {
                    App.userData.saveSystemData(startupData.data);
                    App.service_area = startupData.data.service_area;
                    App.no_parking_area = startupData.data.no_parking_area;
                    App.control_zone = startupData.data.control_zone;
                    App.system_plans = startupData.data.selected_plans;
                    getActiveRentals();
                } else {
                    // Same status handling as handleUser in getActiveRentals.
                    isUserPendingActivation = response.code() == 406;
                    isSystemCheckCompleted = true;
                    if (response.code() == 401) {
                        App.userData.logout();
                    }
                    onCompleteSplash();
                }
            }

            @Override
            public void onFailure(Call<StartupData> call, Throwable t) {
                t.printStackTrace();
                // On failure the request is re-issued.
                getStartupData();
            }
        });
    }

}
