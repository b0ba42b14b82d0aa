package com.veldelia.brite;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.linka.linkaapikit.module.widget.LockController;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.HeaderInterceptor;
import com.veldelia.brite.api.plan.SystemPlan;
import com.veldelia.brite.api.station.Station;
import com.veldelia.brite.api.system.CredsData;
import com.veldelia.brite.api.system.CredsResponse;
import com.veldelia.brite.constant.AppPreference;
import com.veldelia.brite.constant.UserPreference;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The application: holds the preferences, the Retrofit client and the data shared by all screens.
 * The Java system property "brite.baseUrl" replaces BuildConfig.BASE_URL as the backend address.
 */
public class App extends Application {

    public static App instance;
    public static UserPreference userData;
    public static AppPreference preference;
    public static Retrofit retrofit;
    public static CredsData creds;
    /** App hash of the SMS Retriever API, sent with the OTP request. */
    public static String hash;
    public static List<Station> service_area, no_parking_area, control_zone;
    public static List<SystemPlan> system_plans;
    public static LockController currentLockController;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        userData = new UserPreference(this);
        preference = new AppPreference(this);
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("brite.baseUrl", BuildConfig.BASE_URL))
                .client(new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor()).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        hash = appHash(this);
        // A host without an installed package (Robolectric) has no native library folder, which
        // SoLoader.init needs; SoLoader then looks up no native libraries.
        if (getApplicationInfo().nativeLibraryDir == null) SoLoader.setInTestMode();
        Fresco.initialize(this);
    }

    /**
     * Loads the runtime keys (S3, Stripe, Places) for a signed-in user; asks again until they are
     * set.
     */
    public static void fetchCreds() {
        if (userData == null || userData.getAccessToken().isEmpty()) return;
        retrofit.create(API.System.class).getCreds(false).enqueue(new Callback<CredsResponse>() {
            @Override
            public void onResponse(Call<CredsResponse> call, Response<CredsResponse> response) {
                if (response.isSuccessful() && response.body() != null
                        && Integer.valueOf(200).equals(response.body().getStatus())
                        && response.body().getData() != null) {
                    creds = response.body().getData();
                }
                if (creds == null) fetchCreds();
            }

            @Override
            public void onFailure(Call<CredsResponse> call, Throwable t) {
                // A network failure asks again after 10 seconds.
                new Handler(Looper.getMainLooper()).postDelayed(App::fetchCreds, 10 * 1000);
            }
        });
    }

    /**
     * The SMS Retriever app hash: the first 11 base64 characters of SHA-256("package signature"),
     * truncated to 9 bytes. Empty when the package has no signature.
     */
    private static String appHash(Context context) {
        try {
            String pkg = context.getPackageName();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) return "";
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((pkg + " " + signatures[0].toCharsString()).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(Arrays.copyOf(digest.digest(), 9), Base64.NO_PADDING | Base64.NO_WRAP)
                    .substring(0, 11);
        } catch (Exception e) {
            return "";
        }
    }
}
