/*
 * Turns each incoming push into a notification and keeps the server's push token current. A
 * message's notification payload supplies the title and body, with the data keys "title" and
 * "body" as the fallback. All data pairs travel as extras of the intent that opens SplashActivity.
 * Every push shares one notification id, so a newer one replaces the older.
 */
package com.veldelia.brite.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldelia.brite.App;
import com.veldelia.brite.R;
import com.veldelia.brite.activity.SplashActivity;
import com.veldelia.brite.api.API;
import com.veldelia.brite.api.APIResult;
import com.veldelia.brite.api.Login.OTPVerifyRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows push messages as a notification that opens the app with the message's data as extras, and
 * sends a new push token to the server.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL = "push";
    private static final int NOTIFICATION_ID = 200;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        RemoteMessage.Notification notification = message.getNotification();
        // A notification payload wins even when its title or body is null; the data map is read
        // only when there is no payload.
        String title = notification != null ? notification.getTitle() : data.get("title");
        String body = notification != null ? notification.getBody() : data.get("body");

        Intent intent = new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every data pair, including title and body, becomes a string extra for the screen that
        // handles the tap.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // A missing title falls back to the app name; a missing body is passed on as null.
        // FLAG_UPDATE_CURRENT puts the newest message's extras into the existing pending intent
        // for this request code.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * A new token is sent only for a signed-in user; the next sign-in sends it otherwise.
     */
    @Override
    public void onNewToken(String token) {
        if (!App.userData.isUserLoggedIn()) return;
        // The token update reuses the OTP verification body and fills only the phone number,
        // device id and new token.
        OTPVerifyRequest request = new OTPVerifyRequest();
        request.phoneNumber = App.userData.getMobile();
        request.deviceID = InstanceID.getInstance(this).getId();
        request.deviceToken = token;
        // Both outcomes are ignored, so a failed update is not retried here.
        App.retrofit.create(API.System.class).updateToken(request).enqueue(new Callback<APIResult>() {
            @Override
            public void onResponse(Call<APIResult> call, Response<APIResult> response) {
            }

            @Override
            public void onFailure(Call<APIResult> call, Throwable t) {
            }
        });
    }

    /**
     * Needs no context of its own because it goes through App.getInstance, so App.onCreate must
     * have run first.
     */
    public static void dismissNotification() {
        ((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
    }
}
