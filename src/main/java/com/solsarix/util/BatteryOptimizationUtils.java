package com.solsarix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import com.solsarix.R;
import com.solsarix.constants.ContextConstants;

public class BatteryOptimizationUtils
{
    public interface OnBatteryOptimizationAccepted
    {
        void onBatteryOptimizationAccepted();
    }

    public interface OnBatteryOptimizationCanceled {
        void onBatteryOptimizationCanceled();
    }

    private static SharedPreferences sharedPref;
    /**
     * Show dialog with details how to disable battery optimization
     *
     * @return  the dialog if resolveable activity has been found, otherwise null
     */
    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(final Context context)
    {
        // The field is static and reassigned on every call, so the callbacks below write through
        // the preferences fetched by the most recent call.
        sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The dialog is built only while this flag is false, as it is with no stored value.
        boolean dialogShowedAlready = sharedPref.getBoolean("is_battery_optimized", false);

        if (!dialogShowedAlready)
        {
            if (isBatteryOptimizationAvailable(context)) {
                return getBatteryOptimizationDialog(context, new OnBatteryOptimizationAccepted() {
                    @Override
                    public void onBatteryOptimizationAccepted() {
                        // Accepting stores true, so later calls return null.
                        sharedPref.edit().putBoolean("is_battery_optimized", true).apply();
                    }
                }, new OnBatteryOptimizationCanceled() {
                    @Override
                    public void onBatteryOptimizationCanceled() {
                        // Cancelling stores false, so later calls build the dialog again.
                        sharedPref.edit().putBoolean("is_battery_optimized", false).apply();
                    }
                });
            }
        }
        return null;
    }

    /**
     * Show dialog with details how to disable battery optimization
     *
     * @param positiveCallback callback when the 'ok' (positive) button has been clicked
     * @param negativeCallback callback when the 'cancel' (negative) button has been clicked
     * @return  the dialog if resolveable activity has been found, otherwise null
     */
    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(
            final Context context,
            @Nullable final OnBatteryOptimizationAccepted positiveCallback,
            @Nullable final OnBatteryOptimizationCanceled negativeCallback) {

        // Without a resolvable target there is nothing for the positive button to open, so no
        // dialog is built.
        final Intent intent = getResolveableComponentName(context);
        if(intent == null) return null;

        return new AlertDialog.Builder(context, R.style.myDialog)
                .setTitle(R.string.dialog_battery_title)
                .setMessage(context.getString(R.string.app_name) + " " + context.getString(R.string.dialog_battery_message))
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeCallback != null) negativeCallback.onBatteryOptimizationCanceled();
                    }
                })
                .setPositiveButton(R.string.dialog_battery_button_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before the settings screen is started.
                        if (positiveCallback != null) positiveCallback.onBatteryOptimizationAccepted();
                        // Starts the intent that resolved when the dialog was built.
                        context.startActivity(intent);
                    }
                })
                .create();
    }

    /**
     *
     * @return  true if battery optimization is available. This is based if a resolveable activity is found for at least one intent, otherwise false
     */
    public static boolean isBatteryOptimizationAvailable(Context context) {
        // Resolves the intent list again on every call.
        return getResolveableComponentName(context) != null;
    }

    /**
     * Returns the one of the first resolveable intent it finds
     *
     * @return  resolveable intent, otherwise null
     */
    @Nullable
    private static Intent getResolveableComponentName(Context context) {
        // List order sets priority: the first intent that resolves wins. An empty list gives null.
        for (Intent intent : ContextConstants.POWERMANAGER_INTENTS){
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
            // ones startActivity can launch from this intent.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return intent;
            }
        }
        return null;
    }

}
