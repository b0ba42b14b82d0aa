// Stand-in for com.google.android.gms.auth.api.phone.SmsRetrieverClient (play-services-auth-api-phone needs Google Play services to read incoming SMS): the message comes from deliverSms instead.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * startSmsRetriever waits up to five minutes for one message. The app then gets an
 * SMS_RETRIEVED_ACTION broadcast with status SUCCESS and the message, or with status TIMEOUT.
 * Call on the main thread.
 */
public class SmsRetrieverClient {

    private static final long TIMEOUT_MILLIS = 5 * 60 * 1000L;

    private static Context waiting;
    private static Handler handler;
    private static final Runnable TIMEOUT = () -> send(new Status(CommonStatusCodes.TIMEOUT), null);

    private final Context context;

    SmsRetrieverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> startSmsRetriever() {
        if (handler != null) handler.removeCallbacks(TIMEOUT);
        waiting = context;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(TIMEOUT, TIMEOUT_MILLIS);
        return Tasks.forResult(null);
    }

    /**
     * An SMS arrives on the device: it goes to the app waiting since startSmsRetriever. Returns
     * false when no app is waiting.
     */
    public static boolean deliverSms(String message) {
        if (waiting == null) return false;
        send(new Status(CommonStatusCodes.SUCCESS), message);
        return true;
    }

    private static void send(Status status, String message) {
        Context app = waiting;
        waiting = null;
        handler.removeCallbacks(TIMEOUT);
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .setPackage(app.getPackageName())
                .putExtra(SmsRetriever.EXTRA_STATUS, status);
        if (message != null) intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        app.sendBroadcast(intent);
    }
}
