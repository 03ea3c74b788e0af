package com.renretia.gps.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.fcm.TokenRegistrationTask;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Gets this device's push token, keeps it in the user's fcm_token and registers it with the
 * server through TokenRegistrationTask.
 */
public class FCMRegistrationService extends IntentService {

    public FCMRegistrationService() {
        super("FCMRegistrationService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences basePrefs = getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        SharedPreferences prefs = getSharedPreferences(basePrefs.getString("username", ""), Context.MODE_PRIVATE);
        try {
            String token = Tasks.await(FirebaseMessaging.getInstance().getToken());
            prefs.edit().putString("fcm_token", token).apply();
            new TokenRegistrationTask(this, token, prefs).run();
        } catch (Exception e) {
            Log.w("FCMRegistrationService", "Token not available", e);
        }
    }
}
