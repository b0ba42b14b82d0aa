/*
 * Lists the systems offered for the last known location so the user can pick one to register with,
 * or enter a code for a private system. getSystems fetches the list through Retrofit and installs
 * a new SystemAdapter each time. The search view then filters the fetched systemList into that
 * adapter, and a null entry stands for the private-system option. A local broadcast with a
 * verified secret code closes the PrivateSystemDialog and calls getPrivateSystem, which opens
 * SystemRegisterActivity on success. A 406 response from either request clears the task and starts
 * PendingActivatonActivity.
 */
package com.veldelia.brite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.adapters.SystemAdapter;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.system.BikeSystem;
import com.veldelia.brite.api.system.PrivateSystem;
import com.veldelia.brite.api.system.SystemsList;
import com.veldelia.brite.base.BaseLocationActivity;
import com.veldelia.brite.constant.Constants;
import com.veldelia.brite.constant.TripData;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.logger.Log;
import com.veldelia.brite.views.BloomNewAlert;
import com.veldelia.brite.views.PrivateSystemDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SystemSelectionActivity extends BaseLocationActivity {

    /**
     * Assigned in onCreate; the search listeners later resize it by replacing its layout params.
     */
    private Toolbar toolbar;
    SearchView searchView;
    private PrivateSystemDialog dialog;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_system_selection, menu);

        // The search menu item's action view is cast to SearchView, so the menu resource must
        // declare one.
        MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Both stay null until a fetch succeeds, and showNoSystem nulls systemList, so
                // typing leaves the placeholder row alone. Filtering always starts from the full
                // systemList, not from the adapter's current rows, so deleting characters widens
                // the results again.
                if (adapter != null && systemList != null) {
                    adapter.replaceAll(filter(systemList, newText));
                }
                return true;
            }
        });

        // Queued on the view's message queue so focus is cleared after the menu is built, leaving
        // the search field unfocused when the screen opens.
        searchView.post(() -> {
            searchView.clearFocus();
        });

        // Reads the theme's action bar height in pixels, falling back to 0 if the attribute is
        // missing; the TypedArray must be recycled after use.
        TypedArray a = this.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        int mActionBarSize = (int) a.getDimension(0, 0);
        a.recycle();
        // This is the height restored when search closes; it is the toolbar's measured height at
        // the moment the menu is created.
        toolbarInitialSize = toolbar.getMeasuredHeight();

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search sets the toolbar to the standard action bar height at full width.
                toolbar.setLayoutParams(new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarSize));
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search restores the recorded height and keeps the current width;
                // returning false lets the SearchView run its default close handling.
                toolbar.setLayoutParams(new AppBarLayout.LayoutParams(toolbar.getMeasuredWidth(), toolbarInitialSize));
                return false;
            }
        });

        return true;
    }

    int toolbarInitialSize = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            goBack(null);
        } else if (item.getItemId() == R.id.action_profile) {
            AppUtils.START(this, ProfileActivity.class);
        } else if (item.getItemId() == R.id.action_logout) {
            // Logout is refused while a rental is started; returning true consumes the tap without
            // showing the confirmation.
            if (TripData.getInstance().isRentalStarted()) {
                showSnackBar(getCurrentFocus(), getString(R.string.have_active_rental));
                return true;
            }
            // The Kotlin alert builder takes lambdas that return Unit, which is why the cancel
            // action returns nothing() and the positive action is a method returning Unit.
            BloomNewAlert.Companion.newInstance(SystemSelectionActivity.this)
                    .withTitle(R.string.action_logout)
                    .withMessage(getString(R.string.logout_dialog_message))
                    .withPositiveButton(R.string.action_logout, this::logoutPositiveAction)
                    .withNegativeButton(getString(R.string.str_cancel), () -> {
                        return nothing();
                    })
                    .show();
        }
        // Every branch except the refused logout also passes the item to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the stored user, starts LoginActivity on a cleared task and finishes this screen;
     * returns Unit for the Kotlin alert callback.
     */
    private Unit logoutPositiveAction() {
        App.userData.logout();
        AppUtils.CLEAR_START(this, LoginActivity.class);
        finish();
        return Unit.INSTANCE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_selection);
        // Base list, view and refresh setup must run before swipeContainer and listView are used
        // below.
        configureListViewForGrid();
        configureBaseViews();
        initialiseSwipeToRefresh();
        // Pull-to-refresh repeats the fetch; getSystems ignores its View argument.
        swipeContainer.setOnRefreshListener(() -> getSystems(null));


        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so codes are received for as long as the
        // activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("broadcast_private_system_secret_code"));
        // First fetch; if no location is stored yet, getSystems only shows a waiting message and
        // the location callbacks retry.
        getSystems(null);
    }

    @Override
    public void refresh() {
        getSystems(null);
    }


    /**
     * Looks up a private system by its code while a progress dialog is shown; the dialog is
     * dismissed on every reply or failure.
     */
    public void getPrivateSystem(String secretCode) {

        showProgressDialog(getString(R.string.system_selection_activity_getting_system_details));
        App.retrofit.create(API.System.class).getPrivateSystem(secretCode).enqueue(new Callback<PrivateSystem>() {
            @Override
            public void onResponse(Call<PrivateSystem> call, Response<PrivateSystem> response) {
                dismissProgressDialog();
                // Success needs an HTTP success code plus a non-null body and data; anything else
                // goes to the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    SystemRegisterActivity.START(SystemSelectionActivity.this, response.body().data);
                } else {


                    // 406 sends the user to the pending activation screen on a cleared back stack
                    // instead of showing an error.
                    if (response.code() == 406) {
                        AppUtils.CLEAR_START(SystemSelectionActivity.this, PendingActivatonActivity.class);
                    } else {
                        showSnackBar(swipeContainer, getApiError(response));
                    }
                }

            }

            @Override
            public void onFailure(Call<PrivateSystem> call, Throwable t) {
                dismissProgressDialog();
                showSnackBar(swipeContainer, getString(R.string.internet_error));
            }
        });
    }

    SystemAdapter adapter;

    public void getSystems(View v) {

        // Without a stored location nothing is requested; because the adapter is still null, a
        // later location callback will call this again.
        if (App.preference.getLastKnownLocation() == null) {
            showError(Constants.InternetStatus.ERROR, getString(R.string.waiting_for_loc));
            return;
        }
        Log.v("getting systems");
        showLoading(getString(R.string.system_selection_activity_getting_system));

        Call<SystemsList> call = App.retrofit.create(API.System.class).getSystems(App.preference.getLastKnownLocation().latitude, App.preference.getLastKnownLocation().longitude, "T");
        // Set while the request is in flight and cleared in both the response and failure
        // handlers.
        isGettingSystems = true;
        call.enqueue(new Callback<SystemsList>() {
            @Override
            public void onResponse(Call<SystemsList> call, Response<SystemsList> response) {
                // The refresh spinner stops whatever the outcome.
                swipeContainer.setRefreshing(false);
                if (response.isSuccessful()) {
                    // An empty list is handled like a failed request: the private-system
                    // placeholder is shown.
                    if (response.body() != null && !response.body().data.isEmpty()) {
                        hideLoader();
                        // Kept as the unfiltered source that the search filter reads from.
                        systemList = response.body().data;
                        adapter = new SystemAdapter(SystemSelectionActivity.this, systemList);

                        listView.setAdapter(adapter);
                        // A null system comes from the private-system row and opens
                        // PrivateSystemActivity; any other system opens registration.
                        adapter.setOnItemClickListener(system -> {
                            if (system == null) {
                                AppUtils.START(SystemSelectionActivity.this, PrivateSystemActivity.class);
                                return;
                            }
                            SystemRegisterActivity.START(SystemSelectionActivity.this, system);
                        });
                    } else {
                        showNoSystem();
                    }
                } else {
                    // The placeholder replaces the old list before the 406 check, so stale systems
                    // never stay on screen after an error.
                    showNoSystem();

                    if (response.code() == 406) {
                        AppUtils.CLEAR_START(SystemSelectionActivity.this, PendingActivatonActivity.class);
                    } else {
                        showSnackBar(getCurrentFocus(), getApiError(response));
                    }
                }
                isGettingSystems = false;


            }

            @Override
            public void onFailure(Call<SystemsList> call, Throwable t) {
                swipeContainer.setRefreshing(false);
                showSnackBar(getCurrentFocus(), getString(R.string.internet_error));
                isGettingSystems = false;
                showNoSystem();
            }
        });

    }

    /**
     * Shows a list with a single null entry, which the adapter binds as the private-system option;
     * tapping it opens PrivateSystemActivity. Nulling systemList turns off search filtering until
     * the next successful fetch.
     */
    private void showNoSystem() {
        hideLoader();
        systemList = null;
        List<BikeSystem> systemList = new ArrayList<>();
        systemList.add(null);
        adapter = new SystemAdapter(this, systemList);

        listView.setAdapter(adapter);
        adapter.setOnItemClickListener(system -> {
            if (system == null) {
                AppUtils.START(this, PrivateSystemActivity.class);
            }
        });
    }

    boolean isGettingSystems = false;


    @Override
    public void onLocationServicesReady() {
        // Refetches only when nothing is shown; the placeholder counts as one item, so once it or
        // a real list is shown, location updates no longer trigger a fetch.
        if (adapter == null || adapter.getItemCount() == 0) {
            getSystems(null);
        }
    }

    @Override
    public void onLocationChanged(LatLng latLng) {
        if (adapter == null || adapter.getItemCount() == 0) {
            getSystems(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onPostCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // If the extra is absent, null is passed on to getPrivateSystem.
                String secretCodeVerified = intent.getStringExtra("secretCode");
                Log.v("secret code received");

                // The code entry dialog is closed before the lookup's progress dialog appears.
                if (dialog != null) {
                    dialog.dismiss();
                }
                getPrivateSystem(secretCodeVerified);
            }

        }
    };


    /**
     * Takes a View so it can serve as a layout click handler; the view is ignored.
     */
    public void goBack(View view) {
        onBackPressed();
    }


    List<BikeSystem> systemList;

    /**
     * Does nothing while the activity is in the background, and opens a new dialog only when none
     * is showing; a dialog whose window is no longer showing is dismissed first.
     */
    public void showPrivateSystemDialog(View view) {
        if (isBackground) return;
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()) {
            if (dialog != null)
                dialog.dismiss();
            dialog = PrivateSystemDialog.newInstance();
            dialog.setCancelable(true);
            dialog.show(getSupportFragmentManager(), null);
        }

    }

    /**
     * Case-insensitive substring match on the system name, lower-casing both in the default locale
     * and keeping list order; an empty query returns every system. For example, the query "park"
     * keeps a system named "City Park" and drops "Harbour".
     */
    private List<BikeSystem> filter(List<BikeSystem> list, String query) {
        query = query.toLowerCase();
        final List<BikeSystem> filteredModeList = new ArrayList<>();
        for (BikeSystem system : list) {
            final String text = system.name.toLowerCase();
            if (text.contains(query)) {
                filteredModeList.add(system);
            }
        }
        return filteredModeList;
    }


}
