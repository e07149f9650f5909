/*
 * Holds at most one static wake lock that turns the screen on and keeps the device awake until
 * release is called.
 */
package com.solsarix.util;

import android.content.Context;
import android.os.PowerManager;

import com.solsarix.activity.MainActivity;

public abstract class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    public static void acquire(final Context context) {
        // A previous lock is released first so repeated acquire calls don't stack locks.
        if (wakeLock != null) wakeLock.release();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.ON_AFTER_RELEASE, MainActivity.APP_TAG);
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }
}
