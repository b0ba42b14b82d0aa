// Stand-in for the LINKA API kit's LinkaMerchantAPIServiceImpl (com.linka.linkaapikit, vendor AAR, not served).
package com.linka.linkaapikit.module.api;

import android.os.Handler;
import android.os.Looper;

import com.linka.linkaapikit.module.Lock.BLE.BluetoothLEDevice;
import com.linka.linkaapikit.module.model.Linka;
import com.linka.linkaapikit.module.widget.LockController;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.Response;

/**
 * The merchant service, kept in the app: it issues an access token, and with a token it pairs a
 * found lock, handing back the LockController that drives it. Answers are posted to the main looper.
 */
public class LinkaMerchantAPIServiceImpl {

    public interface LinkaMerchantAPICallbacks {
        void progressCallback(boolean isPairingUpFlow, int currentStep);

        void callback(Linka linka, boolean success, boolean doRetry, int errorCode);

        void successCallback(LockController lockController);
    }

    private static final int UNAUTHORIZED = 401;
    private static String accessToken;
    /** The locks met so far, by address: a lock keeps its state from one pairing to the next. */
    private static final Map<String, Linka> locks = new HashMap<>();

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void fetch_access_token(ResponseCallback<LinkaMerchantAPIServiceResponse> callback) {
        accessToken = UUID.randomUUID().toString();
        LinkaMerchantAPIServiceResponse body = new LinkaMerchantAPIServiceResponse(200, "access token issued");
        post(() -> callback.onResponse(Response.success(body)));
    }

    public static boolean check(Response<?> response, boolean showError, Object context) {
        return response != null && response.isSuccessful() && response.body() != null;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void clearAccessToken() {
        accessToken = null;
    }

    public static void fetch_lock(Linka linka, ResponseCallback<LinkaMerchantlockAPIServiceResponse> callback) {
        if (accessToken == null) {
            post(() -> callback.onError(UNAUTHORIZED, "no access token"));
            return;
        }
        post(() -> callback.onResponse(Response.success(new LinkaMerchantlockAPIServiceResponse())));
    }

    /** Step 0 registers the access keys, step 1 pairs the lock up. */
    public static void tryPreparePairingUp(BluetoothLEDevice device, LinkaMerchantAPICallbacks callbacks) {
        Linka linka = locks.computeIfAbsent(device.getAddress(), Linka::new);
        if (accessToken == null) {
            post(() -> callbacks.callback(linka, false, true, UNAUTHORIZED));
            return;
        }
        post(() -> {
            callbacks.progressCallback(true, 0);
            callbacks.progressCallback(true, 1);
            callbacks.successCallback(new LockController(linka));
        });
    }
}
