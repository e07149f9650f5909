package com.solsarix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry point of the launcher and of the widget's header: opens the main screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
