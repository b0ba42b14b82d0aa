/*
 * OkHttp interceptor that rebuilds each outgoing request with JSON content type, client, device,
 * language and access-token headers before passing it on. It reads App.userData and App.instance
 * on every call, so each request carries the system name, language and token current at that
 * moment.
 */
package com.veldelia.brite.api;

import android.os.Build;

import com.veldelia.brite.App;
import com.veldelia.brite.R;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        // An empty system name falls back to a fixed default, and a null App.instance falls back
        // to language "en".
        Request newRequest = request.newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("System-ID",
                        App.userData.getSystemName().isEmpty() ?
                                "Brite" :
                                App.userData.getSystemName())
                .addHeader("APP-VERSION", "1.0.5")
                .addHeader("OS", "android")
                .addHeader("Device", Build.MANUFACTURER + Build.MODEL)
                .addHeader("Language", (App.instance != null) ? App.instance.getString(R.string.language) : "en")
                .addHeader("Access-Token", App.userData.getAccessToken())
                .build();

        // The rebuilt request is sent on in place of the original, so the added headers reach the
        // server.
        return chain.proceed(newRequest);
    }
}
