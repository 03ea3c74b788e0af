/*
 * The token request is asynchronous: onStartCommand returns at once, and the success callback
 * stores the token, starts the registration on a new thread and stops the service for this start.
 */
package com.renretia.gps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import app.fcm.TokenRegistrationTask;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Gets this device's push token, keeps it in the user's fcm_token and registers it with the
 * server through TokenRegistrationTask on a background thread.
 */
public class FCMRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        SharedPreferences basePrefs = getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        // Resolved before the token arrives, so the token is stored for the user recorded at start
        // time.
        final SharedPreferences prefs = getSharedPreferences(basePrefs.getString("username", ""), Context.MODE_PRIVATE);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                prefs.edit().putString("fcm_token", token).apply();
                new Thread(new TokenRegistrationTask(FCMRegistrationService.this, token, prefs)).start();
                stopSelf(startId);
            }
        });
        // If the process is killed before the token arrives, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
