/*
 * Shows the rental history list. onCreate sets up the toolbar and the views inherited from
 * BaseActivity, then calls getHistory, which fetches the list through the Retrofit System API and
 * fills listView with a HistoryAdapter. The same getHistory call runs on first creation, on a
 * swipe-to-refresh gesture and whenever refresh is invoked. Each run shows the spinner and loader
 * first and ends with the list, an empty-state message or a network error.
 */
package com.veldelia.brite.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.adapters.HistoryAdapter;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.history.HistoryResult;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.constant.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HistoryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These run before getHistory and before the refresh listener below, both of which use
        // swipeContainer and the loader views from BaseActivity.
        configureBaseViews();
        initialiseSwipeToRefresh();

        getHistory();

        swipeContainer.setOnRefreshListener(() -> getHistory());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void refresh() {
        getHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The request is asynchronous, and the spinner is stopped in every outcome of the callback. A
     * non-empty list hides the loader and shows the rows. An empty list shows the no-history
     * message. A non-success status or a missing body goes to showAPIError, and a transport
     * failure shows the generic internet error.
     */
    private void getHistory() {
        swipeContainer.setRefreshing(true);
        showLoading(getString(R.string.history_fetching_rentals));
        API.System api = App.retrofit.create(API.System.class);
        Call<HistoryResult> call = api.getHistory();
        call.enqueue(new Callback<HistoryResult>() {
            @Override
            public void onResponse(@NonNull Call<HistoryResult> call, @NonNull Response<HistoryResult> response) {
                swipeContainer.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().data.size() > 0) {
                        hideLoader();
                        // A new adapter is built on every successful fetch, so a refresh replaces
                        // the whole list instead of appending to it.
                        HistoryAdapter adapter = new HistoryAdapter(HistoryActivity.this, response.body().data);
                        listView.setAdapter(adapter);
                    } else {
                        showError(Constants.InternetStatus.ERROR, getString(R.string.history_no_histories));
                    }
                } else {
                    showAPIError(response, getCurrentFocus());
                }
            }

            @Override
            public void onFailure(@NonNull Call<HistoryResult> call, @NonNull Throwable t) {
                swipeContainer.setRefreshing(false);
                showError(Constants.InternetStatus.ERROR, getString(R.string.internet_error));
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow is treated as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
