/*
 * Stores each refreshed Firebase instance-id token in default shared preferences under
 * "firebase_token", writing it asynchronously with apply.
 */
package com.solsarix.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseNewInstanceId extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        shared.edit().putString("firebase_token", token).apply();
    }
}
