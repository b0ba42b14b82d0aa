/*
 * Posts and clears a single notification with a fixed id, so each notifyMessage call replaces
 * whatever message was shown before. Tapping the notification opens SplashActivity. The string
 * constants are the texts that callers pass as the message.
 */
package com.veldelia.brite.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldelia.brite.R;
import com.veldelia.brite.activity.SplashActivity;

/**
 * The one trip notification: tells the rider about zones, the ride's end or the app being closed
 * during a ride.
 */
public final class LockConnectionNotificationManager {

    public static final String IN_CONTROL_AREA = "You entered a speed control zone. Please slow down.";
    public static final String OUT_CONTROL_AREA = "You left the speed control zone.";
    public static final String OUT_OF_SERVICE_AREA = "You are outside the service area.";
    public static final String IN_NO_PARK = "You are in a no-parking zone.";
    public static final String OUT_OF_GEOFENCE = "You are outside the geofence.";
    public static final String APP_KILLED = "The app was closed during your ride. Open it to end the ride.";

    private static final String CHANNEL = "trip";
    /**
     * This id differs from the push notification's id, so trip and push messages do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 100;

    private LockConnectionNotificationManager() {
    }

    public static void notifyMessage(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; creating the channel again on each call with the
        // same id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // With these flags, an existing SplashActivity in the task is brought forward with the
        // screens above it closed, and it receives the intent instead of being recreated.
        Intent intent = new Intent(context, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * Cancels only this notification; a push notification stays shown.
     */
    public static void dismissNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
