/*
 * Polls the server for whether the user's registration on the current system has been activated.
 * The first check starts in onCreate and repeats every 10 seconds through the handler until the
 * answer is active. At that point the task is cleared and the splash screen starts again. A failed
 * call, an exception or an inactive answer each schedule the next check, showing the server's
 * message in the inactive case.
 */
package com.veldelia.brite.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.system.SystemRegistrationStatus;
import com.veldelia.brite.base.BaseActivity;
import com.veldelia.brite.utils.AppUtils;
import com.veldelia.brite.utils.logger.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PendingActivatonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending_activaton);
        hideActionBar();
        // Uses the stored system name, or "Brite" when it is empty.
        checkRegisterStatus(App.userData.getSystemName().isEmpty() ? "Brite" : App.userData.getSystemName());
    }

    @Override
    public void onPostCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);

    }

    @Override
    public void refresh() {

    }

    @Override
    protected void onDestroy() {
        // The next check is dropped with the screen, which a cleared task or a new choice closes.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Each call schedules at most one follow-up, so exactly one check is pending at a time.
     */
    private void checkRegisterStatus(String system_id) {

        API.System api = App.retrofit.create(API.System.class);

        Call<SystemRegistrationStatus> call = api.getRegistrationStatus(system_id);
        call.enqueue(new Callback<SystemRegistrationStatus>() {

            @Override
            public void onResponse(Call<SystemRegistrationStatus> call, Response<SystemRegistrationStatus> response) {
                // An answer that arrives after the screen has closed is dropped.
                if (isDestroyed()) return;

                try {
                    // A null body throws here and falls into the catch, which still schedules the
                    // next check.
                    if (response.body().data.isActive) {
                        AppUtils.CLEAR_START(PendingActivatonActivity.this, SplashActivity.class);
                    }
                    else {
                        setTextString(R.id.textMessage, response.body().data.message);
                        // 10 * 1000 ms is a 10-second gap between checks.
                        handler.postDelayed(()->checkRegisterStatus(system_id), 10 * 1000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.postDelayed(()->checkRegisterStatus(system_id), 10 * 1000);
                }
            }

            @Override
            public void onFailure(Call<SystemRegistrationStatus> call, Throwable t) {
                if (isDestroyed()) return;
                handler.postDelayed(()->checkRegisterStatus(system_id), 10 * 1000);
                Log.v(t.getLocalizedMessage());
            }
        });
    }

    public void chooseDifferentSystem(View v) {
        // Clears the task so this screen closes and its pending check is removed.
        AppUtils.CLEAR_START(this, SystemSelectionActivity.class);
    }
}
