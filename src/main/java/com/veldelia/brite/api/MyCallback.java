package com.veldelia.brite.api;

import android.support.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A Callback that hands the user-status codes 401 (logged out) and 406 (pending activation) to
 * handleUser and every other response to handleSuccess.
 */
public abstract class MyCallback<T> implements Callback<T> {

    public abstract void handleSuccess(@NonNull Response<T> response);

    public abstract void handleUser(int responseCode);

    @Override
    public final void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        if (response.code() == 401 || response.code() == 406) {
            handleUser(response.code());
        } else {
            handleSuccess(response);
        }
    }
}
