/*
 * Builds, shows and removes a status notification that opens the splash screen when tapped. The
 * constructor registers the notification channel on Android 8.0 and later, where a channel must
 * exist before anything posted to it appears. showNotification() and cancelNotificationNew() both
 * use id 0, so a new notification replaces the previous one and a cancel removes whichever one is
 * showing.
 */
package com.veldelia.brite.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veldelia.brite.R;
import com.veldelia.brite.activity.SplashActivity;

/**
 * Class to process location results.
 */

public class LocationResultHelper {
    private Context mContext;
    private NotificationManager mNotificationManager;
    /**
     * Serves as both channel id and visible channel name; the builder in getNotification() must
     * use the same id.
     */
    private static final String PRIMARY_CHANNEL = "default";
    public LocationResultHelper(Context context) {
        mContext = context;
        // Create channel to show notifications.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(PRIMARY_CHANNEL,
                    PRIMARY_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel
                    .setLightColor(Color.GREEN);
            // A null sound makes notifications on this channel silent.
            notificationChannel.setSound(null,null);
            // VISIBILITY_PRIVATE shows the notification on a secure lock screen but hides its
            // content there.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Looks the service up on first use and caches it, so repeated calls reuse one manager.
     */
    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    void showNotification() {
        getNotificationManager().notify(0, getNotification());
    }

    /**
     * Delegates to cancelNotificationNew(), so both method names cancel the same id 0
     * notification.
     */
    public void cancelNotification() {
        cancelNotificationNew();
    }

    public Notification getNotification(){
        Intent notificationIntent = new Intent(mContext, SplashActivity.class);
        // CLEAR_TOP with SINGLE_TOP clears activities above an existing SplashActivity and hands
        // it the intent instead of creating a new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses any matching pending intent and replaces
        // its extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, PRIMARY_CHANNEL)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText("Searching nearby assets")
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    public void cancelNotificationNew(){
        getNotificationManager().cancel(0);
    }

}
