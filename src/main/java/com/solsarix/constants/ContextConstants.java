package com.solsarix.constants;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ContextConstants {

    public static final Locale US = Locale.US;

    /** Locale of the app's date formats. */
    public static Locale currentCountry = US;

    /**
     * Screens where the user can exempt the app from battery optimisation, the platform's first,
     * then the vendors' own.
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")));
}
