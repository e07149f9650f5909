/*
 * Starts the two Firebase services directly through Robolectric and checks their side effects. A
 * message intent carrying "title" and "message" extras must yield exactly one notification, on
 * channel "101", with those texts. A token refresh must save the current FirebaseInstanceId token
 * under the default SharedPreferences key "firebase_token".
 */
package com.solsarix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessageBecomesANotification() {
        // The push payload is passed as plain intent extras, the form in which the service is
        // started here.
        Intent message = new Intent(context, FirebaseMessagingServices.class)
                .putExtra("title", "New holidays").putExtra("message", "Next year's holidays are in");
        Robolectric.buildService(FirebaseMessagingServices.class, message).create().startCommand(0, 1);

        List<Notification> notifications = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("New holidays", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Next year's holidays are in", notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("101", notifications.get(0).getChannelId());
    }

    @Test
    public void tokenRefreshStoresTheToken() {
        Robolectric.buildService(FirebaseNewInstanceId.class).create().startCommand(0, 1);
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("firebase_token", "");
        // Checked first because the equality below would also pass if both the stored value and
        // getToken were empty.
        assertFalse(token.isEmpty());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}
