package com.solsarix.activity;

import android.os.Bundle;

import com.solsarix.fragment.NotificationSoundFragment;

/**
 * Hosts the settings.
 */
public class SettingsActivity extends BaseCEActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new NotificationSoundFragment()).commit();
        }
    }

    /**
     * The settings ask for permissions through this activity, since EasyPermissions takes no
     * framework fragment: their answers go on to the fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getFragmentManager().findFragmentById(android.R.id.content).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
