/*
 * Shows each incoming Firebase message as a system notification, taking its text from the data
 * payload's "title" and "message" keys. From API 26 the channel is set up before building, and the
 * default notification sound plays.
 */
package com.solsarix.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.solsarix.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class FirebaseMessagingServices extends FirebaseMessagingService {

    /**
     * Notifications are built on this channel id, and setupChannels registers the channel under
     * the same id.
     */
    private static final String ADMIN_CHANNEL_ID = "101";
    private NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // The channel is re-created on every message. Creating an existing id again leaves any
        // user changes to importance in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels();

        }

        // Ids are random in 0 to 59999, so messages normally stack as separate notifications. Two
        // that draw the same id replace each other.
        int notificationid = new Random().nextInt(60000);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                .setSmallIcon(R.mipmap.calender)//a resource for your custom small icon
                .setContentTitle(remoteMessage.getData().get("title"))//the "title" value you sent in your notification
                .setContentText(remoteMessage.getData().get("message"))//the "message" value
                .setAutoCancel(true)  //dismisses the notification on click
                .setSound(defaultSoundUri);

        notificationManager.notify(notificationid, notificationBuilder.build());

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        CharSequence adminChannelName = getString(R.string.app_name);


        NotificationChannel notificationChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName
                , NotificationManager.IMPORTANCE_DEFAULT);

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
